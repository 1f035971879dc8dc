package com.nortetia.flyme.common.base;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds a class of an obfuscated app by its shape rather than its name. The classes under a
 * package prefix are listed from the class loader's dex files (or, for a loader without dex files,
 * its class path folders and jars), loaded without being initialised, and the first one that
 * matches is returned.
 */
public class ClassFinder {

    public interface ClassMatcher {
        boolean matchesClass(Class<?> clazz);
    }

    public interface MethodMatcher {
        Method[] listMethods(Class<?> clazz);

        boolean matchesClass(Class<?> clazz);

        boolean matchesMethod(Method method);
    }

    public static class Result {
        public Class<?> clazz;
        public Method method;

        @Override
        public String toString() {
            return clazz.getName() + "." + method.getName();
        }
    }

    private final String packagePrefix;
    private final ClassLoader classLoader;

    public ClassFinder(String packagePrefix, ClassLoader classLoader) {
        this.packagePrefix = packagePrefix;
        this.classLoader = classLoader;
    }

    /**
     * Null when no class matches.
     */
    public Class<?> findClass(ClassMatcher matcher) {
        for (String name : listClassNames()) {
            Class<?> clazz = load(name);
            if (clazz != null && matcher.matchesClass(clazz)) {
                return clazz;
            }
        }
        return null;
    }

    /**
     * The first method that matches, on the first class that matches and has one; null when none.
     */
    public Result findMethod(MethodMatcher matcher) {
        for (String name : listClassNames()) {
            Class<?> clazz = load(name);
            try {
                if (clazz == null || !matcher.matchesClass(clazz)) {
                    continue;
                }
                for (Method method : matcher.listMethods(clazz)) {
                    if (matcher.matchesMethod(method)) {
                        Result result = new Result();
                        result.clazz = clazz;
                        result.method = method;
                        return result;
                    }
                }
            } catch (Throwable e) {
                // A class whose members refer to missing classes cannot be inspected: skip it.
            }
        }
        return null;
    }

    private Class<?> load(String name) {
        try {
            return Class.forName(name, false, classLoader);
        } catch (Throwable e) {
            return null;
        }
    }

    List<String> listClassNames() {
        List<String> names = new ArrayList<>();
        try {
            listDexClasses(names);
        } catch (Throwable e) {
            listClassPath(names);
        }
        return names;
    }

    private static Object getField(Object obj, Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }

    @SuppressWarnings("unchecked")
    private void listDexClasses(List<String> names) throws Exception {
        Class<?> baseDexClassLoader = Class.forName("dalvik.system.BaseDexClassLoader");
        if (!baseDexClassLoader.isInstance(classLoader)) {
            throw new ClassNotFoundException(classLoader + " has no dex files");
        }
        Object pathList = getField(classLoader, baseDexClassLoader, "pathList");
        Object[] elements = (Object[]) getField(pathList, pathList.getClass(), "dexElements");
        for (Object element : elements) {
            Object dexFile = getField(element, element.getClass(), "dexFile");
            if (dexFile == null) {
                continue;
            }
            Enumeration<String> entries = (Enumeration<String>) dexFile.getClass().getMethod("entries").invoke(dexFile);
            while (entries.hasMoreElements()) {
                String name = entries.nextElement();
                if (name.startsWith(packagePrefix)) {
                    names.add(name);
                }
            }
        }
    }

    private void listClassPath(List<String> names) {
        String path = packagePrefix.replace('.', '/');
        try {
            Enumeration<URL> urls = classLoader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    listFolder(new File(URLDecoder.decode(url.getPath(), "UTF-8")), packagePrefix, names);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String entryName = entry.getName();
                        if (entryName.startsWith(path) && entryName.endsWith(".class")) {
                            names.add(entryName.substring(0, entryName.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void listFolder(File folder, String packageName, List<String> names) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                listFolder(file, packageName + "." + file.getName(), names);
            } else if (file.getName().endsWith(".class")) {
                names.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }
}
