// Stand-in for the host platform: what the client cache keeps of a notification.
package kd.bos.notification;

public class NotificationFormInfo {

    private NotificationBody notification;

    public NotificationBody getNotification() {
        return notification;
    }

    public void setNotification(NotificationBody notification) {
        this.notification = notification;
    }
}
