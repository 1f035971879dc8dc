/*
 * Tests the payment screens against a server from AppTestSupport.startNotFoundServer. The first
 * test adds an account and installs a package under the payment app's name, taps pay, and checks
 * that no success toast appears and no licence decodes from the app's preference file. The other
 * tests check that pay is disabled without an account, and that manual payment copies an
 * activation code to the clipboard.
 */
package com.nortetia.flyme.tools.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.Button;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.tools.AppTestSupport;
import com.nortetia.flyme.tools.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    /**
     * Created in setUp and shut down in tearDown for every test.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startNotFoundServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void bmobPayAnswersUnpaidAndNoLicenceIsStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An account has to exist before the activity is built; the no-account test shows pay is
        // disabled otherwise.
        AppTestSupport.addAccount(context);
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        // Installs a package under that name so the activity finds the payment app on the device.
        shadowOf(context.getPackageManager()).installPackage(alipay);

        BombPlayActivity activity = Robolectric.buildActivity(BombPlayActivity.class).setup().get();
        ((Button) activity.findViewById(R.id.ali_play)).performClick();
        AppTestSupport.waitFor(() -> true);
        assertFalse("支付成功!".equals(ShadowToast.getTextOfLatestToast()));
        // The file name is appDirName followed by DEF_PREFERENCES. decodeLicenseString returning
        // false means that file holds no valid licence.
        SharedPreferences prefs = context.getSharedPreferences(FileUtils.appDirName + ConstUtils.DEF_PREFERENCES, 0);
        assertFalse(LicenseManager.decodeLicenseString(prefs, context.getResources(), context.getPackageResourcePath()));
    }

    @Test
    public void bmobPayNeedsAnAccount() {
        BombPlayActivity activity = Robolectric.buildActivity(BombPlayActivity.class).setup().get();
        // Without an account the check runs at creation: the button is disabled and the no_account
        // toast is shown.
        assertFalse(activity.findViewById(R.id.ali_play).isEnabled());
        assertEquals(activity.getString(R.string.no_account), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualPaymentCopiesTheActivationCode() {
        Context context = RuntimeEnvironment.getApplication();
        AppTestSupport.addAccount(context);
        AliPlayActivity activity = Robolectric.buildActivity(AliPlayActivity.class).setup().get();
        // The click puts the activation code on the clipboard. The expected text follows from the
        // account that addAccount sets up in this environment.
        activity.findViewById(R.id.activation).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("12345678@860000000000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
