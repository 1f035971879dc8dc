/*
 * Replaces a SIM panel's detail list with one entry per active SIM, and switches the default data
 * SIM when an entry is chosen. attach must run first, because it stores the context and
 * SubscriptionManager that the other methods use. injectSimItems builds the entries by reflection
 * on the panel's item class and stores each subscription id in the entry's tag. onSimItemSelected
 * reads that tag back to set the default data subscription. The lifecycle callbacks do nothing.
 */
package com.nortetia.flyme.hook.telephony;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.List;

import static de.robv.android.xposed.XposedHelpers.callMethod;
import static de.robv.android.xposed.XposedHelpers.callStaticMethod;
import static de.robv.android.xposed.XposedHelpers.getObjectField;
import static de.robv.android.xposed.XposedHelpers.newInstance;
import static de.robv.android.xposed.XposedHelpers.setBooleanField;
import static de.robv.android.xposed.XposedHelpers.setObjectField;

public class DataSimHook implements SimPanelHook.HookCallback{
	private Context context;
	SubscriptionManager subscriptionManager;

	@Override
	public void attach(Context context, Resources res, WeakReference view) {
		this.context = context;
		subscriptionManager = SubscriptionManager.from(context);
	}

    public static int getDefaultDataSubId() {
        // The hidden getter took its public name in API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return SubscriptionManager.getDefaultDataSubscriptionId();
        }
        // Below API 24 the hidden static method is called by reflection.
        return (int) callStaticMethod(SubscriptionManager.class, "getDefaultDataSubId");
    }
	@Override
	public void onBeforeOnCreate(MethodHookParam param) {
		
	}

	@Override
	public void onAfterOnCreate(MethodHookParam param) {
		
	}

	@Override
	public void onBeforeOnResume(MethodHookParam param) {
		
	}

	@Override
	public void onAfterOnResume(MethodHookParam param) {
		
	}

	@Override
	public void injectSimItems(MethodHookParam param, Class<?> itemClass) {

		// With one active subscription or none, nothing is set and the original method runs
		// unchanged.
		if(subscriptionManager.getActiveSubscriptionInfoCount()>1) {
			List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
			Object networkModeItems = Array.newInstance(itemClass, activeSubscriptionInfoList.size());
			int defaultDataSubId = getDefaultDataSubId();
			// 按卡槽位置为每张SIM卡生成一个条目
			for (int index = 0; index < activeSubscriptionInfoList.size(); index++) {
				int subId = activeSubscriptionInfoList.get(index).getSubscriptionId();
				// Slot indexes are 0-based, so the label is one higher. Example: a SIM named X in
				// slot 1 gets the label 卡2_X.
				int position = activeSubscriptionInfoList.get(index).getSimSlotIndex() + 1;
	            Object item = newInstance(itemClass);
	            setObjectField(item, "line1", "卡" + position + "_" + activeSubscriptionInfoList.get(index).getDisplayName());
	            setObjectField(item, "tag", subId);
	            // canDisconnect is set only on the entry for the current data subscription.
	            setBooleanField(item, "canDisconnect", defaultDataSubId == subId);
	            // Items are stored in list order; the label carries the slot.
	            Array.set(networkModeItems, index, item);
	        }
			
	        Object detailItems = getObjectField(param.thisObject, "mItems");
	        callMethod(detailItems, "setItems", new Object[] { networkModeItems });
	
	        // Setting a result skips the original method, so its own list does not replace these
	        // entries.
	        param.setResult(null);
		}
	}

	@Override
	public void onSimItemSelected(MethodHookParam param, Object tile) {

		if(tile != null){
	        // The subscription id comes from the tag that injectSimItems stored on the entry in
	        // param.args[0]; the tile only gates the switch and closes its detail.
	        int subId = (int) getObjectField(param.args[0], "tag");
	        // setDefaultDataSubId is a hidden method, so it is called by reflection.
	        callMethod(subscriptionManager, "setDefaultDataSubId", new Object[] { subId });
	        callMethod(tile, "showDetail", new Object[] { false });
	        param.setResult(null);
		}
	}

}
