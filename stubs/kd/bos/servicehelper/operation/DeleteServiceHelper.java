// Stand-in for the host platform: deletes the records that pass the filters.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return BusinessDataServiceHelper.remove(entity, filters);
    }
}
