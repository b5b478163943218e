// Stand-in for the host platform: a notification's icon.
package kd.bos.notification;

public enum IconType {
    Info
}
