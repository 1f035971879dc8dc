/*
 * Stand-in for the Xposed framework's XResources (de.robv.android.xposed:api is not served): the
 * resources of a hooked package. Replacements are recorded by package, type and name, and the
 * getters the hooks rely on answer them in place of the package's own values.
 */
package android.content.res;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.HashMap;
import java.util.Map;

public class XResources extends Resources {
    private final Map<String, Object> replacements = new HashMap<>();

    public XResources(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }

    /** A dimension in the given TypedValue unit. */
    public static class DimensionReplacement {
        private final float value;
        private final int unit;

        public DimensionReplacement(float value, int unit) {
            this.value = value;
            this.unit = unit;
        }

        public float getDimension(DisplayMetrics metrics) {
            return TypedValue.applyDimension(unit, value, metrics);
        }
    }

    public void setReplacement(String pkg, String type, String name, Object replacement) {
        // Only the name key is stored, and nothing checks that the resource exists. The
        // framework's setReplacement looks up the id and throws NotFoundException for an unknown
        // resource, and it rejects the "android" package.
        replacements.put(pkg + ":" + type + "/" + name, replacement);
    }

    /** The recorded replacement of a resource id, or null. */
    public Object getReplacement(int id) {
        try {
            return replacements.get(getResourceName(id));
        } catch (NotFoundException e) {
            return null;
        }
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        Object r = getReplacement(id);
        return r instanceof Integer ? (Integer) r : super.getInteger(id);
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        Object r = getReplacement(id);
        return r instanceof DimensionReplacement ? ((DimensionReplacement) r).getDimension(getDisplayMetrics()) : super.getDimension(id);
    }

    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        Object r = getReplacement(id);
        return r instanceof DimensionReplacement ? Math.round(((DimensionReplacement) r).getDimension(getDisplayMetrics())) : super.getDimensionPixelSize(id);
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        Object r = getReplacement(id);
        return r instanceof CharSequence ? (CharSequence) r : super.getText(id);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        Object r = getReplacement(id);
        return r instanceof CharSequence ? r.toString() : super.getString(id);
    }
}
