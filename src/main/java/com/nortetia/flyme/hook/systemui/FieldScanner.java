package com.nortetia.flyme.hook.systemui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helper: finds fields of a class by type.
 */
public class FieldScanner {

    /**
     * @return the names of the static fields declared in clazz whose type is type
     */
    public static Iterable<String> findStaticFields(Class<?> clazz, Class<?> type) {
        List<String> names = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                names.add(field.getName());
            }
        }
        return names;
    }
}
