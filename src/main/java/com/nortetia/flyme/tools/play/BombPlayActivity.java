/*
 * Purchase screen that pays through BP. onCreate calls BP.init with U's getPlayId, hides the
 * manual-transfer buttons and wires the Alipay and WeChat buttons to startPay. startPay checks the
 * chosen client app, and for WeChat a plugin version, then shows progress, launches the plugin
 * activity and calls BP.pay. The callbacks of BP.pay store the order id and, on success, record
 * the purchase through LicenseManager. The plugin APK is installed from a bundled asset or removed
 * from the options menu, and the license is refreshed on create and on every focus gain, with
 * onResult applying the same checks as the Alipay screen.
 */
package com.nortetia.flyme.tools.play;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import c.b.BP;
import c.b.PListener;

import com.nortetia.flyme.common.utils.AppSignatureUtils;
import com.nortetia.flyme.common.utils.AppStoreUtils;
import com.nortetia.flyme.common.utils.DeviceInfoUtils;
import com.nortetia.flyme.common.utils.FileUtils;
import com.nortetia.flyme.common.utils.PackageUtils;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.okhttp.U;
import com.nortetia.flyme.tools.R;
import com.nortetia.flyme.tools.base.BaseActivity;

import java.io.File;
import java.io.InputStream;

public class BombPlayActivity extends BaseActivity implements LicenseManager.LicenseCallback {


    /**
     * Created lazily by showProgress and then reused, so every message goes to the same single
     * dialog.
     */
    ProgressDialog progressDialog;
    private Activity activity = this;
    /**
     * 插件最小支持版本
     */
    private int minPluginVersion = 7;

    private String accountTag;
    private LicenseManager payHelper;
    /**
     * Set by the orderId callback and read by succeed. It stays null if succeed arrives without an
     * earlier orderId call.
     */
    private String orderId;


    /**
     * Any exception from dismiss is caught and printed rather than propagated to the payment
     * callback that called this.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calling this again while the dialog is showing only replaces its text. Any failure to build
     * or show the dialog is silently ignored.
     */
    private void showProgress(String message) {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(true);
            }
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * true selects Alipay and false selects WeChat. Each path returns early, with a toast, when
     * the client app is missing. WeChat also needs a plugin version of at least minPluginVersion:
     * version 0 or 6 shows a toast, starts installPlugin and stops, while version 7 proceeds.
     */
    private void startPay(boolean isClickByAlipay) {

        /**
         * 这里检查支付宝/微信客户端是否安装
         *
         * */
        if (isClickByAlipay) {
            // ensureAppInstalled returns false whenever the package is absent, after it has
            // already opened a store page or browser, so this toast follows that screen.
            if (!ensureAppInstalled("com.eg.android.AlipayGphone", "https://www.alipay.com")) {
                Toast.makeText(activity, "请安装支付宝客户端", Toast.LENGTH_SHORT).show();
                return;
            }

        } else {
            if (!ensureAppInstalled("com.tencent.mm", "http://weixin.qq.com")) {
                Toast.makeText(activity, "请安装微信客户端", Toast.LENGTH_SHORT).show();
                return;
            }
            /**
             * 这里在检查下微信插件是否安装
             *
             * */
            int pluginVersion = BP.getPluginVersion(this);
            if (pluginVersion < minPluginVersion) {// 为0说明未安装支付插件, 否则版本太低需要升级
                Toast.makeText(activity,
                        (pluginVersion == 0 ? "监测到本机尚未安装支付插件,无法进行支付,请先安装插件(无流量消耗)"
                                : "监测到本机的支付插件不是最新版,最好进行更新,请先更新插件(无流量消耗)"),
                        Toast.LENGTH_SHORT).show();
                installPlugin();
                return;
            }
        }

        showProgress("正在获取订单..." + "\n" + "SDK版本号:" + BP.getPaySdkVersion());

        // amount is copied into a local here, so the succeed callback records the same value that
        // was passed to BP.pay.
        String subject = getAppName();
        float amount = getAmount();

        // 启动支付插件
        try {

            // Opens the plugin activity by explicit component before paying. Any failure, for
            // example the component not existing, is only printed, and payment still continues.
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName cn = new ComponentName("com.bmob.app.sport",
                    "com.bmob.app.sport.wxapi.BmobActivity");
            i.setComponent(cn);
            startActivity(i);

        } catch (Throwable e) {
            e.printStackTrace();
        }


        BP.pay(subject, getAccountTag(), amount, isClickByAlipay, new PListener() {
                    @Override
                    public void unknow() {
                        Toast.makeText(activity, "支付结果未知,请稍后手动查询", Toast.LENGTH_SHORT).show();
                        dismissProgress();
                    }


                    @Override
                    public void succeed() {
                        dismissProgress();
                        Toast.makeText(activity, "支付成功!", Toast.LENGTH_SHORT).show();

                        // Records the order id captured earlier by the orderId callback, together
                        // with the amount and the flags false and true.
                        payHelper.recordPurchase(orderId, amount, false, true);
                    }

                    @Override
                    public void orderId(String oreder) {
                        orderId = oreder;
                        showProgress("获取订单成功!请等待跳转到支付页面~");
                    }

                    @Override
                    public void fail(int code, String reason) {
                        // Only code -3 triggers a plugin reinstall with its own toast. Other codes
                        // show no message, and every failure dismisses the progress dialog.
                        if (code == -3) {
                            Toast.makeText(
                                    activity,
                                    "监测到你尚未安装支付插件,无法进行支付,请先安装插件(已打包在本地,无流量消耗),安装结束后重新支付",
                                    Toast.LENGTH_SHORT).show();
                            installPlugin();
                        }
                        dismissProgress();
                    }
                }

        );
    }

    /**
     * Returns true only when the package lookup succeeds. When the package is missing, it first
     * tries AppStoreUtils, then opens WebPageUrl in a browser, and finally shows a toast if both
     * fail. All three of these paths return false.
     */
    private boolean ensureAppInstalled(String packageName, String WebPageUrl) {
        boolean installed = false;
        try {
            this.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                AppStoreUtils.openInMeizuStore(this, packageName);
            } catch (Exception e1) {
                //如果打不开应用商店，打开浏览器
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(WebPageUrl));
                    startActivity(intent);
                } catch (Exception e2) {
                    Toast.makeText(this, "您的手机上没有没有应用市场也没有浏览器，我也是醉了，你去想办法安装支付宝/微信吧", Toast.LENGTH_SHORT).show();
                }
            }
        }
        return installed;
    }


    /**
     * 获取支付的价格
     */
    private float getAmount() {
        return amount;
    }

    /**
     * Never reassigned in this class, so every payment uses 5.0.
     */
    private float amount = 5.0f;// 5元自己可以设置


    /**
     * Only opens the system uninstall prompt for the plugin package and does not wait for the
     * outcome.
     */
    void uninstallPlugin() {
        Uri packageURI = Uri.parse("package:com.bmob.app.sport");
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
    }

    /**
     * 安装插件
     */
    void installPlugin() {

        try {
            // Copies the bundled bp.db asset into the external update directory under the name
            // BmobPlugin.apk, creating the directory if needed, then starts the installer on that
            // file. Any failure shows the exception message as a toast.
            InputStream is = getAssets().open("bp.db");
            File file = FileUtils.getExternalAppDir("update", false);
            if (!file.exists()) {
                file.mkdirs();
            }
            File bpPkg = new File(file, "BmobPlugin.apk");
            FileUtils.copyStreamToFile(is, bpPkg);
            PackageUtils.startInstall(this, bpPkg);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    protected String getAccountTag() {
        return accountTag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ali_play);

        setTitle(R.string.tab_buy);

        WebView webView = (WebView) findViewById(R.id.webview);

        // Same layout as the Alipay screen, but with its own bundled page.
        webView.loadUrl("file:///android_asset/buy_bmop.html");

        payHelper = new LicenseManager(this);
        payHelper.setListener(this);
        payHelper.refresh();

        String deviceId = DeviceInfoUtils.getDeviceId2(this);
        String accountName = DeviceInfoUtils.getMeizuAccountName(this);
        accountTag = accountName + "@" + deviceId;

        ((Button) findViewById(R.id.ali_play_transfer)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.activation)).setVisibility(View.GONE);


        // BP.init runs before the account check, so it also runs when payment ends up disabled.
        BP.init(new U().getPlayId());



        // An empty account name or device id disables both payment buttons and returns before any
        // click listener is attached.
        if (StringUtils.isEmptyOrNullString(deviceId, true) || StringUtils.isEmptyOrNullString(accountName, true)) {
            ((Button) findViewById(R.id.ali_play)).setEnabled(false);
            ((Button) findViewById(R.id.wx_play)).setEnabled(false);
            Toast.makeText(this, R.string.no_account, Toast.LENGTH_LONG).show();
            return;
        }

        ((Button) findViewById(R.id.wx_play)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.wx_play)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPay(false);

            }
        });

        ((Button) findViewById(R.id.ali_play)).setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.ali_play)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPay(true);

            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.play_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not handled by the switch.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.uninstall:
                uninstallPlugin();
                break;
            case R.id.install:
                installPlugin();
                break;
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Refreshing on each focus gain means onResult can run many times while the activity
        // lives, for example after the payment plugin or the installer screen closes.
        if (hasFocus) {
            payHelper.refresh();
        }
    }

    /**
     * 商品标题,此处默认使用应用名称
     */
    protected String getAppName() {
        return getResources().getString(R.string.app_name);
    }


    @Override
    public void onResult(int requestCode, int resultCode, String reason) {
        // Same decision as the Alipay screen. A mismatch disables payment only on YunOS builds,
        // and a match still requires a valid account.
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
        if (!AppSignatureUtils.isMeizuAccountValid(this)) {
            ((Button) findViewById(R.id.ali_play)).setEnabled(false);
            ((Button) findViewById(R.id.wx_play)).setEnabled(false);
            Toast.makeText(this, R.string.is_buy_summary, Toast.LENGTH_LONG).show();
            return;
        }
    }
}
