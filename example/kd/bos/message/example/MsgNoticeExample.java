package kd.bos.message.example;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Html;
import kd.bos.lang.Lang;
import kd.bos.message.plugin.MsgNoticeDeleteWebApiPlugin;
import kd.bos.message.plugin.MsgNoticeSearchWebApiPlugin;
import kd.bos.message.util.MessageUtils;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.api.MessageCenterService;

/**
 * The start: plays the host. It puts the host data into the stand-in store, signs users in, drives the
 * plug-ins and prints what comes back.
 */
public class MsgNoticeExample {

    public static final long SUPER_ADMIN = 1L;
    public static final long SUB_ADMIN = 2L;
    public static final long USER_A = 3L;
    public static final long USER_B = 4L;
    public static final long USER_DISABLED = 5L;
    public static final long ORG_1 = 11L;
    public static final long ORG_2 = 12L;
    public static final long TYPE_VISIBLE = 21L;
    public static final long TYPE_HIDDEN = 22L;
    public static final long GROUP_TOP = 31L;
    public static final long GROUP_CHILD = 32L;

    private static PrintStream out;

    /** Puts the host's languages, orgs, user types, admin groups and users into the store. */
    public static void setUpHostData() {
        record("inte_enabledlang", 1L, "number", "zh_CN", "name", "简体中文", "isdefault", true);
        record("inte_enabledlang", 2L, "number", "en_US", "name", "English", "isdefault", false);
        record("bos_adminorg", ORG_1, "name", "Head office");
        record("bos_adminorg", ORG_2, "name", "Branch");
        record("bos_usertype", TYPE_VISIBLE, "name", "Staff", "isvisible", true);
        record("bos_usertype", TYPE_HIDDEN, "name", "System", "isvisible", false);
        record("perm_admingroup", GROUP_TOP, "parent", null);
        record("perm_admingroup", GROUP_CHILD, "parent", GROUP_TOP);
        user(SUPER_ADMIN, "Super admin", ORG_1, TYPE_VISIBLE, "10", GROUP_TOP, true);
        user(SUB_ADMIN, "Branch admin", ORG_2, TYPE_VISIBLE, "20", GROUP_CHILD, true);
        user(USER_A, "Alice", ORG_1, TYPE_VISIBLE, null, null, true);
        user(USER_B, "Bob", ORG_2, TYPE_HIDDEN, null, null, true);
        user(USER_DISABLED, "Dora", ORG_1, TYPE_VISIBLE, null, null, false);
    }

    private static void user(long id, String name, long org, long usertype, String admintype, Long admingroup,
                             boolean enable) {
        record("bos_user", id, "name", name, "org", org, "usertype", usertype, "admintype", admintype,
                "admingroup", admingroup, "enable", enable);
    }

    private static void record(String entity, long id, Object... fields) {
        DynamicObject record = new DynamicObject(entity);
        record.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            record.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /** The stored records of an entity for the given ids, as a basedata field holds them. */
    public static DynamicObjectCollection refs(String entity, long... ids) {
        DynamicObjectCollection refs = new DynamicObjectCollection();
        for (long id : ids) {
            refs.add(BusinessDataServiceHelper.loadSingle(id, entity));
        }
        return refs;
    }

    public static void main(String[] args) throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        setUpHostData();
        RequestContext.login(SUPER_ADMIN, Lang.zh_CN);
        long noticeId = storeNotice();
        DynamicObject notice = BusinessDataServiceHelper.loadSingle(noticeId, "msg_notice");
        long msgId = MessageUtils.sendMessage(notice);
        notice.set("messageid", msgId);
        SaveServiceHelper.update(notice);
        out.println("Sent notice " + noticeId + " as message " + msgId);
        popups(msgId);
        callWebApis(msgId);
    }

    private static long storeNotice() {
        DynamicObject notice = new DynamicObject("msg_notice");
        OrmLocaleValue title = new OrmLocaleValue();
        title.put("zh_CN", "系统维护通知");
        title.put("en_US", "Maintenance notice");
        notice.set("title", title);
        notice.set("toall", false);
        notice.set("user", refs("bos_user", USER_A, USER_B));
        notice.set("validtime", 30);
        notice.set("content", "<p>今晚系统维护。</p>");
        SaveServiceHelper.save(new DynamicObject[]{notice});
        long noticeId = (Long) notice.getPkValue();
        contentRow(noticeId, "zh_CN", "<p>今晚系统维护。</p>");
        contentRow(noticeId, "en_US", "<p>The system is down for maintenance tonight.</p>");
        return noticeId;
    }

    private static void contentRow(long noticeId, String lang, String content) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("msg_notice_content_lang");
        row.set("notice_id", noticeId);
        row.set("localeid", lang);
        row.set("content", content);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static FormView showModal(Object... params) throws Exception {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("msg_notice_modal");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.show(parameter);
    }

    private static void popups(long msgId) throws Exception {
        RequestContext.login(USER_A, Lang.en_US);
        FormView popup = showModal("msgId", String.valueOf(msgId), "isMsgNotice", "true");
        out.println("Popup for Alice (en_US): title \"" + popup.getModel().getValue("title") + "\", content "
                + popup.<Html>getControl("message").getConent());
        IMessageCenterService mcs = ServiceFactory.getService(IMessageCenterService.class);
        out.println("Read state before OK: " + mcs.getMessageReadState(msgId));
        popup.click("bar_ok");
        out.println("Read state after OK: " + mcs.getMessageReadState(msgId));
        List<PushMessage> pushed = PushMessagePublisher.getSent();
        out.println("Pushed to Alice's session: " + pushed.get(pushed.size() - 1).getContent());

        FormView message = showModal("title", "Release", "message", "<p>Version 2 is out.</p>",
                "url", "http://localhost/release");
        out.println("Plain message: title " + message.getModel().getValue("title") + ", OK visible "
                + message.isVisible("bar_ok") + ", Detail visible " + message.isVisible("bar_detail"));
        message.click("bar_detail");
        out.println("Detail opened " + message.getOpenedUrl() + ", page closed " + message.isClosed());

        RequestContext.login(USER_B, Lang.zh_CN);
        FormView other = showModal("msgId", String.valueOf(msgId), "isMsgNotice", "true");
        out.println("Popup for Bob (zh_CN): title \"" + other.getModel().getValue("title") + "\"");
        other.click("bar_close");
        out.println("Pops up again for Bob: " + ((MessageCenterService) mcs).isPopup(msgId, USER_B));
    }

    private static void callWebApis(long msgId) throws UnsupportedEncodingException {
        RequestContext.login(SUPER_ADMIN, Lang.zh_CN);
        out.println("Read state: " + json(new MsgNoticeSearchWebApiPlugin().doCustomService(params(msgId))));
        out.println("Delete: " + json(new MsgNoticeDeleteWebApiPlugin().doCustomService(params(msgId))));
        out.println("Delete again: " + json(new MsgNoticeDeleteWebApiPlugin().doCustomService(params(msgId))));
        out.println("Delete with msgId \"abc\": " + json(new MsgNoticeDeleteWebApiPlugin().doCustomService(params("abc"))));
        out.println("Search with msgId \"\": " + json(new MsgNoticeSearchWebApiPlugin().doCustomService(params(""))));
        RequestContext.login(USER_B, Lang.zh_CN);
        out.println("Search as an ordinary user: " + json(new MsgNoticeSearchWebApiPlugin().doCustomService(params(msgId))));
    }

    private static Map<String, Object> params(Object msgId) {
        Map<String, Object> params = new HashMap<>();
        params.put("msgId", msgId);
        return params;
    }

    private static String json(Object value) {
        return SerializationUtils.toJsonString(value);
    }
}
