/*
 * A uni-app plugin module whose JavaScript-callable methods scan for, open and close a Bluetooth
 * lock through a BLELockManager, and open the system Bluetooth settings screen. The manager is
 * created on first use with this module as its result callback. btScan and btOpen store the
 * caller's callback, and notifyResult later answers it once with code and msg. btClose and
 * btOpenSetting clear the stored callback, so they get no reply and any pending one is dropped.
 */
package com.zensatra.qdtc.jtjt.uniplugin_blelock;

import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Bluetooth Lock Module
 */
public class BLELockModule extends UniModule implements BLELockManager.ResultCallback {
    private static final String TAG = "BLELockModule";

    /**
     * Created lazily by btScan, btOpen or btClose, then reused by later calls.
     */
    private BLELockManager mLockManager;
    /**
     * Holds only the newest scan/open callback; a newer call overwrites it, so an earlier caller
     * never hears back.
     */
    private UniJSCallback mUniJSCallback;

    @UniJSMethod(uiThread = true)
    public void btScan(JSONObject options, UniJSCallback callback) {
        if ( mLockManager == null ) {
            mLockManager = new BLELockManager(mUniSDKInstance.getContext(), this);
        }
        String lockName = options.getString("");
        Log.d(TAG, "\u84dd\u7259\u5730\u9501\u63d2\u4ef6: \u6267\u884cbtScan[" + lockName + "]");
        mUniJSCallback = callback;
        // Passing null as the secret is the only difference from the call btOpen makes.
        mLockManager.initialize(lockName, null);
    }

    @UniJSMethod(uiThread = true)
    public void btOpen(JSONObject options, UniJSCallback callback) {
        if ( mLockManager == null ) {
            mLockManager = new BLELockManager(mUniSDKInstance.getContext(), this);
        }
        String lockName = options.getString("");
        String secret = options.getString("");
        Log.d(TAG, "\u84dd\u7259\u5730\u9501\u63d2\u4ef6: \u6267\u884cbtOpen[" + lockName + ":***]");
        mUniJSCallback = callback;
        mLockManager.initialize(lockName, secret);
    }

    @UniJSMethod(uiThread = true)
    public void btClose(JSONObject options, UniJSCallback callback) {
        if ( mLockManager == null ) {
            mLockManager = new BLELockManager(mUniSDKInstance.getContext(), this);
        }
        Log.d(TAG, "\u84dd\u7259\u5730\u9501\u63d2\u4ef6: \u6267\u884cbtClose" );
        // Cleared before disconnecting, so results reported from here on are only logged.
        mUniJSCallback = null;
        mLockManager.disconnect();
    }

    @UniJSMethod(uiThread = true)
    public void btOpenSetting(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "\u84dd\u7259\u5730\u9501\u63d2\u4ef6: \u6267\u884cbtOpenSetting" );
        mUniJSCallback =  null;
        Intent intent = new Intent();
        // Needed when startActivity is called from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
        mUniSDKInstance.getContext().startActivity(intent);
    }

    /**
     * Wraps code and msg in a JSON object and invokes the stored callback once. It then clears the
     * callback, so repeat notifications are only logged until the next scan or open.
     */
    @Override
    public void notifyResult(int code, String msg) {
        Log.d(TAG, "" + code + ":" +msg + "]");
        if ( mUniJSCallback != null ) {
            JSONObject result = new JSONObject();
            result.put("code", code);
            result.put("msg", msg);
            mUniJSCallback.invoke(result);
            mUniJSCallback = null;
        }
    }
}
