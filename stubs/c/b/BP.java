/*
 * Stand-in for the Bmob Pay SDK (c.b.BP), a billing service that is not rebuilt. Every payment
 * answers unpaid (fail); only a test's own call to setPaidForTest may make the next one succeed.
 */
package c.b;

import android.content.Context;
import android.content.pm.PackageManager;

public class BP {
    /** Package of the WeChat payment plugin the SDK installs. */
    public static final String PLUGIN_PACKAGE = "com.bmob.app.sport";
    public static final int UNPAID = -1;

    private static String appId;
    private static String paidOrderId;

    public static void init(String id) {
        appId = id;
    }

    public static String getPaySdkVersion() {
        return "stand-in";
    }

    /** Version code of the installed payment plugin, 0 when it is not installed. */
    public static int getPluginVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PLUGIN_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** For tests only: the next payment succeeds with this order id. */
    public static void setPaidForTest(String orderId) {
        paidOrderId = orderId;
    }

    public static void pay(String subject, String body, double price, boolean alipay, PListener listener) {
        String orderId = paidOrderId;
        paidOrderId = null;
        // The SDK starts a real WeChat or Alipay payment; here nothing is paid, and without a
        // prior setPaidForTest the listener gets fail(UNPAID).
        if (orderId == null) {
            listener.fail(UNPAID, "unpaid");
            return;
        }
        listener.orderId(orderId);
        listener.succeed();
    }
}
