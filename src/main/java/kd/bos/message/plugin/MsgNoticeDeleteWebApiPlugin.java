/*
 * Exposes a web API that recalls one message center message by id and then closes any popup still
 * showing it. A request goes through a permission check, a check for non-empty parameters and a
 * numeric id check, and each failure returns code "500". The id is then deleted through the
 * message center service. Only a reply whose "code" is "0" leads to closeForm and a success result
 * carrying the id. closeForm either pushes to the sessions cached for the message or, when nothing
 * is cached, sends ignore notifications to every online user.
 */
package kd.bos.message.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.MsgCacheUtil;
import kd.bos.message.util.MsgSessionUtil;
import kd.bos.notification.NotificationClientCache;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.notification.NotificationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * 消息中心删除消息API接口插件
 */
public class MsgNoticeDeleteWebApiPlugin implements IBillWebApiPlugin {

    /**
     * Resource project name passed to ResManager for every localized error text below.
     */
    public static final String BAS_MESSAGE_FORMPLUGIN = "bas-message-formplugin";
    private static Log logger = LogFactory.getLog(MsgNoticeDeleteWebApiPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        long userId = RequestContext.get().getCurrUserId();
        // A nonzero current user who is not an admin is refused here, before the parameters are
        // even logged.
        if (userId != 0 && !PermissionServiceHelper.isAdminUser(userId)) {
            return ApiResult.fail(ResManager.loadKDString("当前用户没有操作权限。", "MsgNoticeSearchWebApiPlugin_3", BAS_MESSAGE_FORMPLUGIN), "500");
        }
        logger.info("MsgNoticeDeleteWebApiPlugin--params:" + SerializationUtils.toJsonString(params));
        if (CollectionUtils.isEmpty(params)) {
            return ApiResult.fail(ResManager.loadKDString("参数为空", "MsgNoticeDeleteWebApiPlugin_0", BAS_MESSAGE_FORMPLUGIN), "500");
        }
        Object msgId = params.get("msgId");
        // The id must be present and non-blank; e.g. " " fails here, while "12a" passes here and
        // fails the numeric check next.
        if (msgId == null || StringUtils.isBlank(msgId.toString())) {
            return ApiResult.fail(ResManager.loadKDString("消息ID不能为空。", "MsgNoticeDeleteWebApiPlugin_1", BAS_MESSAGE_FORMPLUGIN), "500");
        }
        if (!StringUtils.isNumeric(msgId.toString())) {
            return ApiResult.fail(ResManager.loadKDString("消息ID需要为数字。", "MsgNoticeDeleteWebApiPlugin_4", BAS_MESSAGE_FORMPLUGIN), "500");
        }
        try {
            IMessageCenterService mcs = ServiceFactory.getService(IMessageCenterService.class);
            // The raw msgId object, not a parsed long, is passed in a one-element list.
            Map<String, Object> data = mcs.deleteMessage(Collections.singletonList(msgId));
            if (data != null) {
                Object resultCode = data.get("code");
                // A null reply, a missing code or any code other than "0" falls through to the
                // failure result below, so closeForm runs only after a confirmed delete.
                if (resultCode != null && "0".equals(resultCode.toString())) {
                    closeForm(msgId + "");
                    return ApiResult.success(msgId);
                }
            }
            return ApiResult.fail(ResManager.loadKDString("撤回失败，消息ID不存在。", "MsgNoticeDeleteWebApiPlugin_3", BAS_MESSAGE_FORMPLUGIN), "500");
        } catch (Exception e) {
            logger.info("MsgNoticeDeleteWebApiPlugin--error", e);
            return ApiResult.fail(ResManager.loadKDString("撤回失败", "MsgNoticeDeleteWebApiPlugin_2", BAS_MESSAGE_FORMPLUGIN), "500");
        }
    }

    private void closeForm(String msgId) {
        // Map read for this message id: each entry's key is used as the session target of a push
        // and its value as the pushed content.
        Map<String, String> msgFormCache = MsgCacheUtil.getAll(msgId);
        logger.info("MsgNoticeDeleteWebApiPlugin--closeForm sessionInfo:" + SerializationUtils.toJsonString(msgFormCache));
        if (!CollectionUtils.isEmpty(msgFormCache)) {
            msgFormCache.forEach((k, v) -> {
                PushMessage pushMessage = new PushMessage(PushMessageRange.Session, k, v);
                PushMessagePublisher.sendPushMessage(pushMessage);
            });
            // The cache entry is dropped after every cached session has been pushed to, so a
            // repeat call for the same id takes the else branch.
            MsgCacheUtil.remove(msgId);
        } else {
            // With nothing cached, every online user gets an ignore notification for the message,
            // whether or not they received it.
            List<Long> list = MsgSessionUtil.getOnLineUserIds();
            logger.info("MsgNoticeDeleteWebApiPlugin--closeForm getOnLineUserIds" + SerializationUtils.toJsonString(list));
            list.forEach(userId -> {
                // 通过通知的方式关闭弹窗表单
                NotificationServiceHelper.sendIgnoreNotification(userId + "", msgId);
                // Also clears the entry for this user and message from NotificationClientCache.
                NotificationClientCache.removeNotification(userId + "", msgId);
            });
        }
    }
}
