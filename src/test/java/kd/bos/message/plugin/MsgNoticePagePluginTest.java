/*
 * Tests the popup plug-in of the msg_notice_modal and msg_notice_tip forms. Before each test, the
 * super admin stores a notice for USER_A with a single zh_CN content row, sends it, and saves the
 * returned message id on the notice. USER_A then logs in in en_US, so each popup is opened by its
 * receiver, in a language the notice has no row for. `shown` joins the title field and the HTML of
 * the "message" control with "|". `assertClosedByPush` checks that the last pushed message closes
 * this page in the current session.
 */
package kd.bos.message.plugin;

import static kd.bos.message.example.MsgNoticeExample.SUPER_ADMIN;
import static kd.bos.message.example.MsgNoticeExample.USER_A;
import static kd.bos.message.example.MsgNoticeExample.refs;
import static kd.bos.message.example.MsgNoticeExample.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.form.FormView;
import kd.bos.form.control.Html;
import kd.bos.lang.Lang;
import kd.bos.message.Notices;
import kd.bos.message.example.MsgNoticeExample;
import kd.bos.message.util.MessageUtils;
import kd.bos.message.util.MsgCacheUtil;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.api.MessageCenterService;

class MsgNoticePagePluginTest {

    /**
     * JUnit Jupiter creates a new test instance for each test method by default, so this lookup
     * runs again for every test.
     */
    private final MessageCenterService mcs = (MessageCenterService) ServiceFactory.getService(IMessageCenterService.class);
    private long msgId;

    @BeforeEach
    void sendNotice() {
        MsgNoticeExample.setUpHostData();
        RequestContext.login(SUPER_ADMIN, Lang.zh_CN);
        DynamicObject notice = Notices.store("user", refs("bos_user", USER_A));
        Notices.contentRow(notice.getPkValue(), "zh_CN", "<p>中文</p>");
        msgId = MessageUtils.sendMessage(notice);
        // The message id is written back and saved, so the stored notice points at the message it
        // sent.
        notice.set("messageid", msgId);
        SaveServiceHelper.update(notice);
        // Logging in after sending makes every popup below run as the receiver, with en_US as the
        // current language.
        RequestContext.login(USER_A, Lang.en_US);
    }

    private static String shown(FormView view) {
        // For a form with no title value, the first part prints as "null"; for example, a tip
        // gives "null|<b>m</b>".
        return view.getModel().getValue("title") + "|" + view.<Html>getControl("message").getConent();
    }

    private void assertClosedByPush(FormView view) {
        List<PushMessage> sent = PushMessagePublisher.getSent();
        // Only the most recent push is checked, which is the one the closing button sent.
        PushMessage push = sent.get(sent.size() - 1);
        // Each login creates a new session id, so this is USER_A's session from sendNotice.
        assertEquals(RequestContext.get().getGlobalSessionId(), push.getTarget());
        assertTrue(push.getContent().contains("closeWindow"));
        assertTrue(push.getContent().contains(view.getFormShowParameter().getPageId()));
    }

    @Test
    void sentNoticeShowsInTheUsersLanguageElseByDefaultSort() throws Exception {
        // The message id is passed as a string here and as a long in later tests. The user's
        // language is en_US, yet the zh_CN row is expected, the only row the notice has.
        FormView view = show("msg_notice_modal", "msgId", String.valueOf(msgId), "isMsgNotice", "true");
        assertEquals("Notice|<p>中文</p>", shown(view));
        assertFalse(view.isVisible("bar_detail"));
    }

    @Test
    void plainMessageShowsItsTitleOnTheModalFormOnly() throws Exception {
        // With no msgId, the popup shows the title and message params it is given.
        // FormView.isVisible returns true for any key the plug-in never set, so a visible check
        // only means the plug-in did not hide the item.
        FormView modal = show("msg_notice_modal", "title", "T", "message", "<b>m</b>", "url", "http://localhost/x");
        assertEquals("T|<b>m</b>", shown(modal));
        assertFalse(modal.isVisible("bar_ok"));
        assertTrue(modal.isVisible("bar_detail"));
        FormView tip = show("msg_notice_tip", "title", "T", "message", "<b>m</b>");
        assertEquals("null|<b>m</b>", shown(tip));
        assertFalse(tip.isVisible("bar_detail"));
        assertTrue(tip.isVisible("bar_ok"));
    }

    @Test
    void detailOpensTheUrlMarksReadAndCloses() throws Exception {
        // A send record is seeded for USER_A so the test can check that the detail button removes
        // it.
        MsgCacheUtil.put("SendRecord_CENTER_" + USER_A, "x");
        FormView view = show("msg_notice_modal", "msgId", msgId, "message", "m", "url", "http://localhost/x");
        // FormView passes a click to the plug-in only for keys the plug-in registered with
        // listenClicks.
        view.click("bar_detail");
        assertEquals("http://localhost/x", view.getOpenedUrl());
        // Read states are keyed by the user id as a string.
        assertEquals("read", mcs.getMessageReadState(msgId).get(String.valueOf(USER_A)));
        assertClosedByPush(view);
        assertNull(MsgCacheUtil.getString("SendRecord_CENTER_" + USER_A));
        assertTrue(view.isClosed());
    }

    @Test
    void okMarksReadAndClosesThePopup() throws Exception {
        FormView view = show("msg_notice_modal", "msgId", msgId, "isMsgNotice", "true");
        view.click("bar_ok");
        assertEquals("read", mcs.getMessageReadState(msgId).get(String.valueOf(USER_A)));
        assertClosedByPush(view);
    }

    @Test
    void closeStopsThePopupForTheUser() throws Exception {
        FormView view = show("msg_notice_modal", "msgId", msgId, "isMsgNotice", "true");
        view.click("bar_close");
        assertFalse(mcs.isPopup(msgId, USER_A));
        // Close only stops further popups; the message stays unread, unlike ok and detail.
        assertEquals("unread", mcs.getMessageReadState(msgId).get(String.valueOf(USER_A)));
        assertClosedByPush(view);
    }
}
