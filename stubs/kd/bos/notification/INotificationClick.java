// Stand-in for the host platform: the class a notification names to handle clicks on its buttons.
package kd.bos.notification;

public interface INotificationClick {

    void buttonClick(String userId, String notificationId, String buttonKey);
}
