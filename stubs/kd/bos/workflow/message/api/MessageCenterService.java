// Stand-in for the host platform: an in-memory message center keeping each message's receivers,
// their read state and who no longer gets it popped up.
package kd.bos.workflow.message.api;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageCenterService implements IMessageCenterService {

    private final AtomicLong ids = new AtomicLong(500000);
    private final Map<Long, Map<Long, Boolean>> readStates = new ConcurrentHashMap<>();
    private final Map<Long, Set<Long>> noPopups = new ConcurrentHashMap<>();

    @Override
    public long sendMessage(ILocaleString title, ILocaleString content, List<Long> receivers) {
        if (receivers.isEmpty()) {
            throw new IllegalArgumentException("The message has no receivers.");
        }
        long msgId = ids.incrementAndGet();
        Map<Long, Boolean> states = new LinkedHashMap<>();
        receivers.forEach(userId -> states.put(userId, Boolean.FALSE));
        readStates.put(msgId, states);
        noPopups.put(msgId, new HashSet<>());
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
        if (popup) {
            noPopups.get(msgId).removeAll(userIds);
        } else {
            noPopups.get(msgId).addAll(userIds);
        }
    }

    /** Host side: whether the message still pops up for the receiver. */
    public boolean isPopup(Long msgId, Long userId) {
        return message(msgId).containsKey(userId) && !noPopups.get(msgId).contains(userId);
    }

    @Override
    public Map<String, Object> getMessageReadState(Long msgId) {
        Map<String, Object> result = new LinkedHashMap<>();
        message(msgId).forEach((userId, read) -> result.put(userId.toString(), read ? "read" : "unread"));
        return result;
    }

    @Override
    public Map<String, Object> deleteMessage(List<?> msgIds) {
        List<Long> found = msgIds.stream().map(id -> Long.valueOf(id.toString()))
                .filter(readStates::containsKey).collect(Collectors.toList());
        Map<String, Object> result = new LinkedHashMap<>();
        if (found.isEmpty() || found.size() < msgIds.size()) {
            result.put("code", "1");
            return result;
        }
        found.forEach(id -> {
            readStates.remove(id);
            noPopups.remove(id);
        });
        result.put("code", "0");
        return result;
    }
}
