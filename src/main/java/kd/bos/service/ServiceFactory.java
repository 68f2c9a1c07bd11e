package kd.bos.service;

import java.util.ServiceLoader;

import kd.bos.exception.KDException;

public class ServiceFactory {
    /**
     * The first implementation registered for the type under META-INF/services.
     */
    public static <T> T getService(Class<T> type) {
        return ServiceLoader.load(type).findFirst()
                .orElseThrow(() -> new KDException("no implementation of " + type.getName()));
    }
}
