/*
 * Reads a notice's per-language content and sends a notice as a message. Content lives in
 * msg_notice_content_lang rows keyed by notice_id. wrapNoticeContent builds a LocaleString from
 * those rows, or from the notice's single content field when there are none. sendMessage works out
 * the receivers from the notice's range fields, passes the title and wrapped content to the
 * message center service, and caches the receiver ids in MsgCacheUtil under the returned message
 * id.
 */
package kd.bos.message.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * 系统公告的内容与发送
 */
public class MessageUtils {

    /**
     * The limit is 1 MiB in UTF-8 bytes, not characters. A Chinese character counts three bytes,
     * and 1024 * 1024 + 1 ASCII letters exceed it by one.
     */
    private static final int CONTENT_LIMIT = 1024 * 1024;

    /**
     * 公告各语言的内容行
     */
    public static Map<Object, DynamicObject> getNoticeContent(Long noticeId) {
        return BusinessDataServiceHelper.loadFromCache("msg_notice_content_lang",
                new QFilter[]{new QFilter("notice_id", "=", noticeId)});
    }

    /**
     * 公告的多语言内容；没有语言行时取content字段
     */
    public static LocaleString wrapNoticeContent(Long noticeId) {
        Map<Object, DynamicObject> rows = getNoticeContent(noticeId);
        // With no language rows, the plain content field becomes the whole LocaleString.
        if (rows.isEmpty()) {
            return new LocaleString(BusinessDataServiceHelper.loadSingle(noticeId, "msg_notice").getString("content"));
        }
        LocaleString content = new LocaleString();
        rows.values().forEach(row -> content.put(row.getString("localeid"), row.getString("content")));
        return content;
    }

    public static boolean isMessageContentBeyondLimit(String content) {
        // null content never counts as over the limit.
        return content != null && content.getBytes(StandardCharsets.UTF_8).length > CONTENT_LIMIT;
    }

    /**
     * 按公告的发布范围发送消息，缓存接收人并返回消息ID
     */
    public static long sendMessage(DynamicObject notice) {
        // A null toall counts as false.
        boolean toall = Boolean.TRUE.equals(notice.get("toall"));
        Set<String> orgIds = ids(notice, "adminorg");
        Set<String> userTypeIds = ids(notice, "usertype");
        Set<String> userIds = ids(notice, "user");
        List<Long> receivers = new ArrayList<>();
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Only enabled users are considered. A user qualifies if toall is set or any one of org,
        // user type or own id matches, so one user is added at most once even when several
        // criteria match. If nobody qualifies, an empty list is passed on.
        for (DynamicObject user : BusinessDataServiceHelper.loadFromCache("bos_user", new QFilter[]{enableFilter}).values()) {
            if (toall || orgIds.contains(user.getString("org")) || userTypeIds.contains(user.getString("usertype"))
                    || userIds.contains(user.getString("id"))) {
                receivers.add(user.getLong("id"));
            }
        }
        IMessageCenterService mcs = ServiceFactory.getService(IMessageCenterService.class);
        long msgId = mcs.sendMessage(notice.getLocaleString("title"), wrapNoticeContent((Long) notice.getPkValue()), receivers);
        // The receivers are cached as a JSON array of id strings, keyed by the message id as a
        // string.
        MsgCacheUtil.put(msgId + "", SerializationUtils.toJsonString(
                receivers.stream().map(String::valueOf).collect(Collectors.toList())));
        return msgId;
    }

    /**
     * A null field gives an empty set. Each element must be a DynamicObject, and its pk is kept as
     * a string, because the user fields are compared as strings above.
     */
    private static Set<String> ids(DynamicObject notice, String field) {
        Set<String> ids = new HashSet<>();
        Object value = notice.get(field);
        if (value != null) {
            ((Collection<?>) value).forEach(o -> ids.add(((DynamicObject) o).getPkValue().toString()));
        }
        return ids;
    }
}
