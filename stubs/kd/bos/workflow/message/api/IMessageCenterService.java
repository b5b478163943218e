// Stand-in for the host platform: the message center's service.
package kd.bos.workflow.message.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public interface IMessageCenterService {

    long sendMessage(ILocaleString title, ILocaleString content, List<Long> receivers);

    void setMsgReadState(Long msgId, List<Long> userIds);

    void setMessagePopup(Long msgId, List<Long> userIds, boolean popup);

    Map<String, Object> getMessageReadState(Long msgId);

    Map<String, Object> deleteMessage(List<?> msgIds);
}
