/*
 * Runs a scripted walk through the notice module and prints each result to standard output. It
 * also supplies the fixed users, orgs and user types that the plugin tests build on. main switches
 * the signed-in user with RequestContext.login, and its steps must run in order. makeNotice saves
 * and sends a notice and returns its id, and the message id is read from that notice. The popup,
 * web API and list steps then all act on that one notice and message, so each step sees the store
 * as the earlier steps left it.
 */
package kd.bos.message.example;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Html;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.lang.Lang;
import kd.bos.message.plugin.MsgNoticeDeleteWebApiPlugin;
import kd.bos.message.plugin.MsgNoticeSearchWebApiPlugin;
import kd.bos.message.util.MessageUtils;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.notification.NotificationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.api.MessageCenterService;

/**
 * The start: plays the host. It puts the host data into the stand-in store, signs users in, drives the
 * plug-ins and prints what comes back.
 */
public class MsgNoticeExample {

    /**
     * Fixed record ids, imported by the plugin tests as well; each user's org, type and admin
     * group is set in setUpHostData.
     */
    public static final long SUPER_ADMIN = 1L;
    public static final long SUB_ADMIN = 2L;
    public static final long USER_A = 3L;
    public static final long USER_B = 4L;
    public static final long USER_DISABLED = 5L;
    public static final long ORG_1 = 11L;
    /**
     * A user type saved with isvisible false; Bob carries it, and the tests expect the branch
     * admin's user-type picker to leave it out.
     */
    public static final long TYPE_HIDDEN = 22L;

    /**
     * Assigned in main to an auto-flushing UTF-8 stream on standard output, so the Chinese titles
     * and content print unchanged whatever the platform charset is.
     */
    private static PrintStream out;

    /** Puts the host's languages, orgs, user types, admin groups and users into the store. */
    public static void setUpHostData() {
        // zh_CN is the default enabled language; the tests expect the language combo to list these
        // two as zh_CN then en_US.
        record("inte_enabledlang", 1L, "number", "zh_CN", "name", "简体中文", "isdefault", true);
        record("inte_enabledlang", 2L, "number", "en_US", "name", "English", "isdefault", false);
        record("bos_adminorg", ORG_1, "name", "Head office");
        record("bos_adminorg", 12L, "name", "Branch");
        record("bos_usertype", 21L, "name", "Staff", "isvisible", true);
        record("bos_usertype", TYPE_HIDDEN, "name", "System", "isvisible", false);
        // Group 32 is a child of root group 31; the super admin belongs to 31 and the branch admin
        // to 32.
        record("perm_admingroup", 31L, "parent", null);
        record("perm_admingroup", 32L, "parent", 31L);
        // Arguments are id, name, org, user type, admin type, admin group and enabled flag. Only
        // the first two users get an admin type and group. Dora is disabled, so sendMessage, which
        // loads only enabled users, never picks her.
        user(SUPER_ADMIN, "Super admin", ORG_1, 21L, "10", 31L, true);
        user(SUB_ADMIN, "Branch admin", 12L, 21L, "20", 32L, true);
        user(USER_A, "Alice", ORG_1, 21L, null, null, true);
        user(USER_B, "Bob", 12L, TYPE_HIDDEN, null, null, true);
        user(USER_DISABLED, "Dora", ORG_1, 21L, null, null, false);
    }

    private static void user(long id, String name, long org, long usertype, String admintype, Long admingroup,
                             boolean enable) {
        // Non-admins pass null for admintype and admingroup, and those nulls are stored as field
        // values.
        record("bos_user", id, "name", name, "org", org, "usertype", usertype, "admintype", admintype,
                "admingroup", admingroup, "enable", enable);
    }

    /**
     * fields alternates names and values, so its length must be even and every even slot a String.
     * For example, record("bos_adminorg", 12L, "name", "Branch") saves record 12 with one name
     * field. Each call saves at once.
     */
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
        // Loads each id on its own, in the order given; no ids gives an empty collection.
        DynamicObjectCollection refs = new DynamicObjectCollection();
        for (long id : ids) {
            refs.add(BusinessDataServiceHelper.loadSingle(id, entity));
        }
        return refs;
    }

    /** Opens a form as the host does, with custom params given as name, value pairs. */
    public static FormView show(String formId, Object... params) throws Exception {
        // params are paired the same way as in record; values go in as given, so callers that need
        // string params, such as msgId, convert them first.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return FormView.show(parameter);
    }

    public static void main(String[] args) throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        setUpHostData();
        // Each login sets the user and language that every following form and service call runs
        // under, until the next login.
        RequestContext.login(SUPER_ADMIN, Lang.zh_CN);
        long noticeId = makeNotice();
        // The send step writes the message center id into the notice; the popup and web API steps
        // need that id, not the notice id.
        long msgId = BusinessDataServiceHelper.loadSingle(noticeId, "msg_notice").getLong("messageid");
        RequestContext.login(SUB_ADMIN, Lang.zh_CN);
        List<DynamicObject> users = new ArrayList<>();
        // openF7 fills users with what the picker lists. The tests expect ids 2 and 4 for the
        // branch admin, the two users in org 12.
        show("msg_notice").<MulBasedataEdit>getControl("user").openF7(users);
        out.println("Users the branch admin can pick: " + users.stream().map(u -> u.get("name")).collect(Collectors.toList()));
        popups(msgId);
        callWebApis(msgId);
        useList(noticeId);
    }

    /** The super admin makes, saves, previews and sends a notice through the edit form. */
    private static long makeNotice() throws Exception {
        // The first save runs with no valid time and is expected to be refused; its messages are
        // printed before the time is set.
        FormView form = show("msg_notice");
        OrmLocaleValue title = new OrmLocaleValue();
        title.put("zh_CN", "系统维护通知");
        title.put("en_US", "Maintenance notice");
        form.getModel().setValue("title", title);
        form.getModel().setValue("user", refs("bos_user", USER_A, USER_B));
        RichTextEditor editor = form.getControl("contenteditor");
        // This text is typed while the combo still shows the session language, zh_CN.
        editor.setText("<p>今晚系统维护。</p>");
        form.clickItem("bar_save");
        out.println("Save without a valid time: " + form.getMessages());
        form.getModel().setValue("validtime", 30);
        // Switching to en_US before typing keeps the zh_CN text and adds an English one, so the
        // second save writes one content row per language, as printed below.
        form.getModel().setValue("inte_syslang", "en_US");
        editor.setText("<p>The system is down for maintenance tonight.</p>");
        form.clickItem("bar_save");
        Long noticeId = (Long) form.getModel().getValue("id");
        out.println("Saved notice " + noticeId + ", language rows: " + MessageUtils.getNoticeContent(noticeId).values()
                .stream().map(r -> r.get("localeid") + "=" + r.get("content")).collect(Collectors.toList()));
        // Preview comes after the save because the tests expect a preview of an unsaved or changed
        // notice to be refused.
        form.clickItem("preview");
        out.println("Preview: " + json(form.getActions()));
        form.clickItem("bar_send");
        // sendstatus is read back from the store rather than the form, so it shows what the send
        // actually saved.
        out.println("Send: " + form.getMessages() + ", sendstatus "
                + BusinessDataServiceHelper.loadSingle(noticeId, "msg_notice").get("sendstatus"));
        return noticeId;
    }

    /**
     * Alice signs in with en_US and Bob with zh_CN, so the two popups of the same message can be
     * compared. The read state is printed before and after OK.
     */
    private static void popups(long msgId) throws Exception {
        RequestContext.login(USER_A, Lang.en_US);
        // Custom params are passed as strings, including the flag "true".
        FormView popup = show("msg_notice_modal", "msgId", String.valueOf(msgId), "isMsgNotice", "true");
        out.println("Popup for Alice (en_US): " + popup.getModel().getValue("title") + " | "
                + popup.<Html>getControl("message").getConent());
        IMessageCenterService mcs = ServiceFactory.getService(IMessageCenterService.class);
        out.println("Read state before OK: " + mcs.getMessageReadState(msgId));
        popup.click("bar_ok");
        List<PushMessage> pushed = PushMessagePublisher.getSent();
        // Takes the latest push, so at least one message must have been pushed by the time OK is
        // clicked.
        out.println("After OK: " + mcs.getMessageReadState(msgId) + ", pushed " + pushed.get(pushed.size() - 1).getContent());
        // Without msgId the page takes its title, message and url straight from the params; the
        // output reports which buttons show and what Detail opens.
        FormView message = show("msg_notice_modal", "title", "Release", "message", "<p>Version 2 is out.</p>",
                "url", "http://localhost/release");
        out.println("Plain message " + message.getModel().getValue("title") + ": OK visible "
                + message.isVisible("bar_ok") + ", Detail visible " + message.isVisible("bar_detail"));
        message.click("bar_detail");
        out.println("Detail opened " + message.getOpenedUrl() + ", page closed " + message.isClosed());
        RequestContext.login(USER_B, Lang.zh_CN);
        FormView other = show("msg_notice_modal", "msgId", String.valueOf(msgId), "isMsgNotice", "true");
        other.click("bar_close");
        // isPopup is called on the MessageCenterService class, not the interface, hence the cast.
        out.println("Bob closed " + other.getModel().getValue("title") + ", pops up again: "
                + ((MessageCenterService) mcs).isPopup(msgId, USER_B));
    }

    /**
     * Each web API plugin is called directly with a one-entry msgId map: once with the real id and
     * once with an empty or non-numeric value. The search runs before the delete, so it sees the
     * message still present.
     */
    private static void callWebApis(long msgId) {
        RequestContext.login(SUPER_ADMIN, Lang.zh_CN);
        out.println("Read state: " + json(new MsgNoticeSearchWebApiPlugin().doCustomService(params(msgId))));
        out.println("Search with msgId \"\": " + json(new MsgNoticeSearchWebApiPlugin().doCustomService(params(""))));
        out.println("Delete: " + json(new MsgNoticeDeleteWebApiPlugin().doCustomService(params(msgId))));
        out.println("Delete with msgId \"abc\": " + json(new MsgNoticeDeleteWebApiPlugin().doCustomService(params("abc"))));
    }

    /** The list as each admin sees it, then opening, copying, sending and recalling from it. */
    private static void useList(long noticeId) throws Exception {
        // Sign-ins run in this order: branch admin, then a plain user whose list is expected to be
        // refused, so its cancel message is printed, then the super admin who works the list.
        RequestContext.login(SUB_ADMIN, Lang.zh_CN);
        out.println("List rows for the branch admin: " + rows(show("msg_notice_list")));
        RequestContext.login(USER_A, Lang.zh_CN);
        out.println("List for Alice: " + show("msg_notice_list").getCancelMessage());
        RequestContext.login(SUPER_ADMIN, Lang.zh_CN);
        FormView list = show("msg_notice_list");
        out.println("List rows for the super admin: " + rows(list));
        // false opens the saved notice itself; true opens a copy that the next save stores under a
        // new id.
        FormView bill = list.showBill(noticeId, false);
        out.println("Open the sent notice: " + ((BillShowParameter) bill.getFormShowParameter()).getBillStatus());
        FormView copy = list.showBill(noticeId, true);
        copy.clickItem("bar_save");
        Long copyId = (Long) copy.getModel().getValue("id");
        // Only the copy is selected, so the send acts on the copy alone.
        list.selectRows(copyId);
        list.clickItem("bar_send");
        out.println("Send the copy " + copyId + " from the list: " + list.getMessages() + ", rows: " + rows(list));
        list.selectRows(noticeId, copyId);
        // Rollback runs twice on the same two rows, so the output also shows what a second recall
        // of already recalled notices reports.
        list.clickItem("bar_rollback");
        list.clickItem("bar_rollback");
        out.println("Recall both, then again: " + list.getMessages() + ", rows: " + rows(list));
        // Dismissed notifications are looked up per user id as a string.
        out.println("Dismissed for Alice: " + NotificationServiceHelper.getIgnored(String.valueOf(USER_A))
                + ", for Bob: " + NotificationServiceHelper.getIgnored(String.valueOf(USER_B)));
    }

    /**
     * One entry per list row, as its pk and sendstatus in the list's row order.
     */
    private static List<String> rows(FormView list) {
        return list.getRows().stream().map(r -> r.getPkValue() + " sendstatus " + r.get("sendstatus"))
                .collect(Collectors.toList());
    }

    /**
     * An immutable single-entry map; the value may be a Long or a String so bad input can be sent.
     */
    private static Map<String, Object> params(Object msgId) {
        return Collections.singletonMap("msgId", msgId);
    }

    private static String json(Object value) {
        return SerializationUtils.toJsonString(value);
    }
}
