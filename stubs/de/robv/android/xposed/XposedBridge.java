/*
 * Stand-in for the Xposed framework's XposedBridge (de.robv.android.xposed:api is not served; the
 * framework is a host program that can't run here). Hooks are recorded against their method;
 * callHooked does the framework's part and runs a hooked method through its callbacks: before,
 * the original unless a result was set, after. Log lines are printed and kept.
 */
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class XposedBridge {
    /**
     * Hooks are only recorded here, and a direct call of a hooked method never runs them; only
     * callHooked does. The framework patches the method so that every call passes through its
     * callbacks.
     */
    private static final Map<Member, List<XC_MethodHook>> hooks = new LinkedHashMap<>();
    private static final List<String> logLines = new ArrayList<>();

    private XposedBridge() {
    }

    public static synchronized void log(String text) {
        logLines.add(text);
        System.out.println("Xposed: " + text);
    }

    public static void log(Throwable t) {
        // Only String.valueOf(t) is kept here, with no stack trace, while the framework writes the
        // full stack trace to the Android log.
        log(String.valueOf(t));
    }

    /** The lines logged so far. */
    public static synchronized List<String> getLog() {
        return new ArrayList<>(logLines);
    }

    /** The methods and constructors that have callbacks. */
    public static synchronized Set<Member> getHookedMethods() {
        return new HashSet<>(hooks.keySet());
    }

    public static synchronized XC_MethodHook.Unhook hookMethod(Member hookMethod, XC_MethodHook callback) {
        if (!(hookMethod instanceof Method) && !(hookMethod instanceof Constructor)) {
            throw new IllegalArgumentException("Only methods and constructors can be hooked: " + hookMethod);
        }
        if (Modifier.isAbstract(hookMethod.getModifiers())) {
            throw new IllegalArgumentException("Cannot hook abstract methods: " + hookMethod);
        }
        List<XC_MethodHook> callbacks = hooks.get(hookMethod);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            hooks.put(hookMethod, callbacks);
        }
        int i = 0;
        // A callback goes after every callback of equal or higher priority. Hooking the same
        // callback twice adds it twice here, while the framework's sorted set ignores a callback
        // that is already present.
        while (i < callbacks.size() && callbacks.get(i).priority >= callback.priority) {
            i++;
        }
        callbacks.add(i, callback);
        return callback.new Unhook(hookMethod);
    }

    static synchronized void unhookMethod(Member hookMethod, XC_MethodHook callback) {
        List<XC_MethodHook> callbacks = hooks.get(hookMethod);
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    public static Set<XC_MethodHook.Unhook> hookAllMethods(Class<?> hookClass, String methodName, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Method method : hookClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                unhooks.add(hookMethod(method, callback));
            }
        }
        return unhooks;
    }

    public static Set<XC_MethodHook.Unhook> hookAllConstructors(Class<?> hookClass, XC_MethodHook callback) {
        Set<XC_MethodHook.Unhook> unhooks = new HashSet<>();
        for (Constructor<?> constructor : hookClass.getDeclaredConstructors()) {
            unhooks.add(hookMethod(constructor, callback));
        }
        return unhooks;
    }

    /** Calls the original method or constructor, past its callbacks. */
    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        if (args == null) {
            args = new Object[0];
        }
        if (method instanceof Method) {
            ((Method) method).setAccessible(true);
            return ((Method) method).invoke(thisObject, args);
        }
        Constructor<?> constructor = (Constructor<?>) method;
        constructor.setAccessible(true);
        try {
            return constructor.newInstance(args);
        } catch (InstantiationException e) {
            throw new IllegalAccessException(e.toString());
        }
    }

    /**
     * The framework's part: runs a call of a hooked method through its callbacks. Before-callbacks
     * run in priority order; the original runs unless one of them set a result or throwable; the
     * after-callbacks then run in reverse order. For a constructor, thisObject is the new object
     * (the original constructor is not run again).
     */
    public static Object callHooked(Member method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> callbacks;
        synchronized (XposedBridge.class) {
            List<XC_MethodHook> list = hooks.get(method);
            callbacks = list == null ? new ArrayList<XC_MethodHook>() : new ArrayList<>(list);
        }
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args == null ? new Object[0] : args;
        int before = 0;
        for (; before < callbacks.size(); before++) {
            try {
                callbacks.get(before).beforeHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                param.setResult(null);
                param.returnEarly = false;
                continue;
            }
            if (param.returnEarly) {
                before++;
                break;
            }
        }
        if (!param.returnEarly) {
            if (method instanceof Constructor) {
                param.setResult(null);
            } else {
                try {
                    param.setResult(invokeOriginalMethod(method, thisObject, param.args));
                } catch (InvocationTargetException e) {
                    param.setThrowable(e.getCause());
                }
            }
        }
        for (int i = before - 1; i >= 0; i--) {
            Object lastResult = param.getResult();
            Throwable lastThrowable = param.getThrowable();
            try {
                callbacks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                log(t);
                if (lastThrowable == null) {
                    param.setResult(lastResult);
                } else {
                    param.setThrowable(lastThrowable);
                }
            }
        }
        return param.getResultOrThrowable();
    }
}
