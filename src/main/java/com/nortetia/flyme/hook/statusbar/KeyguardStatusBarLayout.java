/*
 * Specializes StatusBarIconLayout for the lock-screen status bar, placing the keyguard clock,
 * carrier text, battery level and icon area by resource name. setMode stores the requested mode
 * but applies it only while followLayout is on. Otherwise it uses an all-zero config, and then
 * refresh lays the views out. setHidden and refresh keep the carrier text visibility in step with
 * hidden. setEndAligned changes which branch the next setSidePadding call takes.
 */
package com.nortetia.flyme.hook.statusbar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.nortetia.flyme.common.utils.DensityUtils;
import com.nortetia.flyme.hook.systemui.SystemUiViewUtils;

public class KeyguardStatusBarLayout extends StatusBarIconLayout {

    private boolean hidden;
    private boolean followLayout = false;
    private boolean endAligned = false;
    /**
     * First child of rootGroup, captured in setupDateStub, and null before that.
     * relocateSignalCluster inserts the carrier text into it.
     */
    private ViewGroup keyguardRoot;

    public KeyguardStatusBarLayout(ViewGroup parent) {
        super(parent);
    }

    @Override
    protected void refresh() {
        // While following the layout, carrier visibility is left as super.refresh set it.
        // Otherwise it follows hidden.
        super.refresh();

        // 同步运营商名字显示状态
        if (!followLayout) getOperatorNameView().setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Applied at once, whether or not the bar follows the layout.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;

        // 同步运营商名字显示状态
        getOperatorNameView().setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    protected ViewGroup moveSignalCluster() {
        ViewGroup stack = super.moveSignalCluster();
        // 运营商名字
        // 将运营商名字放到信号指示的后面
        int insertAt = stack.indexOfChild(stack.findViewById(getResourceId("mobile_signal_group"))) + 1;
        insertViewById(stack, "keyguard_carrier_text", insertAt);

        return stack;
    }

    @Override
    protected void setBatteryPercentLeft(boolean left) {
        SystemUiViewUtils.moveBatteryView(rootGroup, "battery_level", left);
    }

    @Override
    protected ViewGroup relocateSignalCluster() {
        ViewGroup stack = super.relocateSignalCluster();

        // Puts the carrier text at the start of the keyguard root rather than beside the signal
        // icons.
        insertViewById(keyguardRoot, "keyguard_carrier_text", 0);

        return stack;
    }

    /**
     * Not end-aligned: symmetric icon-area padding of 0 or 4dp, and a start margin of 2 or 6dp on
     * the date's parent. End-aligned: only the end padding, 2 or 6dp, is set. The text area margin
     * equals that padding, minus 1.5dp when currentConfig[1] is 1. For example, non-compact with
     * currentConfig[1] == 1 gives 6dp − 1.5dp.
     */
    @Override
    public void setSidePadding(boolean compact) {
        if (!endAligned) {
            // 零碎的左右间距
            View iconArea = rootGroup.findViewById(getResourceId("system_icons_super_container"));
            int px = DensityUtils.dpToPx(rootGroup.getContext(), compact ? 0f : 4f);
            iconArea.setPadding(px, iconArea.getPaddingTop(), px, iconArea.getPaddingBottom());

            int dateId = getResourceId("date_stub");
            // A resource id of 0 means not found, so "date" is tried next. If neither exists, the
            // margin step is skipped.
            if (dateId == 0) dateId = getResourceId("date");

            if (dateId != 0) {
                ViewGroup centerLineup = (ViewGroup) rootGroup.findViewById(dateId).getParent();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) centerLineup.getLayoutParams();
                //noinspection ResourceType
                params.setMarginStart(params.leftMargin = DensityUtils.dpToPx(rootGroup.getContext(), compact ? 2f : 6f));
                centerLineup.setLayoutParams(params);
            }

        } else {
            View iconArea = rootGroup.findViewById(getResourceId("system_icons_super_container"));
            int px = DensityUtils.dpToPx(rootGroup.getContext(), compact ? 2f : 6f);
            iconArea.setPadding(iconArea.getPaddingLeft(), iconArea.getPaddingTop(), px, iconArea.getPaddingBottom());

            View textArea = rootGroup.findViewById(getResourceId("keyguard_text_area"));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textArea.getLayoutParams();
            //noinspection ResourceType
            params.setMarginStart(params.leftMargin = (px - (currentConfig[1] == 1 ? DensityUtils.dpToPx(rootGroup.getContext(), 1.5f) : 0)));
            textArea.setLayoutParams(params);
        }
    }

    @Override
    protected TextView getOperatorNameView() {
        return (TextView) rootGroup.findViewById(getResourceId("keyguard_carrier_text"));
    }

    public void setFollowLayout(boolean followLayout) {
        // Only a real change re-applies the stored mode, through setMode.
        if (this.followLayout != followLayout) {
            this.followLayout = followLayout;
            setMode(mode);
        }
    }

    @Override
    protected void collectTextViews() {
        // Built once and then reused. Any id that is not found adds a null entry in its slot.
        if (textViews == null) {
            textViews = new ArrayList<>();

            textViews.add((TextView) rootGroup.findViewById(getResourceId("keyguard_clock")));
            textViews.add((TextView) rootGroup.findViewById(getResourceId("keyguard_carrier_text")));
            textViews.add((TextView) rootGroup.findViewById(getResourceId("battery_level")));
            textViews.add((TextView) rootGroup.findViewById(getResourceId("rate")));
        }
    }

    @Override
    protected void setupDateStub() {
        // multi_user_switch is appended to rightLayout before system_icons_super_container, so the
        // switch ends up to its left.
        keyguardRoot = (ViewGroup) rootGroup.getChildAt(0);
        appendViewById(rightLayout, "multi_user_switch");
        appendViewById(rightLayout, "system_icons_super_container");
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;

        // When not following the layout, mode 0 is used, which picks the all-zero config. The
        // requested mode is still stored so setFollowLayout can apply it later.
        int appliedMode = followLayout ? this.mode : 0;
        // Examples: followLayout with mode 2 uses PRESET_COMPACT, and mode 5 falls to the all-zero
        // default. Mode -1 uses pendingConfig.
        switch (appliedMode) {
            default:
                currentConfig = new int[] { 0, 0, 0, 0, 0, 0 };
                break;

            case 1:
                currentConfig = PRESET_STANDARD;
                break;

            case 2:
                currentConfig = PRESET_COMPACT;
                break;

            case -1:
                currentConfig = pendingConfig;
                break;
        }

        refresh();
    }

    public void setEndAligned(boolean endAligned) {
        this.endAligned = endAligned;
    }

    @Override
    protected void relocateClock() {
        // 1 places the clock in the center group, 2 at the end of the right group, and any other
        // value at the start of the left group.
        switch (currentConfig[0]) {
            case 1:
                appendViewById(centerLayout, "keyguard_clock");
                break;

            case 2:
                appendViewById(rightLayout, "keyguard_clock");
                break;

            default:
                insertViewById(leftLayout, "keyguard_clock", 0);
                break;
        }
    }

    /**
     * Left empty, so the lock-screen bar gets no back or menu slots.
     */
    @Override
    public void setBackMenuSlots(boolean backEnabled, boolean menuEnabled) {

    }

    @Override
    public void setClockWidth(boolean hidden) {
        // 锁屏时钟的宽度
        View clockView = rootGroup.findViewById(getResourceId("keyguard_clock"));
        ViewGroup.LayoutParams params = clockView.getLayoutParams();
        // With hidden the width is 0, otherwise it is WRAP_CONTENT.
        params.width = hidden ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        //noinspection ResourceType
        clockView.setLayoutParams(params);
    }
}
