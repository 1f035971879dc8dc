/*
 * Edits the status bar view tree at runtime. It looks up view IDs by name through a cache, swaps a
 * view for an OperatorNameView in the same slot, adds a one-dp battery line at the top of a
 * container, and moves a named view next to the battery view.
 */
package com.nortetia.flyme.hook.systemui;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.hook.controls.LineBatteryView;
import com.nortetia.flyme.hook.controls.OperatorNameView;

public class SystemUiViewUtils {
    /**
     * Keys have the form "package$name". A result of 0 (name not found) is cached too, so a
     * missing name is not looked up again.
     */
    private static ArrayMap<String, Integer> resourceIdCache = new ArrayMap<>();

    /**
     * Returns 0 when the name does not resolve or the lookup throws. A lookup that throws is not
     * cached.
     */
    public static int getResourceId(Resources res, String packageName, String name) {
        int id = 0;
        try {
            final String key = packageName + "$" + name;
            if (resourceIdCache.containsKey(key)) {
                id = resourceIdCache.get(key);
            } else {
                id = res.getIdentifier(name, "id", packageName);
                resourceIdCache.put(key, id);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            id = 0;
        }
        return id;
    }

    public static View replaceWithOperatorName(ViewGroup container, View origin) {
        // The index is read before the removal so that the new view takes the exact slot the old
        // one held.
        int index = container.indexOfChild(origin);
        ViewGroup.LayoutParams layoutParams = origin.getLayoutParams();
        Context context = origin.getContext();
        OperatorNameView operatorNameView = new OperatorNameView(context);
        // Reusing the origin's layout params keeps its size and its position rules.
        operatorNameView.setLayoutParams(layoutParams);
        operatorNameView.setTextSize(14f);
        operatorNameView.setGravity(Gravity.CENTER_VERTICAL);
        operatorNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        operatorNameView.setSingleLine(true);
        container.removeView(origin);
        // Copying the ID lets later findViewById lookups for the old view find the replacement.
        operatorNameView.setId(origin.getId());
        container.addView(operatorNameView, index);
        return operatorNameView;
    }

    public static void addBatteryLine(ViewGroup parent) {
        Context context = parent.getContext();
        LineBatteryView lineView = new LineBatteryView(context);
        // The layout params must match the parent's type. A FrameLayout gets gravity TOP. Any
        // other parent gets RelativeLayout params aligned to the top.
        if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(context, 1.0F));
            params.gravity = Gravity.TOP;
            lineView.setLayoutParams(params);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtils.dpToPx(context, 1.0F));
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lineView.setLayoutParams(params);
        }
        parent.addView(lineView);
    }

    /**
     * Moves the named view beside the "battery" view, which may sit in a different parent. With
     * before true the view goes just before battery. With false it goes just after battery.
     */
    public static void moveBatteryView(ViewGroup parent, String viewResName, boolean before) {
        Resources res = parent.getResources();
        int viewResId = res.getIdentifier(viewResName, "id", ConstUtils.SYSTEM_UI_PACKAGE_NAME);
        int batteryResId = res.getIdentifier("battery", "id",
                ConstUtils.SYSTEM_UI_PACKAGE_NAME);
        // Both views are looked up under parent. The moved view is detached before the battery
        // index is read, so if both share a parent, the index already excludes the moved view.
        View view = parent.findViewById(viewResId);
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        viewGroup.removeView(view);
        View battery = parent.findViewById(batteryResId);
        viewGroup = (ViewGroup) battery.getParent();
        int index = viewGroup.indexOfChild(battery);
        if (!before) {
            index += 1;
        }
        // An index past the last child becomes -1, which appends. Example: battery is last of 3
        // children at index 2, and before is false, so the index becomes 3. Since 3 < 4, the view
        // is appended.
        if (viewGroup.getChildCount() < index + 1) {
            index = -1;
        }
        viewGroup.addView(view, index);
    }
}
