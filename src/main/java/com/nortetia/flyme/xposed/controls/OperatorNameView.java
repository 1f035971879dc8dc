/*
 * Carrier name view that can draw a user-chosen PNG icon in place of the text. On attach it loads
 * localized no-SIM, no-service and airplane-mode strings, reads settings, loads the icon and
 * registers for setting changes; detach removes the listener. setText decides whether the icon is
 * shown, and onMeasure and onDraw then size and paint either the icon or the normal text. The icon
 * is shown only when replacement and icon mode are both on, an icon is loaded and the text
 * contains none of the three status strings.
 */
package com.nortetia.flyme.xposed.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.ResourceUtils;
import com.nortetia.flyme.tools.policy.ShareManager;
import com.nortetia.flyme.xposed.helper.PrefsHelper;

import de.robv.android.xposed.XSharedPreferences;

import java.io.File;

/**
 * 状态栏运营商
 */
public class OperatorNameView extends TextView {

    private ShareManager.ShareListener settingsListener;
    /**
     * These are static, so localized values loaded by one instance replace the fallbacks for all
     * instances; they are the texts that keep the normal name showing.
     */
    private static String noSimText = "无SIM卡";
    private static String noServiceText = "无服务";
    private static String airplaneModeText = "飞行模式";
    private XSharedPreferences prefs;
    private boolean iconVisible;
    private Drawable iconDrawable;
    private boolean replaceOperatorName;
    private boolean useIconOperator;
    private boolean colorFilterEnabled;
    private String iconName;
    /**
     * Modification time of the icon file last decoded, so an unchanged file is not decoded again.
     */
    private File iconFile;
    private long iconLastModified;

    public OperatorNameView(Context context) {
        super(context);
    }

    public OperatorNameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OperatorNameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void loadIcon(boolean addColorFilter) {
        if (iconFile.exists()) {
            try {
                // The time is recorded before decoding, so a later refresh decodes again only if
                // the file's time changes.
                iconLastModified = iconFile.lastModified();
                Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                iconDrawable = new BitmapDrawable(getResources(), bitmap);
                if (addColorFilter) {
                    // Multiply tints the icon with the current text colour, so white areas of the
                    // icon take on that colour.
                    iconDrawable.setColorFilter(getTextColors().getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadLocalizedTexts() {
        // Any lookup that returns null keeps the previous value, so the built-in texts remain when
        // a resource is absent.
        String localized = ResourceUtils.getString(getResources(), ConstUtils.SYSTEM_UI_PACKAGE_NAME, "carrier_no_sim");
        noSimText = localized == null ? noSimText : localized;
        localized = ResourceUtils.getString(getResources(), ConstUtils.SYSTEM_UI_PACKAGE_NAME, "carrier_airplane_mode");
        airplaneModeText = localized == null ? airplaneModeText : localized;
        localized = ResourceUtils.getString(getResources(), "android", "lockscreen_carrier_default");
        noServiceText = localized == null ? noServiceText : localized;
    }

    private void refreshIcon() {
        if (replaceOperatorName && useIconOperator) {
            // The icon name maps to a file named with a ".png" suffix; for example, the default
            // "operator" gives operator.png.
            iconFile = FileUtils.getFile(iconName + ".png");

            if (iconFile != null && iconFile.exists()) {
                if (iconFile.lastModified() != iconLastModified) {
                    loadIcon(colorFilterEnabled);
                } else if (iconDrawable != null) {
                    if (colorFilterEnabled) {
                        iconDrawable.setColorFilter(getTextColors().getDefaultColor(),
                                PorterDuff.Mode.MULTIPLY);
                    } else {
                        iconDrawable.clearColorFilter();
                    }
                }
            }
        }
    }

    protected void refreshText() {
        // Sends the current text back through setText so the icon-or-text decision is made again
        // under the new settings.
        setText(getText());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ShareManager.getInstance(getContext()).removeListener(settingsListener);
        settingsListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Setup runs on each attach; detach removes the listener and clears it.
        if (settingsListener == null) {
            loadLocalizedTexts();
            prefs = PrefsHelper.getPrefs();

            useIconOperator = prefs.getBoolean(ConstUtils.SB_USE_ICON_OPERATOR, false);
            // Defaults when unset: tinting on, replacement and icon mode off, icon name
            // "operator".
            colorFilterEnabled = prefs.getBoolean(ConstUtils.SB_OPERATOR_COLOR_FILTER, true);
            replaceOperatorName = prefs.getBoolean(ConstUtils.SB_REPLACE_OPERATOR_NAME, false);
            iconName = prefs.getString(ConstUtils.SB_SELECT_OPERATOR_ICON, "operator");

            refreshIcon();

            settingsListener = new ShareManager.ShareListener() {
                @Override
                public void onSettingChanged(Context context, String key, String value) {
                    // Each branch stores the new value, reloads or retints the icon, then re-runs
                    // setText; the icon must be ready before setText checks for it.
                    if (ConstUtils.SB_OPERATOR_COLOR_FILTER.equals(key)) {
                        colorFilterEnabled = "1".equals(value);
                        refreshIcon();
                        refreshText();
                    } else if (ConstUtils.SB_REPLACE_OPERATOR_NAME.equals(key)) {
                        replaceOperatorName = "1".equals(value);
                        refreshIcon();
                        refreshText();
                    } else if (ConstUtils.SB_USE_ICON_OPERATOR.equals(key)) {
                        useIconOperator = "1".equals(value);
                        refreshIcon();
                        refreshText();
                    } else if (ConstUtils.SB_SELECT_OPERATOR_ICON.equals(key)) {
                        iconName = value;
                        refreshIcon();
                        refreshText();
                    }
                }


            };

            ShareManager.getInstance(getContext()).addListener(settingsListener);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the status strings, so after a locale change the comparisons in setText still
        // match the shown text.
        loadLocalizedTexts();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (replaceOperatorName && iconVisible && useIconOperator && iconDrawable != null) {
            // Stretches the icon over the canvas bounds instead of drawing the text.
            iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            iconDrawable.draw(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (replaceOperatorName && iconVisible && useIconOperator && iconDrawable != null) {
            // Measures to the bitmap's intrinsic size, ignoring the parent's constraints.
            setMeasuredDimension(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        //Update field iconVisible.
        iconVisible = false;
        // prefs is set only on attach, so text set before the first attach, such as during
        // construction, never shows the icon.
        if (replaceOperatorName && useIconOperator && iconDrawable != null && text != null && prefs != null) {
            String s = text.toString();
            boolean isInvalid = s.contains(noSimText)
                    || s.contains(noServiceText)
                    || s.contains(airplaneModeText);
            if (!isInvalid) iconVisible = true;
        }

        // The width can switch between icon size and text size, so a new layout pass is requested
        // on every text change.
        requestLayout();
        super.setText(text, type);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        if (iconDrawable != null) {
            // When tinting is off, the icon keeps whatever filter it already has; refreshIcon is
            // what clears it.
            if (colorFilterEnabled) {
                iconDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}
