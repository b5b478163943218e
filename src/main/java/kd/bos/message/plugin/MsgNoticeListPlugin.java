/*
 * Drives the message notice list. It limits which records a non-admin sees, opens already-sent
 * records read-only and stops non-admins from opening the list. After a successful send or
 * rollback operation it performs the actual send or recall for each selected row. Sending goes
 * through MessageUtils and stores the returned message id, the status and the time on the record.
 * Recalling deletes that stored message id in the message center, marks the record recalled and
 * closes popups for the user ids cached under the message. Each row is handled in its own try
 * block, so one failing row shows its error and the remaining rows still run.
 */
package kd.bos.message.plugin;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.enums.SendStatus;
import kd.bos.message.util.MessageUtils;
import kd.bos.message.util.MsgCacheUtil;
import kd.bos.message.util.MsgLocalCacheUtils;
import kd.bos.notification.NotificationClientCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.notification.NotificationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * 消息通知列表表单插件
 */
public class MsgNoticeListPlugin extends AbstractListPlugin {

    /**
     * Entity number of the notice records loaded and saved by this plugin.
     */
    public static final String MSG_NOTICE = "msg_notice";
    /**
     * Field holding the SendStatus code that decides read-only opening and whether a recall is
     * allowed.
     */
    public static final String SENDSTATUS = "sendstatus";
    public static final String BAS_MESSAGE_FORMPLUGIN = "bas-message-formplugin";

    private static Log logger = LogFactory.getLog(MsgNoticeListPlugin.class);

    private static final String KEY_MAINBAR = "tbmain";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the toolbar click listener is added; the send and recall work itself happens in
        // afterDoOperation.
        this.addItemClickListeners(KEY_MAINBAR);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();

        long userId = RequestContext.get().getCurrUserId();
        // Admin groups the current user can operate; their ids arrive as strings and are converted
        // to Long for the member lookup.
        Set<String> adminGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(userId, true, "1");
        Set<Long> adminGroupIds = adminGroupIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
        Map<Long, Set<Long>> admGrpUserIdSetMap = AdminGroupHelper.getAdmGrpUserIdSetMap(adminGroupIds, false);
        // Members of all those groups are merged into one set, so a user in several groups appears
        // once.
        Set<Long> userIds = admGrpUserIdSetMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        // Users who pass the admin check with "10" see every record; everyone else only sees
        // records created by members of their operable admin groups.
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        if (!isAdmin) {
        	// 按照管理员组过滤消息
            QFilter userFilter = new QFilter("creator", "in", userIds);
            qFilters.add(userFilter);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter param = e.getParameter();
        // 复制不需要改为查看态
        Object iscopy = param.getCustomParam("iscopy");
        // With no primary key nothing is loaded and the bill status is left unchanged.
        Long id = (Long) param.getPkId();
        if (id != null) {
            DynamicObject data = BusinessDataServiceHelper.loadSingle(id, MSG_NOTICE);
            Integer sendstatus = data.getInt(SENDSTATUS);
            // Example: a sent record opened normally switches to VIEW, while the same record
            // opened with an iscopy parameter keeps its status.
            if (iscopy == null && (SendStatus.SENT.getCode().equals(sendstatus))) {
                // 非复制，已发状态过来不能改
                param.setBillStatus(BillOperationStatus.VIEW);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String opKey = evt.getOperateKey();
        OperationResult opResult = evt.getOperationResult();
        // A failed operation stops here; a null result is treated like success and processing
        // continues.
        if (opResult != null && !opResult.isSuccess()) {
            return;
        }
        switch (opKey) {
            case "send":
                // Send and rollback act on the rows currently selected in the list, not on data
                // carried by the operation event.
                sendMsg();
                break;
            case "rollback":
                deleteMsg();
                break;
            default:;
        }
    }

    //发送消息
    private void sendMsg() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        for (ListSelectedRow row : rows) {
            // Each selected row is reloaded from the database by primary key before it is sent.
            long id = (long) row.getPrimaryKeyValue();
            DynamicObject data = BusinessDataServiceHelper.loadSingle(id, MSG_NOTICE);
            doSendMessage(data);
        }
    }

    private void doSendMessage(DynamicObject data) {
        try {
            // The id returned by the message center is stored in messageid, which recall later
            // reads.
            long msgId = MessageUtils.sendMessage(data);
            data.set("messageid", msgId);
            data.set(SENDSTATUS, SendStatus.SENT.getCode());
            data.set("sendtime", new Date());
            SaveServiceHelper.update(data);
            ((IListView) this.getView()).refresh();
            this.getView().showSuccessNotification(ResManager.loadKDString("发送成功。", "MsgNoticeListPlugin_1", BAS_MESSAGE_FORMPLUGIN));
        } catch (Exception e) {
            // On an error only the exception text is shown; the record keeps its previous status
            // and is not saved.
            this.getView().showTipNotification(e.getMessage());
        }
    }

    //撤回消息
    private void deleteMsg() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        for (ListSelectedRow row : rows) {
            long id = (long) row.getPrimaryKeyValue();
            DynamicObject data = BusinessDataServiceHelper.loadSingle(id, MSG_NOTICE);
            doDeleteMessage(data);
        }
    }

    private void doDeleteMessage(DynamicObject data) {
        try {
            Integer sendstatus = data.getInt(SENDSTATUS);
            // Recalled and unsent records are refused with a tip, so only records in other
            // statuses reach the message center.
            if (SendStatus.RECALL.getCode().equals(sendstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("消息已撤回，请勿重复操作。", "MsgNoticeListPlugin_2", BAS_MESSAGE_FORMPLUGIN));
                return;
            }
            if (SendStatus.UNSENT.getCode().equals(sendstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("消息未发送。", "MsgNoticeListPlugin_5", BAS_MESSAGE_FORMPLUGIN));
                return;
            }
            long msgId = data.getLong("messageid");
            IMessageCenterService mcs = ServiceFactory.getService(IMessageCenterService.class);
            // The service reply is not inspected; the record is marked recalled once the call
            // returns without throwing.
            mcs.deleteMessage(Collections.singletonList(msgId));
            data.set(SENDSTATUS, SendStatus.RECALL.getCode());
            SaveServiceHelper.update(data);
            // Popups are closed after the status is saved, and then the list refreshes and the
            // local cache entry for the message id is removed.
            closeForm(msgId + "");
            ((IListView) this.getView()).refresh();
            MsgLocalCacheUtils.remove(msgId + "");
            this.getView().showSuccessNotification(ResManager.loadKDString("撤回成功。", "MsgNoticeListPlugin_3", BAS_MESSAGE_FORMPLUGIN));
        } catch (Exception e) {
            logger.info("MsgNoticeListPlugin--doDeleteMessage--error", e);
            this.getView().showTipNotification(e.getMessage());
        }
    }

    private void closeForm(String msgId) {
        // The cached value is a JSON list of user id strings; with no entry nothing is sent.
        String cacheValue = MsgCacheUtil.getString(msgId);
        if (cacheValue == null) {
            return;
        }
        List<String> list = SerializationUtils.fromJsonString(cacheValue, List.class);
        logger.info("MsgNoticeListPlugin--closeForm getUserIds:" + cacheValue);
        for (String userId : list) {
            // 通过通知的方式关闭弹窗表单
            NotificationServiceHelper.sendIgnoreNotification(userId, msgId);
            // Each listed user gets an ignore notification and loses the client cache entry, and
            // after the loop the message's cache entry is removed.
            NotificationClientCache.removeNotification(userId, msgId);
        }
        MsgCacheUtil.remove(msgId);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String isAdminParam = (String) e.getFormShowParameter().getCustomParam("isAdmin");
        // A caller passing isAdmin "true" as a custom parameter skips the admin check; any other
        // value, or none, falls through to it.
        if (Boolean.parseBoolean(isAdminParam)) {
            // 手动构造的参数直接返回
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
        // For a non-admin, opening the form is cancelled and the localized message is shown.
        if (!isAdmin) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("只有管理员才能使用此功能。", "MsgNoticeListPlugin_4", BAS_MESSAGE_FORMPLUGIN));
        }
    }
}
