/*
 * Tests the notice list plug-in through the FormView that forms/msg_notice_list.properties opens.
 * Before every test, fresh host data is set up, the super admin logs in, and one notice is stored
 * with its user field referring to USER_A and its creator set to SUPER_ADMIN. `list` opens the
 * list with optional custom params. `run` opens a fresh list, selects rows by primary key and
 * clicks a toolbar item. `stored` reloads the notice so a test can check what the item wrote. The
 * tests cover who may open the list, which notices each admin sees, the status a bill opens in,
 * and sending and recalling.
 */
package kd.bos.message.plugin;

import static kd.bos.message.example.MsgNoticeExample.SUB_ADMIN;
import static kd.bos.message.example.MsgNoticeExample.SUPER_ADMIN;
import static kd.bos.message.example.MsgNoticeExample.USER_A;
import static kd.bos.message.example.MsgNoticeExample.refs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.lang.Lang;
import kd.bos.message.Notices;
import kd.bos.message.example.MsgNoticeExample;
import kd.bos.message.util.MsgCacheUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.notification.NotificationServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;

class MsgNoticeListPluginTest {

    /**
     * Primary key of the notice stored in setUp; the DynamicObject stub reads it from the record's
     * "id" field, and it is set again before every test.
     */
    private Object noticeId;

    @BeforeEach
    void setUp() {
        MsgNoticeExample.setUpHostData();
        RequestContext.login(SUPER_ADMIN, Lang.zh_CN);
        noticeId = Notices.store("user", refs("bos_user", USER_A), "creator", SUPER_ADMIN).getPkValue();
    }

    private static FormView list(Object... params) throws Exception {
        return MsgNoticeExample.show("msg_notice_list", params);
    }

    private static FormView run(String item, Object... pks) throws Exception {
        // A new view on each call, so the returned view's messages come only from this click and
        // not from earlier runs.
        FormView list = list();
        // Selection goes to the list's "billlistap" control; clickItem then runs beforeItemClick,
        // and if that cancels, neither itemClick nor the item's operation runs.
        list.selectRows(pks);
        list.clickItem(item);
        return list;
    }

    private DynamicObject stored() {
        // Loads from the business-data service, not from the list rows, so it shows what the
        // clicked item stored.
        return BusinessDataServiceHelper.loadSingle(noticeId, "msg_notice");
    }

    @Test
    void onlyAdminsOrAnIsAdminCallerOpenTheList() throws Exception {
        RequestContext.login(USER_A, Lang.zh_CN);
        // For a non-admin, preOpenForm cancels: FormView keeps the cancel message and returns
        // before binding data or loading rows, which is why getRows is empty.
        FormView refused = list();
        assertEquals("只有管理员才能使用此功能。", refused.getCancelMessage());
        assertTrue(refused.getRows().isEmpty());
        // Still logged in as USER_A; passing isAdmin=true as a custom param is enough for the list
        // to open without a cancel message.
        assertNull(list("isAdmin", "true").getCancelMessage());
    }

    private static List<Object> ids(FormView list) {
        return list.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void superAdminSeesEveryNoticeOtherAdminsThoseOfTheirGroups() throws Exception {
        // A second notice, created by the sub admin and with no receivers set.
        Object subNotice = Notices.store("creator", SUB_ADMIN).getPkValue();
        assertTrue(ids(list()).containsAll(Arrays.asList(noticeId, subNotice)));
        RequestContext.login(SUB_ADMIN, Lang.zh_CN);
        // Once logged in as the sub admin, the list must hold the sub admin's own notice and must
        // not hold the super admin's notice.
        List<Object> ids = ids(list());
        assertTrue(ids.contains(subNotice) && !ids.contains(noticeId));
    }

    @Test
    void sentNoticeOpensInViewStatusExceptACopy() throws Exception {
        FormView list = list();
        // showBill starts from a BillShowParameter in EDIT and lets the list plug-in's
        // beforeShowBill change it, so an unsent notice is expected to stay in EDIT.
        assertEquals(BillOperationStatus.EDIT, status(list.showBill((Long) noticeId, false)));
        // Sending runs on its own list view; the first view can still be used because showBill
        // loads the bill by primary key.
        run("bar_send", noticeId);
        assertEquals(BillOperationStatus.VIEW, status(list.showBill((Long) noticeId, false)));
        // A copy asks for ADDNEW and the iscopy param, and that status stays even for a sent
        // notice.
        assertEquals(BillOperationStatus.ADDNEW, status(list.showBill((Long) noticeId, true)));
    }

    private static BillOperationStatus status(FormView bill) {
        return ((BillShowParameter) bill.getFormShowParameter()).getBillStatus();
    }

    @Test
    void sendFromTheListSavesTheNoticeAsSent() throws Exception {
        FormView list = run("bar_send", noticeId);
        // The messages list prints as "[...]", so this requires exactly one message, the
        // send-success tip.
        assertEquals("[发送成功。]", list.getMessages().toString());
        assertTrue(stored().getLong("messageid") > 0 && stored().get("sendtime") != null);
        // The list's rows must show the sent state (1) for the notice after the click.
        assertTrue(list.getRows().stream().anyMatch(r -> r.getPkValue().equals(noticeId) && r.getInt("sendstatus") == 1));
    }

    @Test
    void recallDeletesTheMessageAndDismissesItForItsReceivers() throws Exception {
        run("bar_send", noticeId);
        // The notice is sent first, so there is a message id to recall and to check afterwards.
        long msgId = stored().getLong("messageid");
        FormView list = run("bar_rollback", noticeId);
        assertEquals("[撤回成功。]", list.getMessages().toString());
        assertEquals(2, stored().getInt("sendstatus"));
        assertTrue(list.getRows().stream().anyMatch(r -> r.getPkValue().equals(noticeId) && r.getInt("sendstatus") == 2));
        // After the recall, the message center no longer knows the message and refuses a
        // read-state lookup.
        assertThrows(IllegalArgumentException.class,
                () -> ServiceFactory.getService(IMessageCenterService.class).getMessageReadState(msgId));
        assertTrue(NotificationServiceHelper.getIgnored(String.valueOf(USER_A)).contains(String.valueOf(msgId)));
        // The cache entry under the message id, which holds the receiver list after a send, must
        // be gone.
        assertNull(MsgCacheUtil.getString(String.valueOf(msgId)));
    }

    @Test
    void recallRefusesUnsentAndRecalledNotices() throws Exception {
        // Recalling a notice that was never sent gives the not-sent tip; a second recall of a
        // recalled notice gives the already-recalled tip.
        assertEquals("[消息未发送。]", run("bar_rollback", noticeId).getMessages().toString());
        run("bar_send", noticeId);
        run("bar_rollback", noticeId);
        assertEquals("[消息已撤回，请勿重复操作。]", run("bar_rollback", noticeId).getMessages().toString());
    }
}
