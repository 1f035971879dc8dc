/*
 * Checks two SystemUI appearance hooks: DataSwitchHook on the cellular tile's detail panel and
 * KeyguardLabelColorHook on AutoColorUtil. Each test first sets up the state the hook reads
 * (active subscriptions and default data SIM, or a written settings file and a reset ShareManager)
 * and installs the hook. It then builds the target object directly, runs its hooked constructor or
 * methods through call, and checks the fields or return values left behind.
 */
package com.nortetia.flyme.hook.appearance;

import static com.nortetia.flyme.hook.HookTests.call;
import static com.nortetia.flyme.hook.HookTests.defaultPrefs;
import static com.nortetia.flyme.hook.HookTests.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.android.systemui.qs.QSDetailItems;
import com.android.systemui.qs.tiles.CellularTile;
import com.meizu.keyguard.auto_color.AutoColorUtil;
import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.tools.policy.ShareManager;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class AppearanceHooksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Load parameters naming SystemUI with the test's class loader, so the hook resolves the
     * test's own CellularTile classes.
     */
    private static XC_LoadPackage.LoadPackageParam systemUi() {
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = ConstUtils.SYSTEM_UI_PACKAGE_NAME;
        lpparam.classLoader = AppearanceHooksTest.class.getClassLoader();
        return lpparam;
    }

    @Test
    public void simPanelListsEachActiveSimAndSwitchesData() throws Throwable {
        // SIM 1 is empty: the SIMs sit in the second and third slots.
        SubscriptionInfo second = SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(1).setDisplayName("联通").buildSubscriptionInfo();
        SubscriptionInfo third = SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(2).setDisplayName("电信").buildSubscriptionInfo();
        shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(second, third);
        // Default data is id 7, the third slot, so the second item is the only one expected to
        // allow disconnecting.
        org.robolectric.shadows.ShadowSubscriptionManager.setDefaultDataSubscriptionId(7);
        new DataSwitchHook().handleLoadPackage(systemUi(), null, null);

        CellularTile tile = new CellularTile();
        CellularTile.CellularDetailAdapter panel = tile.new CellularDetailAdapter();
        ViewGroup parent = new FrameLayout(context);
        // Creates the detail view first, then updates the items, and reads panel.mItems only after
        // both have run.
        call(CellularTile.CellularDetailAdapter.class.getMethod("createDetailView", Context.class, View.class, ViewGroup.class),
                panel, context, null, parent);
        call(CellularTile.CellularDetailAdapter.class.getMethod("updateItems"), panel);

        QSDetailItems.Item[] items = panel.mItems.items;
        assertEquals(2, items.length);
        // Each label is "卡", the slot index plus one, an underscore and the display name: slot 1
        // gives 卡2_, slot 2 gives 卡3_.
        assertEquals("卡2_联通", items[0].line1);
        assertEquals("卡3_电信", items[1].line1);
        assertEquals(false, items[0].canDisconnect);
        assertEquals(true, items[1].canDisconnect);

        // Clicking the non-data SIM's item leaves detailShown at FALSE, so the detail panel is
        // closed after the switch.
        call(CellularTile.CellularDetailAdapter.class.getMethod("onDetailItemClick", QSDetailItems.Item.class), panel, items[0]);
        assertEquals(Boolean.FALSE, tile.detailShown);
    }

    @Test
    public void keyguardLabelTakesTheChosenColourWithoutNotifications() throws Throwable {
        // Clears the ShareManager singleton and grants the config permission before the hook
        // installs, so a new instance is created for this test's application.
        XposedHelpers.setStaticObjectField(ShareManager.class, "instance", null);
        shadowOf((android.app.Application) context).grantPermissions(ShareManager.CONFIG_PERMISSION);
        new KeyguardLabelColorHook().installHooks(AutoColorUtil.class, null,
                write(defaultPrefs(), ConstUtils.KEYGUARD_LABEL_COLOR, "#ff00ff00"), null);
        AutoColorUtil util = new AutoColorUtil(context);
        // Runs the constructor's callbacks on an instance already built, with the same context.
        call(AutoColorUtil.class.getConstructor(Context.class), util, context);
        Method color = AutoColorUtil.class.getMethod("getCurrentColor", boolean.class, int.class);
        // With no notification the chosen colour 0xff00ff00 comes back; with one, the result is
        // 0xffffffff instead.
        assertEquals(0xff00ff00, call(color, util, false, 0));
        util.mHasNotification = true;
        assertEquals(0xffffffff, call(color, util, false, 0));
        // "0" keeps the automatic colour, live.
        util.mHasNotification = false;
        context.sendBroadcast(new Intent(ShareManager.CHANGE_ACTION).putExtra("name", ConstUtils.KEYGUARD_LABEL_COLOR).putExtra("value", "0"));
        // Idling the main looper delivers the change broadcast before the next getCurrentColor
        // call.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0xffffffff, call(color, util, false, 0));
    }
}
