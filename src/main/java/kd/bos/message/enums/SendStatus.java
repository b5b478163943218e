/*
 * Three send states, each with a fixed integer code: 0, 1 or 2.
 */
package kd.bos.message.enums;

/**
 * 消息发送状态
 */
public enum SendStatus {

    UNSENT(0), SENT(1), RECALL(2);

    private final Integer code;

    SendStatus(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
