/*
 * Builds a clickable row that shows a title and a URL-like string, and starts the Activity that
 * string names when tapped. The constructor reads the image, title and URL from XML attributes and
 * resolves the URL to an Activity class through setUrl. It then inflates the row, fills its two
 * text views and routes every click to launch(). Because setUrl calls context.getPackageName(),
 * the context field must be set before setUrl runs. The row intercepts all touches, so its
 * children never receive them and the whole item acts as one click target.
 */
package com.nortetia.flyme.tools.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;

public class ActivityLinkItem extends LinearLayout {
    protected Context context = null;

    private Drawable image;

    private CharSequence title;

    private String url;

    private TextView titleView;

    private TextView subtitleView;

    /**
     * Null when the URL is empty, names no class, or has not been resolved; launch() then does
     * nothing.
     */
    private Class<? extends Activity> targetActivity = null;

    public ActivityLinkItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ActivityLinkItem);
        image = a.getDrawable(R.styleable.ActivityLinkItem_linkImage);
        title = a.getText(R.styleable.ActivityLinkItem_linkTitle);
        setUrl(a.getString(R.styleable.ActivityLinkItem_linkUrl));
        a.recycle();

        LayoutInflater layoutinflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflateLayout(this.context, layoutinflater);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                launch();
            }

        });
    }

    /**
     * @return the image
     */
    public Drawable getImage() {
        return image;
    }

    /**
     * @return the title
     */
    public CharSequence getTitle() {
        return title;
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every touch to this layout's own handling, so the click listener
        // fires wherever the row is pressed.
        return true;
    }

    public void launch() {
        if (targetActivity != null) {
            Intent intent = new Intent();
            intent.setClass(context, targetActivity);

            // Goes through the overridable launchIntent, which by default calls the Context's
            // startActivity.
            launchIntent(intent);
        }

    }

    protected void inflateLayout(Context context, LayoutInflater layoutinflater) {
        layoutinflater.inflate(R.layout.btn_activity_link, this);

        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subTitle);

        titleView.setText(title);
        // The URL string is shown as the subtitle. Both texts are set only here, so later calls to
        // setTitle or setUrl do not change the views.
        subtitleView.setText(url);
    }

    protected void launchIntent(Intent intent) {
        context.startActivity(intent);
    }

    /**
     * @param image the image to set
     */
    public void setImage(Drawable image) {
        // Only stores the drawable; this class does not apply it to any view.
        this.image = image;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * @param url the url to set; a leading "." is relative to the app's package
     */
    public void setUrl(String url) {
        // Passing the same URL again does nothing, so the class lookup runs only when the value
        // changes.
        if (!StringUtils.safeEquals(url, this.url)) {
            this.url = url;
            // Cleared first so that an empty or unresolvable URL leaves no stale target behind.
            targetActivity = null;
            if (StringUtils.isNotEmpty(url)) {
                String activityFullPath;
                // With package name com.nortetia.flyme.tools, ".MainActivity" resolves to
                // "com.nortetia.flyme.tools.MainActivity".
                if (url.indexOf(".") == 0) {
                    activityFullPath = context.getPackageName() + url;
                } else
                    activityFullPath = url;
                try {
                    Class<?> clazz = Class.forName(activityFullPath);
                    // A class that exists but is not an Activity makes asSubclass throw
                    // ClassCastException, which is not caught here.
                    targetActivity = clazz.asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    targetActivity = null;
                }
            }
        }
    }
}
