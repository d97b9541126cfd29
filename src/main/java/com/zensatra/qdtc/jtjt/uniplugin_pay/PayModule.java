/*
 * Exposes payment and login calls to the uni-app JavaScript layer. Each of the three pay methods
 * reads "payString" from the options and builds a ccbnetpay platform object from three things: the
 * page's Activity, a result listener and that string. It then calls pay(). The listener logs what
 * came back and answers the JS callback with {"code":"success"} or {"code":"fail"}. loginAli
 * instead runs an AuthTask on a new thread and replies with the auth_code value cut out of the
 * returned result string. The calls share no state besides the module's SDK instance, and each
 * listener keeps its own callback.
 */
package com.zensatra.qdtc.jtjt.uniplugin_pay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.AuthTask;
import com.ccb.ccbnetpay.message.CcbPayResultListener;
import com.ccb.ccbnetpay.platform.CCBWXPayAPI;
import com.ccb.ccbnetpay.platform.CcbPayAliPlatform;
import com.ccb.ccbnetpay.platform.CcbPayUnionPlatform;
import com.ccb.ccbnetpay.platform.CcbPayWechatPlatform;
import com.ccb.ccbnetpay.platform.Platform;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class PayModule extends UniModule {
    private static final String TAG = "PayModule";

    /**
     * The bridge runs this on the UI thread. A missing "payString" gives null from getString, and
     * that null is passed on to setParams unchanged.
     */
    @UniJSMethod(uiThread = true)
    public void payUnionOrder(JSONObject options, final UniJSCallback callback) {
        String orderParam = options.getString("payString");
        Log.d(TAG, "支付插件接口请求参数: " + orderParam);
        // The page context must be an Activity; any other context makes this cast throw before the
        // payment starts.
        CcbPayUnionPlatform ccbPayUnionPlatform = new CcbPayUnionPlatform.Builder()
                .setActivity((Activity) mUniSDKInstance.getContext())
                .setListener(new CcbPayResultListener() {
                    @Override
                    public void onSuccess(Map map) {
                        Log.d(TAG, "支付插件接口请求成功: " + map);
                        // The SDK hands back a raw Map, so each entry is cast and logged on its
                        // own line.
                        for (Object i : map.entrySet()) {
                            Map.Entry item = (Map.Entry) i;
                            Log.d(TAG, "key:" + item.getKey() + "  value:" + item.getValue());
                        }
                        // A call made without a callback still pays, but its outcome is only
                        // logged. Each outcome answers with a code string alone; the SDK's map or
                        // error text is not forwarded.
                        if (callback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", "success");
                            callback.invoke(ret);
                        }
                    }

                    @Override
                    public void onFailed(String s) {
                        Log.d(TAG, "支付插件接口请求失败: " + s);
                        if (callback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", "fail");
                            callback.invoke(ret);
                        }
                    }
                })
                .setParams(orderParam)
                .build();
        // The outcome reaches JS only through the listener above.
        ccbPayUnionPlatform.pay();
    }

    @UniJSMethod(uiThread = true)
    public void payWechatOrder(JSONObject options, final UniJSCallback callback) {
        // The WeChat API singleton is initialised once, on the first call that finds no app id
        // set; later calls reuse it.
        if (CCBWXPayAPI.getInstance().getAppId() == null) {
            CCBWXPayAPI.getInstance().init(mUniSDKInstance.getContext(), "YOUR_WECHAT_APP_ID");
        }

        String orderParam = options.getString("payString");
        Log.d(TAG, "支付插件接口请求参数: " + orderParam);
        CcbPayWechatPlatform ccbPayWechatPlatform = new CcbPayWechatPlatform.Builder()
                .setActivity((Activity) mUniSDKInstance.getContext())
                .setListener(new CcbPayResultListener() {
                    @Override
                    public void onSuccess(Map map) {
                        Log.d(TAG, "支付插件接口请求成功: " + map);
                        for (Object i : map.entrySet()) {
                            Map.Entry item = (Map.Entry) i;
                            Log.d(TAG, "key:" + item.getKey() + "  value:" + item.getValue());
                        }
                        if (callback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", "success");
                            callback.invoke(ret);
                        }
                    }

                    @Override
                    public void onFailed(String s) {
                        Log.d(TAG, "支付插件接口请求失败: " + s);
                        if (callback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", "fail");
                            callback.invoke(ret);
                        }
                    }
                })
                .setParams(orderParam)
                .build();
        ccbPayWechatPlatform.pay();
    }

    @UniJSMethod(uiThread = true)
    public void payAliOrder(JSONObject options, final UniJSCallback callback) {
        // Same flow as payUnionOrder, except that the builder also sets a pay style.
        String orderParam = options.getString("payString");
        Log.d(TAG, "支付插件接口请求参数: " + orderParam);
        CcbPayAliPlatform ccbPayAliPlatform = new CcbPayAliPlatform.Builder()
                .setActivity((Activity) mUniSDKInstance.getContext())
                .setListener(new CcbPayResultListener() {
                    @Override
                    public void onSuccess(Map map) {
                        Log.d(TAG, "支付插件接口请求成功: " + map);
                        for (Object i : map.entrySet()) {
                            Map.Entry item = (Map.Entry) i;
                            Log.d(TAG, "key:" + item.getKey() + "  value:" + item.getValue());
                        }
                        if (callback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", "success");
                            callback.invoke(ret);
                        }
                    }

                    @Override
                    public void onFailed(String s) {
                        Log.d(TAG, "支付插件接口请求失败: " + s);
                        if (callback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("code", "fail");
                            callback.invoke(ret);
                        }
                    }
                })
                .setParams(orderParam)
                .setPayStyle(Platform.PayStyle.ALI_APP_PAY)//支付方式：支付宝App支付
                .build();
        ccbPayAliPlatform.pay();
    }

    @UniJSMethod(uiThread = true)
    public void loginAli(JSONObject options, final UniJSCallback callback) {
        // The value of "loginString" goes to authV2 unchanged.
        String authInfo = options.getString("loginString");
        // authV2 returns its result directly instead of through a listener, so it runs on a
        // separate thread rather than on the UI thread this method is entered on.
        Runnable authRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    AuthTask authTask = new AuthTask((Activity) mUniSDKInstance.getContext());
                    Map<String, String> result = authTask.authV2(authInfo, true);
                    // The "result" entry holds "&"-joined key=value pairs, for example
                    // success="true"&auth_code="x9"; an empty or missing entry ends the run
                    // without any reply.
                    String authResult = result.get("result");
                    if (!TextUtils.isEmpty(authResult)) {
                        String[] tokens = authResult.split("&");
                        for (String str : tokens) {
                            // Only the first token starting with auth_code is used, because the
                            // break stops the scan. If no token matches, the callback is never
                            // invoked.
                            if (str.startsWith("auth_code")) {
                                // The substring skips the key plus one separator character. For
                                // example, auth_code="x9" becomes "x9" in quotes here, and
                                // removeQuotes turns it into x9.
                                String auth_code = removeQuotes(str.substring("auth_code".length() + 1));
                                JSONObject ret = new JSONObject();
                                ret.put("code", auth_code);
                                // This reply is made on the worker thread, not the UI thread.
                                callback.invoke(ret);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * Strips at most one double quote from each end. For example, "x9" in quotes becomes x9, x9
     * with only a trailing quote also becomes x9, and null or empty input is returned unchanged.
     */
    private String removeQuotes(String content) {
        if (!TextUtils.isEmpty(content)) {
            if (content.startsWith("\"")) {
                // replaceFirst takes a regex, but a double quote has no special meaning there, and
                // the startsWith check means it removes the first character.
                content = content.replaceFirst("\"", "");
            }
            if (content.endsWith("\"")) {
                content = content.substring(0, content.length() - 1);
            }
        }
        return content;
    }
}
