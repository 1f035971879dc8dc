package com.nortetia.flyme.common.utils;

import android.util.ArrayMap;

@SuppressWarnings("ConstantConditions")
public class FlymeFeatureUtils {
    private static Class<?> featureClass;
    private static final ArrayMap<String, Boolean> featureCache = new ArrayMap<>();

    static {
        try {
            featureClass = Class.forName("flyme.config.FlymeFeature");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a public static boolean field of the same name. The result is cached, and a missing
     * field or feature class is cached as false, so each flag is resolved only once.
     */
    public static boolean isFeatureEnabled(String flag) {
        synchronized (featureCache) {
            boolean result;
            if (featureCache.containsKey(flag)) {
                result = featureCache.get(flag);
            } else {
                try {
                    result = featureClass != null && featureClass.getField(flag).getBoolean(null);
                    featureCache.put(flag, result);
                    return result;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                result = false;
                featureCache.put(flag, result);
            }

            return result;
        }
    }
}
