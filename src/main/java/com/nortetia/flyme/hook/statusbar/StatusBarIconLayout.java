/*
 * Rebuilds the status bar row under the root group into three added LinearLayouts (left, center,
 * right) and moves named SystemUI views among them according to a six-entry config: clock
 * position, signal cluster, notification area, connection rate, battery percent and operator name.
 * setMode or updateConfig chooses currentConfig and calls refresh, which calls applyConfig.
 * applyConfig creates or resizes the layouts and, on its first initializing pass, moves the date
 * and system icon area. It then reruns only the steps whose entry differs from appliedConfig and
 * copies currentConfig into appliedConfig. Text styling, scaling, padding and back/menu slots are
 * separate public calls on the same views.
 */
package com.nortetia.flyme.hook.statusbar;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortetia.flyme.common.base.FontPolicy;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.common.utils.FlymeVersion;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.hook.controls.OperatorNameView;
import com.nortetia.flyme.hook.systemui.SystemUiViewUtils;
import com.nortetia.flyme.widget.ScaleContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * 状态栏图标布局管理器
 * 负责管理状态栏各区域（左、中、右）的布局和视图重新排列
 */
public class StatusBarIconLayout {
    // 预设配置（模式 1）：[时钟位置, 信号集群, 通知区域, 网速, 电池百分比, 运营商名称]
    protected static final int[] PRESET_STANDARD = {1, 1, 1, 1, 0, 1};
    // 预设配置（模式 2）
    protected static final int[] PRESET_COMPACT = {2, 0, 0, 0, 1, 0};

    /**
     * Root whose descendants are rearranged; the three layouts are appended to it, and most view
     * lookups search beneath it.
     */
    protected ViewGroup rootGroup;
    protected LinearLayout leftLayout;
    protected LinearLayout centerLayout;
    protected LinearLayout rightLayout;
    private View externalView;
    protected Resources resources;
    /**
     * Filled once by collectTextViews in a fixed order (clock, operator name, battery percent,
     * rate); applyStylesToTexts matches these positions against digit strings.
     */
    protected List<TextView> textViews = null;
    /**
     * -1 selects pendingConfig, 1 and 2 select the presets, and any other value is stored as 0; in
     * mode 0 an initializing applyConfig does nothing.
     */
    protected int mode = 0;
    /**
     * Written by updateConfig; in mode -1 currentConfig is this same array, so later writes are
     * read directly.
     */
    protected int[] pendingConfig = {0, 0, 0, 0, 0, 0};
    /**
     * Config last applied. Entries 0, 2 and 5 start at -1, which no config holds, so clock,
     * notification area and operator steps always run on the first pass; entries 1, 3 and 4 start
     * at 0, so a config with 0 there skips those steps.
     */
    protected int[] appliedConfig = {-1, 0, -1, 0, 0, -1};
    protected int[] currentConfig = PRESET_STANDARD;
    /**
     * Empty layout kept at index 0 of rightLayout while the clock is centered and the notification
     * area is not right-aligned.
     */
    private View leadingSpacer;
    /**
     * 0 until placeOperatorView first runs, then -1 (beside the mobile signal group) or 1 (start
     * of the left layout).
     */
    private int lastSide;
    private TextView operatorNameView;
    /**
     * Created by applyScale on the first scale below 1 and reused afterwards.
     */
    private ScaleContainer primaryScaler;
    private ScaleContainer secondaryScaler;
    /**
     * First non-zero right margin seen on the notification area, restored when the area moves back
     * to the left.
     */
    private int savedRightMargin = 0;
    /**
     * Passed by refresh as the initialize flag; cleared once the first initializing pass has run.
     */
    private boolean needsInit = true;
    protected Typeface typeface;
    /**
     * Base size in pixels; applyTextStyle scales it by a percentage.
     */
    protected int textSize = 0;


    /**
     * Chooses the typeface and base text size. A "status_bar_clock_size" dimen found in the
     * context's package replaces the sp default, so the added text matches the clock.
     */
    public StatusBarIconLayout(ViewGroup rootView) {
        this.rootGroup = rootView;
        // 初始化字体和文字大小
        resources = this.rootGroup.getResources();
        Typeface mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        typeface = FlymeVersion.isFlyme6() ? mediumTypeface : Typeface.DEFAULT;
        // Flyme 6 使用12sp，其他版本使用14sp
        textSize = DensityUtils.spToPx(resources, FlymeVersion.isFlyme6() ? 12.0F : 14.0F);
        // 尝试从资源中获取状态栏时钟大小
        int resourceId = resources.getIdentifier("status_bar_clock_size", "dimen", rootView.getContext().getPackageName());
        // getIdentifier returns 0 when the dimen is absent, leaving the sp-based size.
        if (resourceId != 0) {
            textSize = resources.getDimensionPixelSize(resourceId);
        }
    }

    /**
     * Shows the operator name only when entry 5 is 1 and either the clock is not on the left
     * (entry 0 non-zero) or the signal cluster is on the left (entry 1 is 1). PRESET_STANDARD
     * {1,1,1,1,0,1} shows it; {0,0,0,0,0,1} hides it.
     */
    private void updateOperatorVisibility() {
        View operatorView = getOperatorNameView();
        if (operatorView == null) return;
        boolean shouldShow = currentConfig[5] == 1 && (currentConfig[0] != 0 || currentConfig[1] == 1);
        operatorView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * The slot's layout params are cast to RelativeLayout.LayoutParams, so its parent must use
     * them; an enabled slot becomes 50dp wide, full height, with no top margin and no background.
     */
    private void styleSideSlot(View slot, boolean active) {
        if (active) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) slot.getLayoutParams();
            params.width = DensityUtils.dpToPx(slot.getContext(), 50.0F);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.topMargin = 0;
            slot.setLayoutParams(params);
            slot.setBackground(null);
            slot.setVisibility(View.VISIBLE);
        } else {
            slot.setVisibility(View.GONE);
        }
    }

    /**
     * scale is a percentage of textSize: 36px at scale 80 gives 28.8px. With the system font,
     * every case keeps the view's own typeface. Otherwise the normal case uses the medium or
     * default typeface picked in the constructor, while bold and italic cases use SANS_SERIF.
     */
    private void applyTextStyle(TextView textView, boolean isBold, boolean isItalic, int scale) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale / 100.0f);
        Typeface baseTypeface = FontPolicy.useSystemFont() ? textView.getTypeface() : Typeface.SANS_SERIF;
        Typeface font = FontPolicy.useSystemFont() ? baseTypeface : typeface;
        if (!isBold && !isItalic) {
            textView.setTypeface(font, Typeface.NORMAL);
        } else if (isBold && isItalic) {
            textView.setTypeface(baseTypeface, Typeface.BOLD_ITALIC);
        } else if (isBold) {
            textView.setTypeface(baseTypeface, Typeface.BOLD);
        } else {
            textView.setTypeface(baseTypeface, Typeface.ITALIC);
        }
    }

    /**
     * Moves the operator view only on the first call or when the side changes, so repeated calls
     * with the same flag leave it where it is.
     */
    private void placeOperatorView(boolean connectionRateAware) {
        int side = connectionRateAware ? -1 : 1;
        // 如果方向没变，不重新排列
        if (lastSide == 0 || side != lastSide) {
            // 获取并移除运营商视图
            operatorNameView = getOperatorNameView();
            // The view must be detached first, because addView throws when the child already has a
            // parent.
            if (operatorNameView.getParent() != null) {
                ((ViewGroup) operatorNameView.getParent()).removeView(operatorNameView);
            }

            // Goes right after mobile_signal_group inside that group's own parent, not inside the
            // group.
            if (connectionRateAware) {
                // 添加到信号组的下一个位置
                int mobileSignalGroupId = getResourceId("mobile_signal_group");
                ViewGroup mobileSignalGroup = this.rootGroup.findViewById(mobileSignalGroupId);
                ViewGroup parent = (ViewGroup) mobileSignalGroup.getParent();
                int index = parent.indexOfChild(mobileSignalGroup);
                parent.addView(operatorNameView, index + 1);
            } else {
                // 添加到左侧布局的开头
                leftLayout.addView(operatorNameView, 0);
            }
        }

        lastSide = side;
    }

    /**
     * Returns null when the name does not resolve, instead of searching for id 0.
     */
    protected View findViewByName(String name) {
        int resId = getResourceId(name);
        return resId != 0 ? rootGroup.findViewById(resId) : null;
    }

    /**
     * 刷新布局配置
     */
    protected void refresh() {
        // needsInit is true until the first initializing pass, so the first refresh performs the
        // one-time moves in setupDateStub.
        applyConfig(needsInit);
    }

    /**
     * 移动信号集群到左侧布局
     * 并将 vpn 和 wifi_combo 追加到信号集群末尾
     *
     * @return 移动后的信号集群视图
     */
    protected ViewGroup moveSignalCluster() {
        // The cluster becomes the first child of the left layout; vpn and then wifi_combo are
        // appended to its end, in that order.
        ViewGroup signalCluster = (ViewGroup) insertViewById(leftLayout, "signal_cluster", 0);
        appendViewById(signalCluster, "vpn");
        appendViewById(signalCluster, "wifi_combo");
        return signalCluster;
    }

    /**
     * 设置电池百分比的显示
     *
     * @param left 是否放在电池左侧
     */
    protected void setBatteryPercentLeft(boolean left) {
        SystemUiViewUtils.moveBatteryView(rootGroup, "battery_percent", left);
    }

    /**
     * 重新定位信号集群到状态图标之后
     *
     * @return 移动后的信号集群视图
     */
    protected ViewGroup relocateSignalCluster() {
        // Places the cluster directly after statusIcons in that view's parent. Inserting
        // wifi_combo and then vpn at index 0 leaves them at the cluster's front as vpn,
        // wifi_combo.
        int statusIconsId = getResourceId("statusIcons");
        View statusIconsView = rootGroup.findViewById(statusIconsId);

        ViewGroup statusIconsParent = (ViewGroup) statusIconsView.getParent();
        int index = statusIconsParent.indexOfChild(statusIconsView);

        ViewGroup signalCluster = (ViewGroup) insertViewById(statusIconsParent, "signal_cluster", index + 1);
        insertViewById(signalCluster, "wifi_combo", 0);
        insertViewById(signalCluster, "vpn", 0);
        return signalCluster;
    }

    /**
     * 设置状态栏的左右边距
     *
     * @param compact 是否使用紧凑模式（较小的边距）
     */
    public void setSidePadding(boolean compact) {
        // Compact gives 2dp and otherwise 6dp on both sides; top and bottom padding are kept.
        int padding = DensityUtils.dpToPx(rootGroup.getContext(), compact ? 2.0f : 6.0f);
        rootGroup.setPadding(padding, rootGroup.getPaddingTop(), padding, rootGroup.getPaddingBottom());
    }

    /**
     * 设置电池视图的可见性
     *
     * @param hidden 是否隐藏电池
     */
    public void setBatteryHidden(boolean hidden) {
        View batteryView = rootGroup.findViewById(getResourceId("battery"));
        batteryView.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * 设置通知区域的对齐方式
     *
     * @param rightAligned 是否右对齐
     */
    protected void setNotificationAreaAlignment(boolean rightAligned) {
        // Right alignment puts the area first in the right layout; otherwise index -1 appends it
        // to the end of the left layout.
        int index = rightAligned ? 0 : -1;
        ViewGroup target = rightAligned ? rightLayout : leftLayout;
        // 将通知区域对齐到目标侧
        ViewGroup notificationArea = (ViewGroup) insertViewById(target, "notification_icon_area", index);

        // 调整边距以适应新位置
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) notificationArea.getLayoutParams();
        // Remembers the first non-zero right margin, so it survives being zeroed by a
        // right-aligned pass.
        if (savedRightMargin == 0 && params.rightMargin != 0) {
            savedRightMargin = params.rightMargin;
        }
        // 右对齐时清除右边距，否则恢复原有右边距
        params.rightMargin = rightAligned ? 0 : Math.max(params.rightMargin, savedRightMargin);

        notificationArea.setLayoutParams(params);

        // Both inner layouts take the same gravity so the icons hug the edge the area now sits on.
        LinearLayout innerLayout = notificationArea.findViewById(getResourceId("notification_icon_area_inner"));
        innerLayout.setGravity(rightAligned ? Gravity.RIGHT : Gravity.LEFT);

        LinearLayout iconsLayout = notificationArea.findViewById(getResourceId("notificationIcons"));

        iconsLayout.setGravity(rightAligned ? Gravity.RIGHT : Gravity.LEFT);
    }

    protected int getResourceId(String resourceName) {
        return SystemUiViewUtils.getResourceId(resources, ConstUtils.SYSTEM_UI_PACKAGE_NAME, resourceName);
    }

    /**
     * Creates the operator view once and reuses it; it takes the constructor's size and typeface,
     * one line with marquee ellipsis, full height and wrapped width.
     */
    protected TextView getOperatorNameView() {
        if (operatorNameView == null) {
            operatorNameView = new OperatorNameView(rootGroup.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            operatorNameView.setIncludeFontPadding(false);
            operatorNameView.setLayoutParams(params);
            operatorNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            operatorNameView.setTypeface(typeface);
            operatorNameView.setGravity(Gravity.CENTER_VERTICAL);
            operatorNameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            operatorNameView.setSingleLine(true);
        }
        return operatorNameView;
    }

    /**
     * Puts the container at the view's old index in its old parent, so sibling order is kept; the
     * view must already have a parent.
     */
    protected ScaleContainer wrapInScaleContainer(View view) {
        ScaleContainer container = new ScaleContainer(view.getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        container.addView(view);
        parent.addView(container, index);
        return container;
    }

    /**
     * On first use, prepares each collected view once: vertically centered, no font padding,
     * wrapped width.
     */
    protected List<TextView> getTextViews() {
        if (textViews == null) {
            collectTextViews();

            for (TextView textView : textViews) {
                // A view this SystemUI lacks keeps its null entry, so the indices stay.
                if (textView == null) continue;
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setIncludeFontPadding(false);
                ViewGroup.LayoutParams params = textView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Only a WRAP_CONTENT height is turned into MATCH_PARENT; fixed heights are kept.
                if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
            }
        }

        return textViews;
    }

    /**
     * An initializing call in mode 0 does nothing, so the original layout stays until a
     * non-default mode is set. After that first pass needsInit is false, so later calls in mode 0
     * apply the all-zero config. The signal cluster is handled before the rate, because
     * placeConnectionRate looks for the cluster in the left layout. Operator placement and
     * visibility rerun after changes to entries 0, 1 and 5, which decide them.
     */
    protected void applyConfig(boolean initialize) {
        if (!initialize || mode != 0) {
            rebuildLayouts(initialize);
            if (initialize) {
                setupDateStub();
                needsInit = false;
            }
            // Each block runs only when its entry changed: going from PRESET_STANDARD to
            // PRESET_COMPACT changes all six entries, so every step runs.
            if (appliedConfig[1] != currentConfig[1]) {
                applySignalClusterLayout(currentConfig[1] == 1);
                placeOperatorView(currentConfig[1] == 1);
                updateOperatorVisibility();
            }
            if (appliedConfig[2] != currentConfig[2]) {
                setNotificationAreaAlignment(currentConfig[2] == 1);
            }
            if (appliedConfig[3] != currentConfig[3]) {
                placeConnectionRate(currentConfig[3] == 1);
            }
            if (appliedConfig[4] != currentConfig[4]) {
                setBatteryPercentLeft(currentConfig[4] == 1);
            }
            if (appliedConfig[0] != currentConfig[0]) {
                relocateClock();
                placeOperatorView(currentConfig[1] == 1);
                updateOperatorVisibility();
            }
            if (appliedConfig[5] != currentConfig[5]) {
                placeOperatorView(currentConfig[1] == 1);
                updateOperatorVisibility();
            }
            // Copies values instead of assigning, so appliedConfig never aliases a preset or
            // pendingConfig and the next call diffs against what was applied.
            System.arraycopy(currentConfig, 0, appliedConfig, 0, currentConfig.length);
        }
    }

    /**
     * 应用信号集群的布局
     *
     * @param fixedRelative true 时移到左侧布局，false 时放到状态图标之后
     */
    protected void applySignalClusterLayout(boolean fixedRelative) {
        if (fixedRelative) {
            moveSignalCluster();
        } else {
            relocateSignalCluster();
        }
    }

    /**
     * 放置连接速率视图
     *
     * @param left true 时放到左侧布局，false 时放到状态图标所在区域的开头
     */
    protected void placeConnectionRate(boolean left) {
        // On the left the rate goes right after the signal cluster when the cluster is in the left
        // layout, otherwise just before the notification area, and otherwise at the end (-1). With
        // the cluster at index 2 it lands at 3. On the other side it becomes the first child of
        // the statusIcons parent.
        if (left) {
            int signalClusterId = getResourceId("signal_cluster");
            View signalClusterView = leftLayout.findViewById(signalClusterId);

            int rateIndex;
            if (signalClusterView != null) {
                rateIndex = leftLayout.indexOfChild(signalClusterView) + 1;
            } else {
                int notificationId = getResourceId("notification_icon_area");
                View notificationView = leftLayout.findViewById(notificationId);
                rateIndex = notificationView != null ? leftLayout.indexOfChild(notificationView) : -1;
            }
            insertViewById(leftLayout, "connection_rate", rateIndex);
        } else {
            int statusIconId = getResourceId("statusIcons");
            View statusIconsView = rootGroup.findViewById(statusIconId);
            ViewGroup statusIconsParent = (ViewGroup) statusIconsView.getParent();
            insertViewById(statusIconsParent, "connection_rate", 0);
        }
    }

    /**
     * The order fixes the indices 0 to 3 that applyStylesToTexts refers to.
     */
    protected void collectTextViews() {
        if (textViews == null) {
            textViews = new ArrayList<>();
            textViews.add((TextView) rootGroup.findViewById(getResourceId("clock")));
            textViews.add(getOperatorNameView());
            textViews.add((TextView) rootGroup.findViewById(getResourceId("battery_percent")));
            textViews.add((TextView) rootGroup.findViewById(getResourceId("rate")));
        }
    }

    /**
     * The left layout takes width 0 and weight 1, and the center wraps its content. When the clock
     * is centered the right layout also takes weight 1, so left and right split the remaining
     * width equally and the center stays in the middle; otherwise the right layout wraps its
     * content.
     */
    protected void rebuildLayouts(boolean rebuild) {
        boolean centerEnabled = currentConfig[0] == 1;
        leftLayout = getOrCreateLayout(leftLayout, 0, 1, rootGroup);
        centerLayout = getOrCreateLayout(centerLayout, ViewGroup.LayoutParams.WRAP_CONTENT, 0, rootGroup);
        boolean rightLeading = currentConfig[2] == 1;
        rightLayout = getOrCreateLayoutWithSpacer(rightLayout, centerEnabled ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, centerEnabled ? 1 : 0, centerEnabled && !rightLeading, rootGroup);
    }

    /**
     * Index -1 makes addView append.
     */
    protected View appendViewById(ViewGroup parent, String name) {
        return moveViewById(parent, name, -1, null);
    }

    protected View insertViewById(ViewGroup parent, String name, int index) {
        return moveViewById(parent, name, index, null);
    }

    /**
     * Detaches the found view from its current parent and adds it at index. When the name is
     * missing, the fallback name is tried once; the return value stays null in that case even if
     * the fallback view moved.
     */
    protected View moveViewById(ViewGroup targetParent, String viewName, int index, String fallbackName) {
        View resultView = null;
        int resId = getResourceId(viewName);
        View view = rootGroup.findViewById(resId);
        if (view != null) {
            ((ViewGroup) view.getParent()).removeView(view);
            targetParent.addView(view, index);
            resultView = view;
        } else if (StringUtils.isNotEmpty(fallbackName)) {
            moveViewById(targetParent, fallbackName, index, null);
        }
        return resultView;
    }

    protected LinearLayout newLinearLayout(int width, int weight) {
        LinearLayout layout = new LinearLayout(rootGroup.getContext());
        setLayoutWeight(layout, width, weight);
        return layout;
    }

    /**
     * New layouts are appended to the end of targetParent, so creating them in the order left,
     * center, right fixes their order.
     */
    protected LinearLayout getOrCreateLayout(LinearLayout container, int width, int weight, ViewGroup targetParent) {
        if (container == null) {
            container = newLinearLayout(width, weight);
            targetParent.addView(container);
        } else {
            setLayoutWeight(container, width, weight);
        }
        return container;
    }

    /**
     * Adds or removes the leading spacer to match needSpacer; the spacer takes the container's
     * width and weight only when it is created.
     */
    protected LinearLayout getOrCreateLayoutWithSpacer(LinearLayout container, int width, int weight, boolean needSpacer, ViewGroup targetParent) {
        if (container == null) {
            container = newLinearLayout(width, weight);
            if (needSpacer) {
                leadingSpacer = newLinearLayout(width, weight);
                container.addView(leadingSpacer, 0);
            }
            targetParent.addView(container);
        } else {
            setLayoutWeight(container, width, weight);
            if (!needSpacer && leadingSpacer != null) {
                container.removeView(leadingSpacer);
                leadingSpacer = null;
            } else if (needSpacer && leadingSpacer == null) {
                leadingSpacer = newLinearLayout(width, weight);
                container.addView(leadingSpacer, 0);
            }
        }
        return container;
    }

    /**
     * Moves date_stub, or "date" when date_stub is absent, to the end of the left layout, and
     * appends system_icon_area to the right layout.
     */
    protected void setupDateStub() {
        moveViewById(leftLayout, "date_stub", -1, "date");
        appendViewById(rightLayout, "system_icon_area");
        needsInit = false;
    }

    /**
     * Wrappers are created only for a scale below 1, but once created they keep receiving each
     * later scale, so a return to 1 goes through them. The external view is wrapped only if it was
     * set before such a call.
     */
    public void applyScale(float scale, int positionValue) {
        if (scale < 1.0f) {
            if (primaryScaler == null) {
                primaryScaler = wrapInScaleContainer(rootGroup);
            }
            if (externalView != null && secondaryScaler == null) {
                secondaryScaler = wrapInScaleContainer(externalView);
            }
        }
        ScaleContainer.Position position = ScaleContainer.toPosition(positionValue);
        if (primaryScaler != null) {
            primaryScaler.setScale(scale);
            primaryScaler.setPosition(position);
        }
        if (secondaryScaler != null) {
            secondaryScaler.setScale(scale);
            secondaryScaler.setPosition(position);
        }
    }

    public void setMode(int newMode) {
        mode = newMode;
        switch (newMode) {
            case -1:
                // 自定义模式
                currentConfig = pendingConfig;
                break;
            case 1:
                currentConfig = PRESET_STANDARD;
                break;
            case 2:
                currentConfig = PRESET_COMPACT;
                break;
            // Any value other than -1, 1 or 2 falls here, clearing the config and storing mode 0.
            default:
                // 默认模式
                currentConfig = new int[]{0, 0, 0, 0, 0, 0};
                mode = 0;
                break;
        }
        refresh();
    }

    /**
     * Writes pendingConfig and reselects the config for the current mode, so the new values take
     * effect only in mode -1. A clockPosition of 3 or more becomes 0, while 2 stays 2.
     */
    public void updateConfig(int clockPosition, boolean signalClusterLeft, boolean notificationRight,
                             boolean rateLeft, boolean batteryPercentLeft, boolean showOperatorName) {
        // clockPosition >= 3 时自动调整为0
        pendingConfig[0] = clockPosition >= 3 ? 0 : clockPosition;
        pendingConfig[1] = signalClusterLeft ? 1 : 0;      // signalClusterLeft
        pendingConfig[2] = notificationRight ? 1 : 0;      // notificationRight
        pendingConfig[3] = rateLeft ? 1 : 0;               // rateLeft
        pendingConfig[4] = batteryPercentLeft ? 1 : 0;     // batteryPercentLeft
        pendingConfig[5] = showOperatorName ? 1 : 0;       // showOperatorName
        setMode(mode);
        refresh();
    }

    public void setExternalView(View view) {
        externalView = view;
    }

    /**
     * Reuses existing params cast to LinearLayout.LayoutParams, so a view's current params must be
     * of that type or null; new layouts have none and get full-height params.
     */
    protected void setLayoutWeight(View view, int width, int weight) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        params.weight = weight;
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Sets the text only when the operator view has already been created.
     */
    public void setOperatorText(String text) {
        if (operatorNameView != null) {
            operatorNameView.setText(text);
        }
    }

    /**
     * Indices are matched by substring, so boldIndices "02" bolds the clock (0) and battery
     * percent (2); null entries are skipped.
     */
    public void applyStylesToTexts(String boldIndices, String italicIndices, int scale) {
        List<TextView> texts = getTextViews();
        if (texts.size() > 0) {
            for (int i = 0; i < texts.size(); i++) {
                boolean isBold = boldIndices != null && boldIndices.contains("" + i);
                boolean isItalic = italicIndices != null && italicIndices.contains("" + i);
                if (texts.get(i) != null) applyTextStyle(texts.get(i), isBold, isItalic, scale);
            }
        }
    }

    /**
     * The back and menu buttons are looked up in the root's parent, not under the root.
     */
    public void setBackMenuSlots(boolean backEnabled, boolean menuEnabled) {
        ViewGroup parent = (ViewGroup) rootGroup.getParent();
        int backId = getResourceId("back_button");
        int menuId = getResourceId("menu_button");
        View backButton = parent.findViewById(backId);
        View menuButton = parent.findViewById(menuId);
        styleSideSlot(backButton, backEnabled);
        styleSideSlot(menuButton, menuEnabled);
    }

    /**
     * Entry 0 of 1 appends the clock to the center, 2 appends it to the right layout after
     * system_icon_area, and any other value makes it the first child on the left.
     */
    protected void relocateClock() {
        switch (currentConfig[0]) {
            case 1:
                // 移到中间
                appendViewById(centerLayout, "clock");
                break;
            case 2:
                // 移到右侧
                appendViewById(rightLayout, "clock");
                break;
            default:
                // 移到左侧
                insertViewById(leftLayout, "clock", 0);
                break;
        }
    }

    /**
     * Width 0 hides the clock while it keeps its place in the layout.
     */
    public void setClockWidth(boolean hidden) {
        View clockView = rootGroup.findViewById(getResourceId("clock"));
        ViewGroup.LayoutParams params = clockView.getLayoutParams();
        params.width = hidden ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        clockView.setLayoutParams(params);
    }

}
