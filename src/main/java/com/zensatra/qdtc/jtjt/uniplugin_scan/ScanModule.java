/*
 * Connects JavaScript to a QR scanning screen and an image decoding path, with results coming back
 * as events on the default EventBus. scanQRCode and captureQRCode store the callback and open
 * CaptureActivity with a "tips" extra when camera permission is granted. chooseQRCode hands the
 * "path" option to CaptureActivity.onChooseResult when storage read permission is granted. A
 * QRCodeEvent or ChooseEvent arriving later answers the stored callback with a "method" field and
 * then clears it, so each request gets at most one reply.
 */
package com.zensatra.qdtc.jtjt.uniplugin_scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.zensatra.qdtc.jtjt.uniplugin_scan.zxing.android.CaptureActivity;
import com.ypy.eventbus.EventBus;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class ScanModule extends UniModule {
    private static final String TAG = "ScanModule";
    /**
     * Holds only the latest request's callback; a new call overwrites any reply still pending, and
     * null means nothing is waiting.
     */
    private UniJSCallback mUniJSCallback;

    @UniJSMethod(uiThread = true)
    public void scanQRCode(JSONObject options, UniJSCallback callback) {
        // scanQRCode and chooseQRCode register for events. Results for captureQRCode arrive only
        // after scanQRCode has run once. The guard stops the same subscriber from being registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        String tips = options.getString("tips");
        Log.d(TAG, "扫码插件: 执行scanQRCode");
        mUniJSCallback = callback;
        // Without camera permission the reply is {"method":"camera"} at once; the permission is
        // not requested from here.
        if (checkPermission(Manifest.permission.CAMERA)) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), CaptureActivity.class);
            intent.putExtra("tips", tips);
            mUniSDKInstance.getContext().startActivity(intent);
        } else {
            Log.d(TAG, "扫码插件: 回调camera");
            if (mUniJSCallback != null) {
                JSONObject ret = new JSONObject();
                ret.put("method", "camera");
                mUniJSCallback.invoke(ret);
                mUniJSCallback = null;
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void captureQRCode(JSONObject options, UniJSCallback callback) {
        String tips = options.getString("tips");
        Log.d(TAG, "扫码插件: 执行captureQRCode");
        mUniJSCallback = callback;
        // Unlike scanQRCode, a missing permission gives no reply and leaves this callback stored,
        // so the next result event answers it.
        if (checkPermission(Manifest.permission.CAMERA)) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), CaptureActivity.class);
            intent.putExtra("tips", tips);
            mUniSDKInstance.getContext().startActivity(intent);
        }
    }

    @UniJSMethod(uiThread = true)
    public void chooseQRCode(JSONObject options, UniJSCallback callback) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        Log.d(TAG, "扫码插件: 执行chooseQRCode");
        mUniJSCallback = callback;
        // Without storage read permission nothing happens and the callback stays stored.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            CaptureActivity.onChooseResult((Activity) mUniSDKInstance.getContext(), options.getString("path"));
        }
    }

    /**
     * The runtime calls this when the page's activity is destroyed: the module stops taking events.
     */
    @Override
    public void onActivityDestroy() {
        // After this no events arrive until scanQRCode or chooseQRCode registers the module again.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The bus finds this handler by its onEventMainThread name and runs it on the main thread.
     */
    public void onEventMainThread(QRCodeEvent event) {
        Log.d(TAG, "扫码插件: 回调识别结果 >>> " + event.content);
        if (mUniJSCallback != null) {
            JSONObject ret = new JSONObject();
            ret.put("method", "result");
            ret.put("content", event.content);
            mUniJSCallback.invoke(ret);
            mUniJSCallback = null;
        }
    }

    public void onEventMainThread(ChooseEvent event) {
        // A Handler built with no argument uses the current thread's looper, here the main one, so
        // the album reply is posted 600 ms later on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "扫码插件: 回调album");
                if (mUniJSCallback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("method", "album");
                    mUniJSCallback.invoke(ret);
                    mUniJSCallback = null;
                }
            }
        }, 600);
    }

    /**
     * 检查权限(判断已有权限数组中是否包含指定权限)
     *
     * @param permissions 需要申请的权限(如果群组中存在一个未允许的权限，就当做所有权限都需要申请)
     * @return true为已经获取了权限-false为需要申请权限
     */
    private boolean checkPermission(String... permissions) {
        PackageManager packageManager = mUniSDKInstance.getContext().getPackageManager();
        // An empty argument list returns true; the first permission not granted to this package
        // returns false.
        for (String permission : permissions) {
            if (PackageManager.PERMISSION_GRANTED != packageManager.checkPermission(permission, mUniSDKInstance.getContext().getPackageName())) {
                return false;
            }
        }
        return true;
    }
}
