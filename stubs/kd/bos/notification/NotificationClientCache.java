// Stand-in for the host platform: the notifications cached per user until they are dismissed.
package kd.bos.notification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationClientCache {

    private static final Map<String, Map<String, NotificationFormInfo>> CACHE = new ConcurrentHashMap<>();

    public static void putNotificationFormInfo(String userId, String notificationId, NotificationFormInfo info) {
        CACHE.computeIfAbsent(userId, k -> new ConcurrentHashMap<>()).put(notificationId, info);
    }

    public static void removeNotification(String userId, String notificationId) {
        CACHE.getOrDefault(userId, new ConcurrentHashMap<>()).remove(notificationId);
    }

    public static NotificationFormInfo getNotificationFormInfo(String userId, String notificationId) {
        return CACHE.getOrDefault(userId, new ConcurrentHashMap<>()).get(notificationId);
    }
}
