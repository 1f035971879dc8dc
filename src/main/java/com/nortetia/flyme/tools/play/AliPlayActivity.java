/*
 * Shows a purchase screen. It loads a bundled HTML page into the WebView and starts a
 * LicenseManager whose outcome arrives in onResult. It also wires buttons that copy either a fixed
 * payee account or an account@device tag to the clipboard. Payment buttons can be hidden by config
 * keys, and are disabled when the account name or device id is empty or when onResult rejects the
 * license. onResult reads payHelper, which onCreate assigns before calling refresh.
 */
package com.nortetia.flyme.tools.play;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.nortetia.flyme.common.utils.AppSignatureUtils;
import com.nortetia.flyme.common.utils.DeviceInfoUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.BaseActivity;
import com.nortetia.flyme.tools.policy.UpdateChecker;

public class AliPlayActivity extends BaseActivity implements LicenseManager.LicenseCallback {


    private LicenseManager payHelper;

    private String accountTag;


    /**
     * Hides the button only when the config value is exactly "0". A missing key falls back to "1",
     * so buttons stay visible by default.
     */
    private void hideIfDisabled(String key, int id) {
        String payStatus = UpdateChecker.getConfigOrDefault(key, "1");
        if (payStatus.equals("0")) {
            Button button = (Button) findViewById(id);
            button.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ali_play);

        setTitle(R.string.tab_buy);

        WebView webView = (WebView) findViewById(R.id.webview);

        webView.loadUrl("file:///android_asset/buy.html");

        payHelper = new LicenseManager(this);
        payHelper.setListener(this);
        payHelper.refresh();

        String deviceId = DeviceInfoUtils.getDeviceId2(this);
        String accountName = DeviceInfoUtils.getMeizuAccountName(this);
        // The tag is built before the empty check below, so it may contain a blank or null part.
        // The only reader is the activation listener, which is attached only after that check
        // passes.
        accountTag = accountName + "@" + deviceId;


        hideIfDisabled("weixin_play", R.id.wx_play);
        hideIfDisabled("ali_play", R.id.ali_play);


        // If either value is empty, all three buttons are disabled, and returning here leaves the
        // transfer and activation click listeners unset.
        if (StringUtils.isEmptyOrNullString(deviceId, true) || StringUtils.isEmptyOrNullString(accountName, true)) {
            ((Button) findViewById(R.id.ali_play)).setEnabled(false);
            ((Button) findViewById(R.id.activation)).setEnabled(false);
            ((Button) findViewById(R.id.wx_play)).setEnabled(false);
            Toast.makeText(this, R.string.no_account, Toast.LENGTH_LONG).show();
            return;
        }


        ((Button) findViewById(R.id.ali_play_transfer)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ClipboardManager cm = (ClipboardManager) AliPlayActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data = ClipData.newPlainText(null, "payee@pay.example");
                cm.setPrimaryClip(data);
                Toast.makeText(AliPlayActivity.this, "复制支付宝账号成功", Toast.LENGTH_LONG).show();
            }
        });


        // This lookup is null-checked, so a layout without the activation button simply gets no
        // listener.
        Button button = ((Button) findViewById(R.id.activation));
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager cm = (ClipboardManager) AliPlayActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText(null, accountTag);
                    cm.setPrimaryClip(data);
                    Toast.makeText(AliPlayActivity.this, "复制设备信息成功", Toast.LENGTH_LONG).show();

                }
            });
        }


    }

    @Override
    public void onResult(int requestCode, int resultCode, String reason) {
        // A result is treated as not matching when either code differs from the value payHelper
        // returns. In that case payment is disabled only on a build whose Build.DISPLAY contains
        // "yunos" in any letter case; otherwise nothing changes.
        if (requestCode != payHelper.getAppId() || resultCode != payHelper.getSaltRounds()) {
            //check yunos
            String verson = Build.DISPLAY;

            if (StringUtils.isNotEmpty(verson) && verson.toLowerCase().contains("yunos")) {
                ((Button) findViewById(R.id.ali_play)).setEnabled(false);
                ((Button) findViewById(R.id.wx_play)).setEnabled(false);
                Toast.makeText(this, R.string.is_yunos, Toast.LENGTH_LONG).show();
                return;
            }
            return;
        }
        // Even when both codes match, both payment buttons are disabled if the account check
        // fails.
        if (!AppSignatureUtils.isMeizuAccountValid(this)) {
            ((Button) findViewById(R.id.ali_play)).setEnabled(false);
            ((Button) findViewById(R.id.wx_play)).setEnabled(false);
            Toast.makeText(this, R.string.is_buy_summary, Toast.LENGTH_LONG).show();
            return;
        }
    }


}
