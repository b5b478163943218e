// Stand-in for the host platform: the languages a session can have.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW
}
