/*
 * On any button of a shown notification, removes that notification from the user's client cache,
 * whatever the key.
 */
package kd.bos.message.op;

import kd.bos.notification.INotificationClick;
import kd.bos.notification.NotificationClientCache;

/**
 * 预览通知的按钮点击：关闭该用户的这条通知
 */
public class MsgNoticeClick implements INotificationClick {

    @Override
    public void buttonClick(String userId, String notificationId, String buttonKey) {
        NotificationClientCache.removeNotification(userId, notificationId);
    }
}
