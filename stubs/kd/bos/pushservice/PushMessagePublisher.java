// Stand-in for the host platform: the push service; it keeps what was pushed for the host to read.
package kd.bos.pushservice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.message.PushMessage;

public class PushMessagePublisher {

    private static final List<PushMessage> SENT = new CopyOnWriteArrayList<>();

    public static void sendPushMessage(PushMessage message) {
        SENT.add(message);
    }

    public static List<PushMessage> getSent() {
        return SENT;
    }
}
