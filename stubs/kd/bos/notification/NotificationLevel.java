// Stand-in for the host platform: where a notification is shown.
package kd.bos.notification;

public enum NotificationLevel {
    center(1);

    private final int level;

    NotificationLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
