// Stand-in for the host platform: the signed-in user, language and session of the current call.
package kd.bos.context;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final Map<String, RequestContext> SESSIONS = new ConcurrentHashMap<>();
    /**
     * The last login is the current context on every thread, unlike the platform, which keeps the
     * current context per thread.
     */
    private static volatile RequestContext current;

    private final long currUserId;
    private final Lang lang;
    private final String globalSessionId = UUID.randomUUID().toString();

    private RequestContext(long currUserId, Lang lang) {
        this.currUserId = currUserId;
        this.lang = lang;
    }

    public static RequestContext get() {
        return current;
    }

    public static RequestContext login(long userId, Lang lang) {
        RequestContext context = new RequestContext(userId, lang);
        SESSIONS.put(context.globalSessionId, context);
        current = context;
        return context;
    }

    /** The signed-in sessions. */
    public static Collection<RequestContext> getSessions() {
        return SESSIONS.values();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public Lang getLang() {
        return lang;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
