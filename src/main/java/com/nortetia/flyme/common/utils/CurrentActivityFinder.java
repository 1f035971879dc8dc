/*
 * Finds the app's currently resumed Activity through reflection on the framework's ActivityThread.
 * A static block resolves the class, its mActivities field and its currentActivityThread method
 * once. getCurrentActivity then walks the activity records for one whose paused flag is false. Any
 * reflection failure is logged and yields null.
 */
package com.nortetia.flyme.common.utils;

import android.app.Activity;
import android.util.ArrayMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

public class CurrentActivityFinder {

    private static Class activityThreadClass;
    private static Field activitiesField;
    private static Method currentActivityThreadMethod;

    static {
        // The method is resolved last, so a non-null currentActivityThreadMethod means the class
        // and the field were found as well; that single field is the only check made before use.
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
            activitiesField = activityThreadClass.getDeclaredField("mActivities");
            currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public static Activity getCurrentActivity() {

        try {
            if (currentActivityThreadMethod != null) {
                final Object activityThread = currentActivityThreadMethod.invoke(null);
                // mActivities is not public, so access must be enabled before its value can be
                // read.
                activitiesField.setAccessible(true);

                ArrayMap activities = (ArrayMap) activitiesField.get(activityThread);
                Iterator iterator = activities.values().iterator();
                while (iterator.hasNext()) {
                    Object activityRecord = iterator.next();
                    Class activityRecordClass = activityRecord.getClass();
                    Field pausedField = activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    // Returns the first unpaused record in the map's iteration order; if every
                    // record is paused, the loop ends and null is returned.
                    if (!pausedField.getBoolean(activityRecord)) {
                        Field activityField = activityRecordClass.getDeclaredField("activity");
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(activityRecord);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

}
