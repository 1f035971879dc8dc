/*
 * Searches the classes under one package prefix for one that a matcher supplied by the caller
 * accepts. The first search builds a sorted, duplicate-free name list and keeps it in classNames.
 * Later findClass and findMethod calls reuse that list, so classes added to the loader afterwards
 * are not seen. Each candidate is loaded with Class.forName without initialisation, and any
 * Throwable from loading or from the matcher skips that class rather than ending the search.
 * Because the list is sorted, the result for a given loader does not depend on dex or jar entry
 * order.
 */
package com.nortetia.flyme.common.base;

import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds a class of an obfuscated package by its shape. It lists the class names under a package
 * prefix from the dex files of the class loader (a BaseDexClassLoader's path list), or from the
 * class path folders and jars of any other loader, and tests each class without initialising it.
 */
public class ClassFinder {
    /**
     * Compared with a '.' appended, so a prefix of "a.b" takes "a.b.C" but not "a.bc.D".
     */
    private final String packagePrefix;
    private final ClassLoader classLoader;
    /**
     * Null until first needed; filled once by getClassNames and never cleared.
     */
    private List<String> classNames;

    public interface ClassMatcher {
        boolean matchesClass(Class<?> clazz);
    }

    public interface MethodMatcher {
        /**
         * The methods findMethod tests, in the order of the returned array, for a class that
         * passed matchesClass.
         */
        Method[] listMethods(Class<?> clazz);

        boolean matchesClass(Class<?> clazz);

        boolean matchesMethod(Method method);
    }

    public static class Result {
        public Class<?> clazz;
        public Method method;

        Result(Class<?> clazz, Method method) {
            this.clazz = clazz;
            this.method = method;
        }

        @Override public String toString() {
            return clazz.getName() + "." + method.getName();
        }
    }

    public ClassFinder(String packagePrefix, ClassLoader classLoader) {
        this.packagePrefix = packagePrefix;
        this.classLoader = classLoader;
    }

    /** @return the first class that matches, or null */
    public Class<?> findClass(ClassMatcher matcher) {
        for (String name : getClassNames()) {
            // load returns null for a class that fails to load, so one broken class does not end
            // the search.
            Class<?> clazz = load(name);
            try {
                if (clazz != null && matcher.matchesClass(clazz)) {
                    return clazz;
                }
            } catch (Throwable ignored) {
                // a class whose members cannot be resolved is no match
            }
        }
        return null;
    }

    /** @return the first matching method of the first class that has one, or null */
    public Result findMethod(MethodMatcher matcher) {
        for (String name : getClassNames()) {
            Class<?> clazz = load(name);
            try {
                if (clazz == null || !matcher.matchesClass(clazz)) {
                    continue;
                }
                // The first method accepted ends the whole search, even if later classes would
                // match too.
                for (Method method : matcher.listMethods(clazz)) {
                    if (matcher.matchesMethod(method)) {
                        return new Result(clazz, method);
                    }
                }
            } catch (Throwable ignored) {
                // a class whose members cannot be resolved is no match
            }
        }
        return null;
    }

    private Class<?> load(String name) {
        try {
            return Class.forName(name, false, classLoader);
        } catch (Throwable t) {
            return null;
        }
    }

    private List<String> getClassNames() {
        if (classNames == null) {
            classNames = new ArrayList<>();
            // The class path listing runs only when the dex listing fails, so a loader with a dex
            // path list is never scanned as folders or jars.
            if (!listDexClasses()) {
                listClassPath();
            }
            Collections.sort(classNames);
        }
        return classNames;
    }

    private void addName(String name) {
        // The same name can come from several dex elements or class path roots; only the first is
        // kept.
        if (name.startsWith(packagePrefix + ".") && !classNames.contains(name)) {
            classNames.add(name);
        }
    }

    /** @return false when the loader has no dex path list */
    private boolean listDexClasses() {
        try {
            // getField throws ClassCastException when the loader is no BaseDexClassLoader, which
            // makes this method return false.
            Object pathList = getField(classLoader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
            Object elements = getField(pathList, pathList.getClass(), "dexElements");
            for (int i = 0; i < Array.getLength(elements); i++) {
                Object element = Array.get(elements, i);
                // An element without a dex file contributes no names and is skipped.
                Object dexFile = getField(element, element.getClass(), "dexFile");
                if (dexFile == null) {
                    continue;
                }
                // entries() is invoked by reflection and yields every class name in that dex;
                // addName applies the prefix check.
                Enumeration<?> entries = (Enumeration<?>) dexFile.getClass().getMethod("entries").invoke(dexFile);
                while (entries.hasMoreElements()) {
                    addName((String) entries.nextElement());
                }
            }
            // True is returned even when no name matched the prefix, and then listClassPath does
            // not run.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static Object getField(Object target, Class<?> owner, String name) throws Exception {
        if (!owner.isInstance(target)) {
            throw new ClassCastException(target + " is no " + owner.getName());
        }
        Field field = owner.getDeclaredField(name);
        // setAccessible is required because these framework fields are not public.
        field.setAccessible(true);
        return field.get(target);
    }

    private void listClassPath() {
        // Example: prefix "com.x.y" becomes the resource path "com/x/y".
        String path = packagePrefix.replace('.', '/');
        try {
            Enumeration<URL> urls = classLoader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    listFolder(new File(url.toURI()), packagePrefix);
                } else if ("jar".equals(url.getProtocol())) {
                    // For a jar, every entry of the whole file is listed and addName filters by
                    // prefix; the trailing ".class" (6 characters) is cut and slashes become dots.
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String entry = e.nextElement().getName();
                        if (entry.endsWith(".class")) {
                            addName(entry.substring(0, entry.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged, and the names gathered up to that point are kept.
            Log.w("ClassFinder", "class path of " + packagePrefix, e);
        }
    }

    private void listFolder(File folder, String packageName) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // The package name grows by one segment per folder level, so a nested folder
                // yields names such as prefix.sub.Name.
                listFolder(file, packageName + "." + name);
            } else if (name.endsWith(".class")) {
                addName(packageName + "." + name.substring(0, name.length() - 6));
            }
        }
    }
}
