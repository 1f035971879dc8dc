/*
 * Fills a navigation header once it is inflated: phone_num gets a string resource decrypted by
 * DesCipher with the package name plus an activation label, and user_name gets the account name or
 * a login prompt. The account read there is kept for getKey, which combines it with the app's
 * version code into an integer and returns 0 while no account is set. setPurchase later replaces
 * the phone_num text with a given string and the current activation label.
 */
package com.nortetia.flyme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortetia.flyme.common.utils.ConstUtils;
import com.nortetia.flyme.common.utils.DeviceInfoUtils;
import com.nortetia.flyme.common.utils.DesCipher;
import com.nortetia.flyme.common.utils.StringUtils;
import com.nortetia.flyme.tools.R;

public class NavHeaderView extends LinearLayout {
    private String account;

    public NavHeaderView(Context context) {
        super(context);
    }

    public NavHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavHeaderView(Context context, AttributeSet attrs, int styleRes) {
        super(context, attrs, styleRes);
    }

    /**
     * Sums the account's hash, the hash of the MD5 of account plus version code, and the version
     * code modulo that hash, with int overflow wrapping; a sum of 0 becomes the account hash
     * modulo 100, which can itself be 0 or negative.
     */
    public int getKey() {
    	if (this.account != null) {
            String md5 = StringUtils.md5(this.account + getVersionCode());
            if (md5 != null) {
                int key = (this.account.hashCode() + md5.hashCode())
                        + (getVersionCode() % md5.hashCode());
                return key == 0 ? this.account.hashCode() % 100 : key;
            }
        }
        return 0;
	}
    public int getVersionCode() {
        try {
            return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure of the package lookup yields -1, and getKey then uses -1 in its hash.
            return -1;
        }
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        TextView userName = (TextView) findViewById(R.id.user_name);
        TextView phoneNum = (TextView) findViewById(R.id.phone_num);

        final String securityCode = this.getContext().getString(R.string.un_buy);

        final String result = new DesCipher(this.getContext().getPackageName()).decrypt(securityCode);
        int Y = ConstUtils.isActivation ? R.string.is_use : R.string.un_use;

        phoneNum.setText(result + "("+this.getContext().getString(Y) + ")");
        try {
            // If the account lookup throws, account stays null, so getKey returns 0 and the login
            // prompt is shown.
            account = DeviceInfoUtils.getMeizuAccountName(this.getContext());
            String accountText = this.getContext().getString(R.string.login_flyme_accout);
            userName.setText(StringUtils.isNotEmpty(account) ? account : accountText);
        } catch (Throwable e) {
        	userName.setText(R.string.login_flyme_accout);
            e.printStackTrace();
        }
    }

    public void setPurchase(String result) {
        int Y;
        final TextView phoneNum = (TextView) this.findViewById(R.id.phone_num);
        // A null or empty result, or a layout without phone_num, leaves the text unchanged.
        if (phoneNum == null || !StringUtils.isNotEmpty(result)) {
            return;
        }
        if (ConstUtils.isActivation) {
            Y = R.string.is_use;
        } else {
            Y = R.string.un_use;
        }
        phoneNum.setText(result + "(" + getContext().getString(Y) + ")");
    }
}
