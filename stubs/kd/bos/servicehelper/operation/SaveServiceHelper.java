// Stand-in for the host platform: saves records; one with no id or id 0 gets a new id.
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    private static final AtomicLong IDS = new AtomicLong(100000);

    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Object id = record.getPkValue();
            if (id == null || "0".equals(id.toString())) {
                record.set("id", IDS.incrementAndGet());
            }
            BusinessDataServiceHelper.store(record);
        }
    }

    public static void update(DynamicObject record) {
        save(new DynamicObject[]{record});
    }
}
