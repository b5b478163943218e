// Stand-in for the host platform: the admin groups an administrator can operate.
package kd.bos.permission.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AdminGroupService {

    /** The user's admin group and every group below it, as text. */
    public static Set<String> getCanOperAdmGroupIdSet(long userId, boolean includeSub, String appType) {
        Set<String> groupIds = new LinkedHashSet<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user != null && user.get("admingroup") != null) {
            addWithChildren(user.getString("admingroup"), groupIds);
        }
        return groupIds;
    }

    private static void addWithChildren(String groupId, Set<String> groupIds) {
        groupIds.add(groupId);
        BusinessDataServiceHelper.loadFromCache("perm_admingroup", new QFilter[]{new QFilter("parent", "=", groupId)})
                .keySet().forEach(child -> addWithChildren(child.toString(), groupIds));
    }
}
