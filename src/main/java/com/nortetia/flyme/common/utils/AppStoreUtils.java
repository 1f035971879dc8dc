package com.nortetia.flyme.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppStoreUtils {
    public static void openInMarket(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public static void openInMeizuStore(Context context, String packageName) {
        // Uses the store app only when packageName is already installed; otherwise any handler of
        // the market scheme gets the request.
        if(PackageUtils.isPackageInstalled(context, packageName)) {
            Uri uri = Uri.parse("http://app.meizu.com/apps/public/detail?package_name=" + packageName);

            Intent it = new Intent(Intent.ACTION_VIEW,uri);
            it.setPackage("com.meizu.mstore");
            context.startActivity(it);
        }else{
            openInMarket(context, packageName);
        }
    }
}
