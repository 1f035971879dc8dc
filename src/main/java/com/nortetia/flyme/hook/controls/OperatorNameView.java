/*
 * Replaces the operator name text with an image loaded from a file when both the replace and the
 * icon options are on. The text stays for the no-SIM, no-service and airplane-mode labels. On
 * first attach it reads the options from preferences and registers a ShareManager listener. Each
 * option change reloads or retints the icon through updateIcon and then calls reapplyText, which
 * runs setText again to recompute drawIcon. drawIcon then decides in onMeasure and onDraw whether
 * the view is sized and painted as the icon or as normal text.
 */
package com.nortetia.flyme.hook.controls;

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
import com.nortetia.flyme.common.utils.DrawableFolders;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.hook.systemui.PreferencesCache;
import com.nortetia.flyme.tools.policy.ShareManager;

import de.robv.android.xposed.XSharedPreferences;

import java.io.File;

public class OperatorNameView extends TextView
{
    private Drawable iconDrawable;
    private boolean drawIcon;
    private boolean useIconOperator;
    private boolean replaceName;
    private XSharedPreferences prefs;
    private boolean colorFilterEnabled;
    private File iconFile;
    private String iconName;
    /**
     * Modified time of the file last decoded. Setting it to 0 makes the next updateIcon decode
     * again.
     */
    private long iconModified;
    private ShareManager.ConfigListener policyListener;
    /**
     * Shared by all instances. loadCarrierStrings overwrites them with the system's resource
     * strings when those are found, so these literals are only fallbacks.
     */
    private static String noSimText = "无SIM卡";
    private static String noServiceText = "无服务";
    private static String airplaneModeText = "飞行模式";

    public OperatorNameView(Context context)
    {
        super(context);
    }

    public OperatorNameView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OperatorNameView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private void updateIcon()
    {
        if (replaceName && useIconOperator)
        {
            // The file name is the selected icon name plus ".png", so the default name "operator"
            // looks for operator.png.
            iconFile = FileUtils.getOperatorIcon(iconName + ".png");
            if (iconFile != null && iconFile.exists())
            {
                // The icon is decoded again only when the file's modified time differs from the
                // last load, which choosing another file clears. Otherwise only the colour filter
                // is applied again.
                if (iconFile.lastModified() != iconModified)
                {
                    loadIcon(colorFilterEnabled);
                }
                else if (iconDrawable != null)
                {
                    // The tint is the current default text colour, applied with MULTIPLY.
                    if (colorFilterEnabled)
                        iconDrawable.setColorFilter(getTextColors().getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                    else
                        iconDrawable.clearColorFilter();
                }
            }
        }
    }

    private void loadCarrierStrings()
    {
        // Reads the SystemUI and framework strings so the status-label check in setText matches
        // the texts the system shows. A string that is not found keeps the previous value.
        String str = DrawableFolders.getStringResource(getResources(), ConstUtils.SYSTEM_UI_PACKAGE_NAME, "carrier_no_sim");
        noSimText = str == null ? noSimText : str;
        str = DrawableFolders.getStringResource(getResources(), ConstUtils.SYSTEM_UI_PACKAGE_NAME, "carrier_airplane_mode");
        airplaneModeText = str == null ? airplaneModeText : str;
        str = DrawableFolders.getStringResource(getResources(), "android", "lockscreen_carrier_default");
        noServiceText = str == null ? noServiceText : str;
    }

    private void loadIcon(boolean tint)
    {
        if (iconFile.exists())
        {
            try
            {
                // Stored before decoding, so a file that fails to decode is not tried again until
                // its time changes or another icon is chosen.
                iconModified = iconFile.lastModified();
                Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
                iconDrawable = new BitmapDrawable(getResources(), bitmap);
                if (tint)
                {
                    iconDrawable.setColorFilter(getTextColors().getDefaultColor(), PorterDuff.Mode.MULTIPLY);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // The listener is removed here rather than on detach, and the null check in
        // onAttachedToWindow relies on that to run setup only once.
        ShareManager.getInstance(getContext()).removeListener(policyListener);
        policyListener = null;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // A non-null listener means setup already ran, so attaching again keeps the current state
        // without reading preferences.
        if (policyListener == null)
        {
            loadCarrierStrings();
            prefs = PreferencesCache.getDefaultPreferences();
            useIconOperator = prefs.getBoolean(ConstUtils.SB_USE_ICON_OPERATOR, false);
            // The colour filter defaults to on and the icon name to "operator"; the other options
            // default to off.
            colorFilterEnabled = prefs.getBoolean(ConstUtils.SB_OPERATOR_COLOR_FILTER, true);
            replaceName = prefs.getBoolean(ConstUtils.SB_REPLACE_OPERATOR_NAME, false);
            iconName = prefs.getString(ConstUtils.SB_SELECT_OPERATOR_ICON, "operator");
            updateIcon();
            policyListener = new ShareManager.ConfigListener()
            {
                @Override
                public void onConfigChanged(Context context, String key, String value)
                {
                    if (ConstUtils.SB_OPERATOR_COLOR_FILTER.equals(key))
                    {
                        colorFilterEnabled = "1".equals(value);
                        updateIcon();
                        // reapplyText runs after updateIcon so that setText sees the icon just
                        // loaded when it decides drawIcon.
                        reapplyText();
                    }
                    else if (ConstUtils.SB_REPLACE_OPERATOR_NAME.equals(key))
                    {
                        replaceName = "1".equals(value);
                        updateIcon();
                        reapplyText();
                    }
                    else if (ConstUtils.SB_USE_ICON_OPERATOR.equals(key))
                    {
                        useIconOperator = "1".equals(value);
                        updateIcon();
                        reapplyText();
                    }
                    else if (ConstUtils.SB_SELECT_OPERATOR_ICON.equals(key))
                    {
                        iconName = value;
                        // Another file is decoded whatever its modified time.
                        iconModified = 0;
                        updateIcon();
                        reapplyText();
                    }
                }
            };
            ShareManager.getInstance(getContext()).addListener(policyListener);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        loadCarrierStrings();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (replaceName && drawIcon && useIconOperator && iconDrawable != null)
        {
            // Stretches the icon over the whole canvas, which onMeasure sized to the icon's
            // intrinsic size.
            iconDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            iconDrawable.draw(canvas);
        }
        else
        {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (replaceName && drawIcon && useIconOperator && iconDrawable != null)
        {
            // Ignores the parent's measure specs, so the view takes the image's own pixel size.
            setMeasuredDimension(iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    protected void reapplyText()
    {
        // Runs the setText override again with the current text, so drawIcon and the layout follow
        // the new options.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type)
    {
        // the icon replaces the name only for a real operator, not for status texts
        drawIcon = false;
        // prefs is null until the first attach, so text set before then, such as from the
        // constructor, is always drawn as text.
        if (replaceName && useIconOperator && iconDrawable != null && text != null && prefs != null)
        {
            String label = text.toString();
            // These are substring checks: a label that contains any of the three status texts
            // anywhere keeps the text.
            if (!label.contains(noSimText) && !label.contains(noServiceText) && !label.contains(airplaneModeText))
            {
                drawIcon = true;
            }
        }
        // Layout is requested on every call because the measured size depends on drawIcon.
        requestLayout();
        super.setText(text, type);
    }

    @Override
    public void setTextColor(int color)
    {
        super.setTextColor(color);
        // Keeps the icon's tint following the text colour while the filter is on.
        if (iconDrawable != null && colorFilterEnabled)
        {
            iconDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }
}
