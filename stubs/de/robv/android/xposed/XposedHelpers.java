/*
 * Stand-in for the Xposed framework's XposedHelpers (de.robv.android.xposed:api is not served):
 * the called members only, on plain reflection. A null class loader means the class path that
 * holds the framework's classes (the one that loaded this class).
 */
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class XposedHelpers {
    private static final Map<Object, Map<String, Object>> additionalFields = new WeakHashMap<>();
    /**
     * Holds its classes strongly and apart from the instance map; the framework stores extra
     * static fields as instance fields of the Class object in the same weak map.
     */
    private static final Map<Class<?>, Map<String, Object>> additionalStaticFields = new HashMap<>();

    private XposedHelpers() {
    }

    public static final class ClassNotFoundError extends Error {
        public ClassNotFoundError(Throwable cause) {
            super(cause);
        }
    }

    public static final class InvocationTargetError extends Error {
        public InvocationTargetError(Throwable cause) {
            super(cause);
        }
    }

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        if (classLoader == null) {
            classLoader = XposedHelpers.class.getClassLoader();
        }
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            int dot = className.lastIndexOf('.');
            if (dot > 0) {
                // "Outer.Inner" names the nested class Outer$Inner
                try {
                    return findClass(className.substring(0, dot) + '$' + className.substring(dot + 1), classLoader);
                } catch (ClassNotFoundError ignored) {
                }
            }
            throw new ClassNotFoundError(e);
        }
    }

    private static Class<?>[] parameterTypes(ClassLoader classLoader, Object[] types) {
        int count = types.length;
        if (count > 0 && types[count - 1] instanceof XC_MethodHook) {
            count--;
        }
        Class<?>[] classes = new Class<?>[count];
        for (int i = 0; i < count; i++) {
            Object type = types[i];
            if (type instanceof Class) {
                classes[i] = (Class<?>) type;
            } else if (type instanceof String) {
                classes[i] = findClass((String) type, classLoader);
            } else {
                throw new IllegalArgumentException("parameter type must be a Class or a class name: " + type);
            }
        }
        return classes;
    }

    private static Class<?>[] argumentTypes(Object[] args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? null : args[i].getClass();
        }
        return types;
    }

    public static Method findMethodExact(Class<?> clazz, String methodName, Object... parameterTypes) {
        Class<?>[] types = parameterTypes(clazz.getClassLoader(), parameterTypes);
        try {
            Method method = clazz.getDeclaredMethod(methodName, types);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + '#' + methodName + Arrays.toString(types) + "#exact");
        }
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        return Void.class;
    }

    private static boolean assignable(Class<?>[] declared, Class<?>[] given) {
        if (declared.length != given.length) return false;
        for (int i = 0; i < declared.length; i++) {
            if (given[i] == null) {
                if (declared[i].isPrimitive()) return false;
            } else if (!box(declared[i]).isAssignableFrom(box(given[i]))) {
                return false;
            }
        }
        return true;
    }

    /** The first method of that name, in the class or its superclasses, whose parameters take the given types. */
    public static Method findMethodBestMatch(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        // Returns the first fitting method met, in the unspecified order of getDeclaredMethods,
        // and also takes private methods of superclasses; the framework skips those and picks the
        // most specific of all fitting methods.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && assignable(method.getParameterTypes(), parameterTypes)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodError(clazz.getName() + '#' + methodName + Arrays.toString(parameterTypes) + "#bestmatch");
    }

    public static Method findMethodBestMatch(Class<?> clazz, String methodName, Object... args) {
        return findMethodBestMatch(clazz, methodName, argumentTypes(args));
    }

    private static Constructor<?> findConstructorBestMatch(Class<?> clazz, Class<?>... parameterTypes) {
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            if (assignable(constructor.getParameterTypes(), parameterTypes)) {
                constructor.setAccessible(true);
                return constructor;
            }
        }
        throw new NoSuchMethodError(clazz.getName() + Arrays.toString(parameterTypes) + "#bestmatch");
    }

    private static XC_MethodHook callbackOf(Object[] parameterTypesAndCallback) {
        if (parameterTypesAndCallback.length == 0
                || !(parameterTypesAndCallback[parameterTypesAndCallback.length - 1] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback defined");
        }
        return (XC_MethodHook) parameterTypesAndCallback[parameterTypesAndCallback.length - 1];
    }

    public static XC_MethodHook.Unhook findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        XC_MethodHook callback = callbackOf(parameterTypesAndCallback);
        Method method = findMethodExact(clazz, methodName, parameterTypesAndCallback);
        return XposedBridge.hookMethod(method, callback);
    }

    public static XC_MethodHook.Unhook findAndHookMethod(String className, ClassLoader classLoader, String methodName,
                                                         Object... parameterTypesAndCallback) {
        return findAndHookMethod(findClass(className, classLoader), methodName, parameterTypesAndCallback);
    }

    public static XC_MethodHook.Unhook findAndHookConstructor(Class<?> clazz, Object... parameterTypesAndCallback) {
        XC_MethodHook callback = callbackOf(parameterTypesAndCallback);
        Class<?>[] types = parameterTypes(clazz.getClassLoader(), parameterTypesAndCallback);
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor(types);
            return XposedBridge.hookMethod(constructor, callback);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + Arrays.toString(types) + "#exact");
        }
    }

    public static XC_MethodHook.Unhook findAndHookConstructor(String className, ClassLoader classLoader,
                                                              Object... parameterTypesAndCallback) {
        return findAndHookConstructor(findClass(className, classLoader), parameterTypesAndCallback);
    }

    /** As in the framework, a call of a hooked method runs through its callbacks. */
    private static Object invoke(Method method, Object obj, Object[] args) {
        if (XposedBridge.getHookedMethods().contains(method)) {
            try {
                return XposedBridge.callHooked(method, obj, args);
            } catch (Throwable t) {
                throw new InvocationTargetError(t);
            }
        }
        try {
            return method.invoke(obj, args);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new InvocationTargetError(e.getCause());
        }
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        return invoke(findMethodBestMatch(obj.getClass(), methodName, args), obj, args);
    }

    public static Object callStaticMethod(Class<?> clazz, String methodName, Object... args) {
        Method method = findMethodBestMatch(clazz, methodName, args);
        if (!Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodError(clazz.getName() + '#' + methodName + " is not static");
        }
        return invoke(method, null, args);
    }

    public static Object newInstance(Class<?> clazz, Object... args) {
        try {
            return findConstructorBestMatch(clazz, argumentTypes(args)).newInstance(args);
        } catch (InvocationTargetException e) {
            throw new InvocationTargetError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldError(clazz.getName() + '#' + fieldName);
    }

    private static Object get(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    private static void set(Field field, Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalAccessError(e.getMessage());
        }
    }

    public static Object getObjectField(Object obj, String fieldName) {
        return get(findField(obj.getClass(), fieldName), obj);
    }

    public static int getIntField(Object obj, String fieldName) {
        // Casting the boxed value throws ClassCastException for a byte, short or char field, which
        // the framework reads through Field.getInt with widening.
        return (Integer) getObjectField(obj, fieldName);
    }

    public static long getLongField(Object obj, String fieldName) {
        // Likewise an int or narrower field fails here, where the framework's Field.getLong widens
        // it.
        return (Long) getObjectField(obj, fieldName);
    }

    public static boolean getBooleanField(Object obj, String fieldName) {
        return (Boolean) getObjectField(obj, fieldName);
    }

    public static void setObjectField(Object obj, String fieldName, Object value) {
        set(findField(obj.getClass(), fieldName), obj, value);
    }

    public static void setIntField(Object obj, String fieldName, int value) {
        setObjectField(obj, fieldName, value);
    }

    public static void setBooleanField(Object obj, String fieldName, boolean value) {
        setObjectField(obj, fieldName, value);
    }

    public static Object getStaticObjectField(Class<?> clazz, String fieldName) {
        return get(findField(clazz, fieldName), null);
    }

    public static int getStaticIntField(Class<?> clazz, String fieldName) {
        return (Integer) getStaticObjectField(clazz, fieldName);
    }

    public static boolean getStaticBooleanField(Class<?> clazz, String fieldName) {
        return (Boolean) getStaticObjectField(clazz, fieldName);
    }

    public static void setStaticObjectField(Class<?> clazz, String fieldName, Object value) {
        set(findField(clazz, fieldName), null, value);
    }

    public static void setStaticBooleanField(Class<?> clazz, String fieldName, boolean value) {
        setStaticObjectField(clazz, fieldName, value);
    }

    public static Object setAdditionalInstanceField(Object obj, String key, Object value) {
        // A null object or key is stored here, while the framework throws NullPointerException for
        // either.
        synchronized (additionalFields) {
            Map<String, Object> fields = additionalFields.get(obj);
            if (fields == null) {
                fields = new HashMap<>();
                additionalFields.put(obj, fields);
            }
            return fields.put(key, value);
        }
    }

    public static Object getAdditionalInstanceField(Object obj, String key) {
        synchronized (additionalFields) {
            Map<String, Object> fields = additionalFields.get(obj);
            return fields == null ? null : fields.get(key);
        }
    }

    public static Object setAdditionalStaticField(Class<?> clazz, String key, Object value) {
        synchronized (additionalStaticFields) {
            Map<String, Object> fields = additionalStaticFields.get(clazz);
            if (fields == null) {
                fields = new HashMap<>();
                additionalStaticFields.put(clazz, fields);
            }
            return fields.put(key, value);
        }
    }

    public static Object getAdditionalStaticField(Class<?> clazz, String key) {
        synchronized (additionalStaticFields) {
            Map<String, Object> fields = additionalStaticFields.get(clazz);
            return fields == null ? null : fields.get(key);
        }
    }
}
