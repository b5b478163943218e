/*
 * Tests two web API plug-ins by calling doCustomService directly with parameter maps from
 * Notices.params: a search that returns each receiver's read state, and a delete that recalls a
 * sent message. Before each test, the super admin sends a notice to USER_A and USER_B and keeps
 * the message id. assertFails requires a result that is not a success and that carries the given
 * tip.
 */
package kd.bos.message.plugin;

import static kd.bos.message.Notices.params;
import static kd.bos.message.example.MsgNoticeExample.SUPER_ADMIN;
import static kd.bos.message.example.MsgNoticeExample.USER_A;
import static kd.bos.message.example.MsgNoticeExample.USER_B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.lang.Lang;
import kd.bos.message.Notices;
import kd.bos.message.example.MsgNoticeExample;
import kd.bos.message.util.MessageUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.notification.NotificationServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;

class MsgNoticeWebApiTest {

    /**
     * New plug-in instances for every test, since JUnit Jupiter creates one test instance per test
     * method by default.
     */
    private final MsgNoticeSearchWebApiPlugin search = new MsgNoticeSearchWebApiPlugin();
    private final MsgNoticeDeleteWebApiPlugin delete = new MsgNoticeDeleteWebApiPlugin();
    private long msgId;

    @BeforeEach
    void sendNotice() {
        MsgNoticeExample.setUpHostData();
        RequestContext.login(SUPER_ADMIN, Lang.zh_CN);
        msgId = MessageUtils.sendMessage(Notices.store("user", MsgNoticeExample.refs("bos_user", USER_A, USER_B)));
    }

    private static void assertFails(String tip, ApiResult result) {
        assertFalse(result.getSuccess());
        assertEquals(tip, result.getMessage());
    }

    @Test
    void searchGivesEachReceiversReadState() {
        // USER_A is marked read through the message center itself, so only USER_B should still be
        // unread.
        ServiceFactory.getService(IMessageCenterService.class).setMsgReadState(msgId, Collections.singletonList(USER_A));
        ApiResult result = search.doCustomService(params("msgId", String.valueOf(msgId)));
        assertTrue(result.getSuccess());
        // The data is a map from receiver id to read state, with both receivers present.
        assertEquals("{3=read, 4=unread}", result.getData().toString());
    }

    @Test
    void searchRefusesNonAdminsAndBadParams() {
        assertFails("参数为空", search.doCustomService(params()));
        assertFails("消息ID不能为空。", search.doCustomService(params("msgId", " ")));
        // The parameter checks run as the super admin: "42" is a well-formed id, but no message
        // has it, so the lookup fails.
        assertFails("查询失败", search.doCustomService(params("msgId", "42")));
        RequestContext.login(USER_A, Lang.zh_CN);
        // A non-admin is refused even with a real message id.
        assertFails("当前用户没有操作权限。", search.doCustomService(params("msgId", msgId)));
    }

    @Test
    void deleteRecallsTheMessageAndDismissesItForOnlineUsers() {
        // In the RequestContext stub, every login stays in the session list, so USER_B counts as
        // online while the super admin calls delete.
        RequestContext.login(USER_B, Lang.zh_CN);
        RequestContext.login(SUPER_ADMIN, Lang.zh_CN);
        ApiResult result = delete.doCustomService(params("msgId", String.valueOf(msgId)));
        assertTrue(result.getSuccess());
        assertEquals(String.valueOf(msgId), result.getData());
        assertTrue(NotificationServiceHelper.getIgnored(String.valueOf(USER_B)).contains(String.valueOf(msgId)));
        // After the delete, a search for the same id fails because the message no longer exists.
        assertFails("查询失败", search.doCustomService(params("msgId", msgId)));
    }

    @Test
    void deleteRefusesNonAdminsBadIdsAndUnknownMessages() {
        assertFails("参数为空", delete.doCustomService(params()));
        assertFails("消息ID不能为空。", delete.doCustomService(params("msgId", " ")));
        assertFails("消息ID需要为数字。", delete.doCustomService(params("msgId", "12a")));
        RequestContext.login(USER_A, Lang.zh_CN);
        assertFails("当前用户没有操作权限。", delete.doCustomService(params("msgId", msgId)));
        // User id 0 gets past the permission check: the expected failure is the unknown-id tip,
        // and the real id then succeeds.
        RequestContext.login(0L, Lang.zh_CN);
        assertFails("撤回失败，消息ID不存在。", delete.doCustomService(params("msgId", "42")));
        assertTrue(delete.doCustomService(params("msgId", msgId)).getSuccess());
    }
}
