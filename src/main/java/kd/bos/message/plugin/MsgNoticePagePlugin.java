/*
 * Backs the popup page that shows one message. afterCreateNewData reads the show parameters,
 * stores msgId and url in the page cache and chooses which buttons are visible. It fills the title
 * and HTML body either from the stored notice record or from the title and message that were
 * passed in. Later clicks read the page cache back: detail opens the url, ok and ignore mark the
 * message read, and close turns off further popups of it. After either service call, closeForm
 * pushes a closeWindow action to the current session and clears the message and send record cache
 * entries for the user.
 */
package kd.bos.message.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.util.MessageUtils;
import kd.bos.message.util.MsgCacheUtil;
import kd.bos.message.util.MsgSessionUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.ILocalStringUtil;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * 富文本消息显示页面
 */
public class MsgNoticePagePlugin extends AbstractFormPlugin {

    private static final String BTN_DETAIL = "bar_detail";
    private static final String BTN_IGNORE = "bar_ignore";
    private static final String BTN_OK = "bar_ok";
    private static final String BTN_CLOSE = "bar_close";
    /**
     * Both the custom parameter name and the page cache key for the message id, which click
     * handlers read back in later requests.
     */
    private static final String MSG_ID = "msgId";
    /**
     * Form id whose passed title is copied into the title field.
     */
    private static final String MSG_MODAL = "msg_notice_modal";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_DETAIL, BTN_IGNORE, BTN_OK,BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        String formId = formShowParameter.getFormId();
        Object msgId = params.get(MSG_ID);
        if (msgId != null) {
            getPageCache().put(MSG_ID, msgId.toString());
        }
        Button buttonDe = this.getView().getControl(BTN_DETAIL);
        Button buttonOk = this.getView().getControl(BTN_OK);
        Object url = params.get("url");
        // With a url, the OK button is hidden and the url is cached for openUrl; without one, the
        // detail button is hidden, so only one of the two is visible.
        if (url != null) {
            buttonOk.getView().setVisible(Boolean.FALSE, BTN_OK);
            getPageCache().put("url", url.toString());
        } else {
            buttonDe.getView().setVisible(Boolean.FALSE, BTN_DETAIL);
        }
        Object isMsgNotice = params.get("isMsgNotice");
        // isMsgNotice must parse as true and msgId must be present, and the id must then parse as
        // a long; e.g. isMsgNotice "false" shows the passed message instead.
        if (msgId != null && isMsgNotice != null && Boolean.parseBoolean(isMsgNotice.toString())) {
            // 按消息通知加载标题和内容
            initMsgNotice(Long.parseLong(msgId.toString()));
        } else {
            Object message = params.get("message");
            // The passed title is used only for the modal form; other forms keep their title field
            // as it is.
            if (MSG_MODAL.equals(formId)) {
                Object title = params.get("title");
                if (title != null) {
                    this.getModel().setValue("title", title);
                }
            }
            if (message != null) {
                // 消息内容以Html控件显示
                Html htmlMsg = this.getView().getControl("message");
                htmlMsg.setConent(message.toString());
            }
        }
    }

    private void initMsgNotice(long msgId) {
        QFilter qFilter = new QFilter("messageid", "=", msgId);
        // The notice record is looked up by its message center id, not by its own primary key, and
        // read through the cache helper.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("msg_notice", new QFilter[]{qFilter});
        ILocaleString noticeTitle = dynamicObject.getLocaleString("title");
        // Content is built by MessageUtils from the record's primary key rather than read from a
        // field.
        LocaleString noticeContent = MessageUtils.wrapNoticeContent((Long) dynamicObject.getPkValue());
        String lang = RequestContext.get().getLang().name();
        // Both texts are picked for the request language, falling back in the default order and
        // finally to an empty string.
        String finalTitle = ILocalStringUtil.getValueByLang(noticeTitle, lang, ILocalStringUtil.DEFAULT_SORT, "");
        String finalContent = ILocalStringUtil.getValueByLang(noticeContent, lang, ILocalStringUtil.DEFAULT_SORT, "");
        this.getModel().setValue("title", finalTitle);
        // 消息内容以Html控件显示
        Html htmlMsg = this.getView().getControl("message");
        htmlMsg.setConent(finalContent);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case BTN_DETAIL:
                openUrl();
                // Detail also marks the message read before the view itself is closed.
                this.getView().close();
                break;
            case BTN_IGNORE:
            case BTN_OK:
                // Ok and ignore both only mark the message read; neither changes its popup
                // setting.
                setMsgReadState();
                break;
            case BTN_CLOSE:
                setMsgPopup();
                break;
            default:;
        }
    }

    private void openUrl() {
        String url = this.getPageCache().get("url");
        if (StringUtils.isNotEmpty(url)) {
            this.getView().openUrl(url);
        }
        // Marking as read runs even when no url was cached.
        setMsgReadState();
    }

    /**
     * 把消息设为已读
     */
    private void setMsgReadState() {
        String msgId = this.getPageCache().get(MSG_ID);
        Long userId = RequestContext.get().getCurrUserId();
        // Without a cached msgId no service call is made and closeForm is not run.
        if (msgId != null) {
            IMessageCenterService mcs = ServiceFactory.getService(IMessageCenterService.class);
            // The id string from the page cache must be numeric, otherwise Long.valueOf throws.
            mcs.setMsgReadState(Long.valueOf(msgId), Collections.singletonList(userId));
            closeForm(msgId, userId);
        }
    }

    /**
     * 把消息不再弹窗
     */
    private void setMsgPopup() {
        String msgId = this.getPageCache().get(MSG_ID);
        Long userId = RequestContext.get().getCurrUserId();
        if (msgId != null) {
            IMessageCenterService mcs = ServiceFactory.getService(IMessageCenterService.class);
            // false turns off popups of this message for the current user only.
            mcs.setMessagePopup(Long.valueOf(msgId), Collections.singletonList(userId), false);
            closeForm(msgId, userId);
        }
    }

    private void closeForm(String msgId, Long userId) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String sessionId = RequestContext.get().getGlobalSessionId();
        Map<String, Object> config = new HashMap<>(16);
        config.put("pageId", formShowParameter.getPageId());
        // The closeWindow action carries this page's id, so the push to the current global session
        // targets this popup page.
        String msg = MsgSessionUtil.buildWebSocketAction("closeWindow", config);
        PushMessage pushMessage = new PushMessage(PushMessageRange.Session, sessionId, msg);
        PushMessagePublisher.sendPushMessage(pushMessage);
        // Drops this session's cache data for the message, then the three per-user send record
        // keys; e.g. user 7 clears SendRecord_CENTER_MSG_7, SendRecord_CENTER_7 and
        // SendRecord_CENTER_NEW7.
        MsgCacheUtil.remove(msgId, sessionId);
        MsgCacheUtil.remove(getMsgRecordKey(userId));
        MsgCacheUtil.remove(getSendRecordKey(userId));
        MsgCacheUtil.remove("SendRecord_CENTER_NEW" + userId);
    }

    private String getMsgRecordKey(Long userId) {
        return "SendRecord_CENTER_MSG_" + userId;
    }

    private String getSendRecordKey(Long userId) {
        return "SendRecord_CENTER_" + userId;
    }

}
