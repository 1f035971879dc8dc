/*
 * Overrides SystemUI resource values from module settings when its resources are initialised: an
 * optional status bar icon padding in dp, and the quick settings grid size, meaning rows, columns
 * and an enabled tile count derived from them. canHandlePackage limits the hook to the SystemUI
 * package, so the replacements never touch other apps.
 */
package com.nortetia.flyme.hook.resources;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XResources;
import android.util.TypedValue;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FlymeVersion;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.xposed.HookEntrance;

import de.robv.android.xposed.callbacks.XC_InitPackageResources;

public class StatusBarResourceHook implements HookEntrance.ResourceHook {
    @Override
    public void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam, SharedPreferences moduleSettings, Resources moduleResources) {
        // The padding depends on FlymeVersion.isFlyme6(): -1.5 dp when it returns true and 0.6 dp
        // otherwise, both given in dip units.
        if (moduleSettings.getBoolean(ConstUtils.STATUS_BAR_REDUCE_ICON_PADDING, false)) {
            float replacementValue;
            if (FlymeVersion.isFlyme6()) {
                replacementValue = -1.5f;
            } else {
                replacementValue = 0.6f;
            }
            resparam.res.setReplacement(ConstUtils.SYSTEM_UI_PACKAGE_NAME, "dimen", "status_bar_icon_padding", new XResources.DimensionReplacement(replacementValue, TypedValue.COMPLEX_UNIT_DIP));
        }

        // Both settings are stored as strings, and -1 marks a value that is unset or fails to
        // parse. The grid block is skipped entirely only when both are -1.
        int newRowNum = StringUtils.parseIntOrDefault(moduleSettings.getString(ConstUtils.CONTROL_LAYOUT_ROW_NUM, null), -1);
        int newColumnNum = StringUtils.parseIntOrDefault(moduleSettings.getString(ConstUtils.CONTROL_LAYOUT_COLUMN_NUM, null), -1);
        if (newRowNum != -1 || newColumnNum != -1) {
            int enableTileNum;

            // When only one dimension is set, the tile count assumes 3 rows or 4 columns for the
            // other. For example, columns=5 alone gives 15 tiles, rows=2 alone gives 8, and rows=2
            // with columns=5 gives 10.
            if (newRowNum != -1 && newColumnNum != -1) {
                enableTileNum = newRowNum * newColumnNum;
            } else if (newColumnNum != -1) {
                enableTileNum = newColumnNum * 3;
            } else {
                enableTileNum = newRowNum * 4;
            }

            resparam.res.setReplacement(ConstUtils.SYSTEM_UI_PACKAGE_NAME, "integer", "quick_settings_enabled_tiles_num", enableTileNum);
            // Rows and columns are replaced only when set, so an unset dimension keeps the
            // package's own resource value.
            if (newRowNum != -1) {
                resparam.res.setReplacement(ConstUtils.SYSTEM_UI_PACKAGE_NAME, "integer", "quick_settings_max_rows", newRowNum);
            }
            if (newColumnNum != -1) {
                resparam.res.setReplacement(ConstUtils.SYSTEM_UI_PACKAGE_NAME, "integer", "quick_settings_num_columns", newColumnNum);
            }
        }
    }

    @Override
    public boolean canHandlePackage(XC_InitPackageResources.InitPackageResourcesParam resparam, SharedPreferences moduleSettings, Resources moduleResources) {
        return resparam.packageName.equals(ConstUtils.SYSTEM_UI_PACKAGE_NAME);
    }
}
