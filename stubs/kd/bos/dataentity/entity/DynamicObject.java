// Stand-in for the host platform: a record of an entity, its fields kept by name.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        return fields.get(name);
    }

    public void set(String name, Object value) {
        fields.put(name, value);
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = fields.get(name);
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public long getLong(String name) {
        Object value = fields.get(name);
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public ILocaleString getLocaleString(String name) {
        return (ILocaleString) fields.get(name);
    }

    /**
     * This stub reads the field named id, whereas the platform reads the primary-key property that
     * the entity's type declares.
     */
    public Object getPkValue() {
        return fields.get("id");
    }

    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        copy.fields.putAll(fields);
        return copy;
    }
}
