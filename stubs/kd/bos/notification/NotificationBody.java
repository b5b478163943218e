// Stand-in for the host platform: a notification shown on the client, with its buttons.
package kd.bos.notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationBody {

    private String appId;
    private String title;
    private String notificationId;
    private String iconType;
    private String clickClassName;
    private String content;
    private String imageurl;
    private int level;
    private final List<ButtonInfo> buttons = new ArrayList<>();

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImageurl(String imageurl) {
        this.imageurl = imageurl;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void addButtonInfo(ButtonInfo button) {
        buttons.add(button);
    }

    public static class ButtonInfo {

        private String key;
        private String text;
        private String style;

        public void setKey(String key) {
            this.key = key;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setStyle(String style) {
            this.style = style;
        }
    }
}
