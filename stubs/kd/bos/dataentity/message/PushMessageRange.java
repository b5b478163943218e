// Stand-in for the host platform: whom a pushed message goes to.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    Session
}
