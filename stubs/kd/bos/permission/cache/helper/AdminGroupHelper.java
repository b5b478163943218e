// Stand-in for the host platform: the users of each admin group.
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdminGroupHelper {

    public static Map<Long, Set<Long>> getAdmGrpUserIdSetMap(Set<Long> groupIds, boolean includeSub) {
        Map<Long, Set<Long>> result = new HashMap<>();
        for (Long groupId : groupIds) {
            Set<Long> userIds = new HashSet<>();
            BusinessDataServiceHelper.loadFromCache("bos_user", new QFilter[]{new QFilter("admingroup", "=", groupId)})
                    .keySet().forEach(id -> userIds.add((Long) id));
            result.put(groupId, userIds);
        }
        return result;
    }
}
