/*
 * STAND-IN, not the platform's permission service, which lies outside this library. It knows as
 * admins the user ids listed, separated by commas, in the system property permission.adminUserIds,
 * and no one else. It is on the test classpath only, registered in META-INF/services.
 */
package kd.bos.permission.stub;

import java.util.Arrays;

import kd.bos.permission.api.PermissionService;

public class SettingPermissionService implements PermissionService {
    @Override
    public boolean isAdminUser(long userId) {
        return Arrays.stream(System.getProperty("permission.adminUserIds", "").split(","))
                .map(String::trim).anyMatch(String.valueOf(userId)::equals);
    }
}
