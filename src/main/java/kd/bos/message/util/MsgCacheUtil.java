/*
 * In-process cache in two concurrent maps: string values by key, and per-key hashes of field to
 * string. getAll returns a copy, or an empty map for an unknown key, so changing the result leaves
 * the cache as it is. remove(key) drops the key from both maps, while remove(key, field) drops one
 * field and ignores unknown keys.
 */
package kd.bos.message.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 消息模块缓存：字符串值，以及按消息保存的会话ID到推送文本的哈希
 */
public class MsgCacheUtil {

    private static final Map<String, String> STRINGS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> HASHES = new ConcurrentHashMap<>();

    public static void put(String key, String value) {
        STRINGS.put(key, value);
    }

    public static String getString(String key) {
        return STRINGS.get(key);
    }

    public static Map<String, String> getAll(String key) {
        return new HashMap<>(HASHES.getOrDefault(key, new HashMap<>()));
    }

    public static void remove(String key) {
        STRINGS.remove(key);
        HASHES.remove(key);
    }

    public static void remove(String key, String field) {
        Map<String, String> hash = HASHES.get(key);
        if (hash != null) {
            hash.remove(field);
        }
    }
}
