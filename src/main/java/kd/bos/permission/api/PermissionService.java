package kd.bos.permission.api;

/**
 * The platform's permission service; the implementation lies outside this library and is found
 * through {@link kd.bos.service.ServiceFactory}.
 */
public interface PermissionService {
    boolean isAdminUser(long userId);
}
