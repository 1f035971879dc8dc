/*
 * Shows a chosen icon file beside the preference title and opens a picker when tapped. The
 * constructor reads the XML attributes. It resolves the picker activity, either an explicit
 * iconActivity class or one mapped from iconType, and the icon directory from iconPath. A click
 * launches that activity with the settings as extras, or, when no directory resolved, a system
 * content picker whose caller is remembered in the static pendingPreference. Stored values are
 * file names inside the icon directory, and onSetInitialValue, callChangeListener and refresh turn
 * them into a drawable through loadIcon, falling back to the default icon when no file exists.
 */
package com.nortetia.flyme.tools.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.FontSelectActivity;
import com.nortetia.flyme.tools.base.ImageSelectActivity;
import com.nortetia.flyme.tools.base.PreferenceBaseFragment;
import com.nortetia.flyme.tools.base.ZipSelectActivity;

import java.io.File;

public class IconPreference extends Preference implements PreferenceBaseFragment.Refreshable {

    /**
     * Extra names under which onClick passes this preference's settings to the picker activity.
     */
    public static String KEY_EXTRA = "key";
    public static String TITLE_EXTRA = "title";
    public static String TYPE_EXTRA = "type";
    public static String PATH_EXTRA = "path";
    public static String URL_EXTRA = "url";
    public static String DEFAULT_EXTRA = "default";
    public static String COPY_EXTRA = "copy";


    /**
     * Fallback picker activity for iconType values 0, 1 and 2, used when iconActivity is unset or
     * names no loadable Activity class; any other type leaves targetActivity null, so a click with
     * a directory launches nothing.
     */
    private static final SparseArray<Class<?>> activityByType = new SparseArray<>();
    static {
        activityByType.put(0, ImageSelectActivity.class);
        activityByType.put(1, ZipSelectActivity.class);
        activityByType.put(2, FontSelectActivity.class);
    }

    /**
     * Request code for the system picker started in onClick; it comes from the Class object's
     * identity hash, so it can differ between process runs and must be read from this field.
     */
    public static int REQUEST_PICK_ICON = IconPreference.class.hashCode();

    private final int layoutRes = R.layout.widget_image;

    private String iconPath;
    private String iconUrl;
    private boolean defaultEnabled;
    private String iconFormat;
    private boolean copyable;
    private int iconType = 0;
    private int tintColor = Color.BLACK;
    private File iconDir;
    private boolean autoLoad = true;
    private String currentValue;
    private ImageView iconView;
    private Class<?> targetActivity = null;

    /**
     * Preference that last started the system content picker, kept statically so the receiver of
     * the activity result can reach it through getPendingPreference; nothing here clears it.
     */
    private static IconPreference pendingPreference;

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.IconPreference);

        iconPath = ta.getString(R.styleable.IconPreference_iconPath);
        copyable = ta.getBoolean(R.styleable.IconPreference_iconCopy, false);
        defaultEnabled = ta.getBoolean(R.styleable.IconPreference_iconDefaultEnabled, false);
        iconFormat = ta.getString(R.styleable.IconPreference_iconFormat);
        // Without an iconFormat attribute the format is png, used both as the MIME subtype in
        // onClick and as the file extension in refresh.
        iconFormat = iconFormat == null ? "png" : iconFormat;
        iconType = ta.getInt(R.styleable.IconPreference_iconType, 0);
        iconUrl = ta.getString(R.styleable.IconPreference_iconUrl);
        tintColor = ta.getColor(R.styleable.IconPreference_iconFilterColor, tintColor);
        autoLoad = ta.getBoolean(R.styleable.IconPreference_iconAutoLoad, true);

        String activityName = ta.getString(R.styleable.IconPreference_iconActivity);
        if (StringUtils.isNotEmpty(activityName)) {
            try {
                // A name starting with a dot is taken as relative to the app package, so
                // ".IconPicker" becomes the package name followed by ".IconPicker".
                if (activityName.startsWith(".")) {
                    activityName = context.getPackageName() + activityName;
                }
                Class<?> clazz = Class.forName(activityName);
                // A class that is not an Activity is ignored, leaving the iconType fallback below
                // to choose the target.
                if (Activity.class.isAssignableFrom(clazz)) {
                    targetActivity = clazz;
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (targetActivity == null && activityByType.get(iconType) != null) {
            targetActivity = activityByType.get(iconType);
        }

        ta.recycle();

        setWidgetLayoutResource(layoutRes);
        // iconDir stays null when iconPath is empty or the directory lookup throws; a null iconDir
        // switches onClick to the system content picker and makes callChangeListener show the
        // default icon.
        if (StringUtils.isNotEmpty(iconPath)) {
            try {
                iconDir = FileUtils.getExternalAppDir(iconPath, false);
            } catch (Throwable throwable) {
                throwable.fillInStackTrace();
            }
        }
    }

    public static IconPreference getPendingPreference() {
        return pendingPreference;
    }

    /**
     * Decodes the file into a BitmapDrawable and applies a black MULTIPLY filter when tintColor is
     * non-zero; a null or missing file shows the default icon instead.
     */
    private void loadIcon(File file) {
        if (file == null || !file.exists()) {
            setDefaultIcon();
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            Drawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
            if (tintColor != 0) {
                drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            }
            setIcon(drawable);
        }
    }

    protected void setDefaultIcon() {
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_default_icon, null);
        if (drawable != null) {
            drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            setIcon(drawable);
        }
    }

    /**
     * Updates the icon before the listener sees the value: the value is a file name inside
     * iconDir, and a null value or null directory shows the default icon. The listener's return
     * value is passed through unchanged.
     */
    @Override
    protected boolean callChangeListener(Object newValue) {
        if (newValue == null || iconDir == null) {
            setDefaultIcon();
        } else {
            loadIcon(new File(iconDir, newValue.toString()));
        }
        return super.callChangeListener(newValue);
    }

    /**
     * Level 0 when enabled and 10000 when disabled, reapplied on every change, so the drawable in
     * icon1 can render the enabled state by level.
     */
    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        if (iconView != null) {
            iconView.setImageLevel(isEnabled() ? 0 : 10000);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        iconView = (ImageView) view.findViewById(android.R.id.icon1);
        iconView.setImageLevel(isEnabled() ? 0 : 10000);
    }

    @Override
    protected void onClick() {
        // A preference that carries its own intent is left to the framework's intent launch, so
        // none of the picker logic below runs.
        if (getIntent() != null) {
            return;
        }

        if (iconDir == null) {
            Intent intent = new Intent();
            intent.setType("image/" + iconFormat);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            if (getContext() instanceof Activity) {
                // Stored before the launch so the result handler can tell which preference asked;
                // a context that is not an Activity starts nothing.
                pendingPreference = this;
                ((Activity) getContext()).startActivityForResult(intent, REQUEST_PICK_ICON);
            }
        } else {
            Intent intent = new Intent();
            if (targetActivity != null) {
                intent.setClass(getContext(), targetActivity);
                intent.putExtra(KEY_EXTRA, getKey());
                intent.putExtra(PATH_EXTRA, iconPath);
                intent.putExtra(TITLE_EXTRA, getTitle());
                intent.putExtra(TYPE_EXTRA, iconFormat);
                intent.putExtra(DEFAULT_EXTRA, defaultEnabled);
                intent.putExtra(URL_EXTRA, iconUrl);
                intent.putExtra(COPY_EXTRA, copyable);
                getContext().startActivity(intent);
            }
        }
    }

    /**
     * Moves the standard icon view into the widget frame at position 0, sized 42dp square and laid
     * out horizontally, so it sits in one row with the widget layout's content.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {

        View view = super.onCreateView(parent);
        ImageView imageFrame = (ImageView) view.findViewById(android.R.id.icon);
        iconView = (ImageView) view.findViewById(android.R.id.icon1);
        iconView.setImageLevel(isEnabled() ? 0 : 10000);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageFrame.getLayoutParams();
        params.width = DensityUtils.dp(getContext(), 42.0F);
        params.height = DensityUtils.dp(getContext(), 42.0F);
        imageFrame.setLayoutParams(params);
        imageFrame.setScaleType(ImageView.ScaleType.FIT_CENTER);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(android.R.id.widget_frame);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        ((ViewGroup) imageFrame.getParent()).removeView(imageFrame);
        linearLayout.addView(imageFrame, 0);

        return view;
    }

    /**
     * currentValue comes from defaultValue whatever restoreValue is, and it must be a String; with
     * autoLoad on, a non-empty default is looked up as a file in iconDir and an empty one shows
     * the default icon.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);

        currentValue = (String) defaultValue;

        if (autoLoad) {
            if (StringUtils.isNotEmpty(currentValue)) {
                loadIcon(new File(iconDir, defaultValue.toString()));
            } else {
                setDefaultIcon();
            }
        }
    }

    /**
     * Re-reads the stored value. When it differs from currentValue the listener runs first, then
     * the icon is reloaded from the value plus the format extension, so "clock" with png loads
     * iconDir/clock.png. An unchanged empty value shows the default icon.
     */
    @Override
    public void refresh() {
        if (autoLoad) {
            String newValue = getSharedPreferences().getString(getKey(), null);
            if (!StringUtils.safeEquals(newValue, currentValue)) {
                currentValue = newValue;
                callChangeListener(newValue);
                if (iconDir != null && StringUtils.isNotEmpty(currentValue)) {
                    loadIcon(new File(iconDir, currentValue + "." + iconFormat));
                } else {
                    setDefaultIcon();
                }
            } else {
                if (StringUtils.isEmpty(newValue)) {
                    setDefaultIcon();
                }
            }
        }
    }
}
