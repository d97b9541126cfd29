package com.ccb.ccbnetpay.platform;

import android.content.Context;

/**
 * Stand-in for the bank pay SDK's WeChat pay setup (billing service): it keeps the app id it is
 * given.
 */
public class CCBWXPayAPI {
    private static final CCBWXPayAPI INSTANCE = new CCBWXPayAPI();
    private String mAppId;

    public static CCBWXPayAPI getInstance() {
        return INSTANCE;
    }

    public String getAppId() {
        return mAppId;
    }

    public void init(Context context, String appId) {
        mAppId = appId;
    }
}
