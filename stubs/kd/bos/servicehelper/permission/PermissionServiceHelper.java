// Stand-in for the host platform: administrator checks read from the bos_user records.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceHelper {

    private static String adminType(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user == null ? null : user.getString("admintype");
    }

    public static boolean isAdminUser(long userId) {
        return StringUtils.isNotBlank(adminType(userId));
    }

    public static boolean isAdminUser(long userId, String adminType) {
        return adminType.equals(adminType(userId));
    }

    public static UserScopeResult getAdminChargeUser(long userId) {
        if (isAdminUser(userId, "10")) {
            return new UserScopeResult(true, Collections.emptyList());
        }
        Object org = BusinessDataServiceHelper.loadSingle(userId, "bos_user").get("org");
        List<Long> userIds = new ArrayList<>();
        BusinessDataServiceHelper.loadFromCache("bos_user", new QFilter[]{new QFilter("org", "=", org)})
                .keySet().forEach(id -> userIds.add((Long) id));
        return new UserScopeResult(false, userIds);
    }
}
