// Stand-in for the host platform: an in-memory message center keeping each message's receivers,
// their read state and who no longer gets it popped up.
package kd.bos.workflow.message.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageCenterService implements IMessageCenterService {

    private final AtomicLong ids = new AtomicLong(500000);
    private final Map<Long, Map<Long, Boolean>> readStates = new ConcurrentHashMap<>();
    private final Set<String> noPopups = ConcurrentHashMap.newKeySet();

    @Override
    public long sendMessage(ILocaleString title, ILocaleString content, List<Long> receivers) {
        if (receivers.isEmpty()) {
            throw new IllegalArgumentException("The message has no receivers.");
        }
        long msgId = ids.incrementAndGet();
        Map<Long, Boolean> states = new LinkedHashMap<>();
        receivers.forEach(userId -> states.put(userId, Boolean.FALSE));
        readStates.put(msgId, states);
        return msgId;
    }

    private Map<Long, Boolean> message(Long msgId) {
        Map<Long, Boolean> states = readStates.get(msgId);
        if (states == null) {
            throw new IllegalArgumentException("No message " + msgId + ".");
        }
        return states;
    }

    @Override
    public void setMsgReadState(Long msgId, List<Long> userIds) {
        Map<Long, Boolean> states = message(msgId);
        userIds.forEach(userId -> states.replace(userId, Boolean.TRUE));
    }

    @Override
    public void setMessagePopup(Long msgId, List<Long> userIds, boolean popup) {
        message(msgId);
        userIds.forEach(userId -> {
            if (popup) {
                noPopups.remove(msgId + "/" + userId);
            } else {
                noPopups.add(msgId + "/" + userId);
            }
        });
    }

    public boolean isPopup(Long msgId, Long userId) {
        return message(msgId).containsKey(userId) && !noPopups.contains(msgId + "/" + userId);
    }

    @Override
    public Map<String, Object> getMessageReadState(Long msgId) {
        Map<String, Object> result = new LinkedHashMap<>();
        message(msgId).forEach((userId, read) -> result.put(userId.toString(), read ? "read" : "unread"));
        return result;
    }

    @Override
    public Map<String, Object> deleteMessage(List<?> msgIds) {
        boolean found = !msgIds.isEmpty() && msgIds.stream().allMatch(id -> readStates.containsKey(Long.valueOf(id.toString())));
        if (found) {
            msgIds.forEach(id -> readStates.remove(Long.valueOf(id.toString())));
        }
        return Collections.singletonMap("code", found ? "0" : "1");
    }
}
