package com.nortetia.flyme.hook.systemui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds fields of an obfuscated class by their type.
 */
public class FieldScanner {

    /** Names of the static fields of clazz declared with exactly the given type. */
    public static Iterable<String> findIntArrayFields(Class<?> clazz, Class<?> type) {
        List<String> names = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                names.add(field.getName());
            }
        }
        return names;
    }
}
