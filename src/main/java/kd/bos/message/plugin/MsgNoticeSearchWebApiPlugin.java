/*
 * Web API that returns the read state of one message center message by id. Non-admin callers,
 * empty parameters and a blank msgId each get a failure with code "500". Otherwise the result map
 * from the message center service is returned unchanged as the success data.
 */
package kd.bos.message.plugin;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * 消息中心查询消息API接口插件
 */
public class MsgNoticeSearchWebApiPlugin implements IBillWebApiPlugin {

    public static final String BAS_MESSAGE_FORMPLUGIN = "bas-message-formplugin";
    private static Log logger = LogFactory.getLog(MsgNoticeSearchWebApiPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isAdminUser(userId)) {
            return ApiResult.fail(ResManager.loadKDString("当前用户没有操作权限。", "MsgNoticeSearchWebApiPlugin_3", BAS_MESSAGE_FORMPLUGIN), "500");
        }
        logger.info("MsgNoticeSearchWebApiPlugin--params:" + SerializationUtils.toJsonString(params));
        if (CollectionUtils.isEmpty(params)) {
            return ApiResult.fail(ResManager.loadKDString("参数为空", "MsgNoticeSearchWebApiPlugin_0", BAS_MESSAGE_FORMPLUGIN), "500");
        }
        Object msgId = params.get("msgId");
        // Blank check on the raw object; a non-numeric id passes here and fails inside the try.
        if (StringUtils.isBlank(msgId)) {
            return ApiResult.fail(ResManager.loadKDString("消息ID不能为空。", "MsgNoticeSearchWebApiPlugin_1", BAS_MESSAGE_FORMPLUGIN), "500");
        }
        try {
            IMessageCenterService mcs = ServiceFactory.getService(IMessageCenterService.class);
            // Long.valueOf throws for a non-numeric id such as "abc", and the catch below turns
            // that into the generic query failure.
            Map<String, Object> result = mcs.getMessageReadState(Long.valueOf(msgId.toString()));
            return ApiResult.success(result);
        } catch (Exception e) {
            // The exception is logged at info level; the caller only sees the localized failure
            // text.
            logger.info("MsgNoticeSearchWebApiPlugin--getMessageReadState", e);
            return ApiResult.fail(ResManager.loadKDString("查询失败", "MsgNoticeSearchWebApiPlugin_2", BAS_MESSAGE_FORMPLUGIN), "500");
        }
    }
}
