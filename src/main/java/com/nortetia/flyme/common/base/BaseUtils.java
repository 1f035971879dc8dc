/*
 * Static helper that probes the running system by reflection.
 */
package com.nortetia.flyme.common.base;

/**
 * Base of the static helper classes; answers whether a class of the running system has a method.
 */
public class BaseUtils {

    /**
     * True when the named class can be loaded and declares or inherits the public method with
     * exactly these parameter types.
     */
    public static boolean hasMethod(String className, String method, Class<?>... params) {
        try {
            Class.forName(className).getMethod(method, params);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
