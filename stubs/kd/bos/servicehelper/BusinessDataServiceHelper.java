// Stand-in for the host platform: the records of every entity, kept in memory by id.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();

    private static Map<String, DynamicObject> table(String entity) {
        return STORE.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject record = table(entity).get(String.valueOf(pk));
        return record == null ? null : record.copy();
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, filters).values().stream().findFirst().orElse(null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject record : table(entity).values()) {
            if (Arrays.stream(filters).allMatch(f -> f.test(record))) {
                result.put(record.getPkValue(), record.copy());
            }
        }
        return result;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    public static void store(DynamicObject record) {
        table(record.getEntityName()).put(String.valueOf(record.getPkValue()), record.copy());
    }

    public static int remove(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> found = loadFromCache(entity, filters);
        found.keySet().forEach(pk -> table(entity).remove(String.valueOf(pk)));
        return found.size();
    }
}
