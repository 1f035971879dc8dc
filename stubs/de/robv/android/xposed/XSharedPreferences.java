/*
 * Stand-in for the Xposed framework's XSharedPreferences (de.robv.android.xposed:api is not
 * served): read-only preferences read for real from a SharedPreferences XML file (the
 * world-readable file the app writes); reload() reads it again.
 */
package de.robv.android.xposed;

import android.content.SharedPreferences;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class XSharedPreferences implements SharedPreferences {
    private final File file;
    private Map<String, Object> map = new HashMap<>();

    public XSharedPreferences(File prefFile) {
        file = prefFile;
        reload();
    }

    public File getFile() {
        return file;
    }

    /**
     * Here the file is read at once, on the calling thread, every time. The framework's reload
     * re-reads only a changed file, and does so on a background thread that the getters wait for.
     */
    public synchronized void reload() {
        Map<String, Object> values = new HashMap<>();
        if (file.canRead()) {
            try (InputStream in = new FileInputStream(file)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                Set<String> set = null;
                String setName = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.END_TAG && "set".equals(parser.getName())) {
                        values.put(setName, set);
                        set = null;
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String tag = parser.getName();
                    String name = parser.getAttributeValue(null, "name");
                    String value = parser.getAttributeValue(null, "value");
                    if ("string".equals(tag)) {
                        String text = parser.nextText();
                        if (set != null) {
                            set.add(text);
                        } else {
                            values.put(name, text);
                        }
                    } else if ("boolean".equals(tag)) {
                        values.put(name, Boolean.parseBoolean(value));
                    } else if ("int".equals(tag)) {
                        values.put(name, Integer.parseInt(value));
                    } else if ("long".equals(tag)) {
                        values.put(name, Long.parseLong(value));
                    } else if ("float".equals(tag)) {
                        values.put(name, Float.parseFloat(value));
                    } else if ("set".equals(tag)) {
                        set = new HashSet<>();
                        setName = name;
                    }
                }
            } catch (Exception e) {
                XposedBridge.log("XSharedPreferences: cannot read " + file + ": " + e);
            }
        }
        map = values;
    }

    @Override
    public synchronized Map<String, ?> getAll() {
        return new HashMap<>(map);
    }

    @Override
    public synchronized String getString(String key, String defValue) {
        Object v = map.get(key);
        return v != null ? (String) v : defValue;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized Set<String> getStringSet(String key, Set<String> defValues) {
        Object v = map.get(key);
        return v != null ? (Set<String>) v : defValues;
    }

    @Override
    public synchronized int getInt(String key, int defValue) {
        Object v = map.get(key);
        return v != null ? (Integer) v : defValue;
    }

    @Override
    public synchronized long getLong(String key, long defValue) {
        Object v = map.get(key);
        return v != null ? (Long) v : defValue;
    }

    @Override
    public synchronized float getFloat(String key, float defValue) {
        Object v = map.get(key);
        return v != null ? (Float) v : defValue;
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defValue) {
        Object v = map.get(key);
        return v != null ? (Boolean) v : defValue;
    }

    @Override
    public synchronized boolean contains(String key) {
        return map.containsKey(key);
    }

    @Override
    public Editor edit() {
        throw new UnsupportedOperationException("read-only implementation");
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("listeners are not supported in this implementation");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("listeners are not supported in this implementation");
    }
}
