// Stand-in for the host platform: sends notifications to users; it keeps the dismissals sent.
package kd.bos.servicehelper.notification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.notification.INotificationClick;
import kd.bos.notification.NotificationClientCache;
import kd.bos.notification.NotificationFormInfo;

public class NotificationServiceHelper {

    private static final Map<String, List<String>> IGNORED = new ConcurrentHashMap<>();

    /** Tells the user's client to dismiss the notification. */
    public static void sendIgnoreNotification(String userId, String notificationId) {
        IGNORED.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(notificationId);
    }

    public static List<String> getIgnored(String userId) {
        return IGNORED.getOrDefault(userId, new CopyOnWriteArrayList<>());
    }

    public static void click(String userId, String notificationId, String buttonKey) throws ReflectiveOperationException {
        NotificationFormInfo info = NotificationClientCache.getNotificationFormInfo(userId, notificationId);
        if (info != null) {
            INotificationClick handler = (INotificationClick) Class.forName(info.getNotification().getClickClassName())
                    .getDeclaredConstructor().newInstance();
            handler.buttonClick(userId, notificationId, buttonKey);
        }
    }
}
