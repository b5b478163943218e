/*
 * Two session helpers. buildWebSocketAction wraps an action name and its config into a JSON object
 * with the keys action and config. getOnLineUserIds maps every current session to its user id and
 * drops repeats, so a user with several sessions appears once, in first-seen order.
 */
package kd.bos.message.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 会话工具：推送给会话的指令与在线用户
 */
public class MsgSessionUtil {

    public static String buildWebSocketAction(String action, Map<String, Object> config) {
        Map<String, Object> message = new HashMap<>(4);
        message.put("action", action);
        message.put("config", config);
        return SerializationUtils.toJsonString(message);
    }

    public static List<Long> getOnLineUserIds() {
        return RequestContext.getSessions().stream().map(RequestContext::getCurrUserId).distinct()
                .collect(Collectors.toList());
    }
}
