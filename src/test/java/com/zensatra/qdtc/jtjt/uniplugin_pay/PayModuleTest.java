/*
 * Checks PayModule's three order methods and loginAli under Robolectric. Order answers come
 * synchronously. loginAli answers from another thread, so its tests wait in real time rather than
 * idling the looper. Platform's paid switch and CCBWXPayAPI's shared instance are global, so
 * tearDown resets both after every test.
 */
package com.zensatra.qdtc.jtjt.uniplugin_pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.ccb.ccbnetpay.platform.CCBWXPayAPI;
import com.ccb.ccbnetpay.platform.Platform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class PayModuleTest {
    /**
     * Copy-on-write because loginAli's answer is added from a thread other than the test's.
     */
    private final List<Object> mAnswers = new CopyOnWriteArrayList<>();
    private final UniJSCallback mCallback = mAnswers::add;
    private PayModule mModule;

    @Before
    public void setUp() {
        mModule = new PayModule();
        mModule.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        // Without this, a test that switched payment to paid would make the next test's orders
        // succeed.
        Platform.answerPaidForTest(false);
        // Resets the shared instance's app id, which payWechatOrderSetsTheAppIdOnlyOnce reads.
        CCBWXPayAPI.getInstance().init(null, null);
    }

    private static JSONObject options(String key, String value) {
        JSONObject options = new JSONObject();
        options.put(key, value);
        return options;
    }

    @Test
    public void unpaidOrdersAnswerFail() {
        // Payment is not marked paid here, so all three methods answer fail at once, in call
        // order.
        mModule.payUnionOrder(options("payString", "ORDERID=1"), mCallback);
        mModule.payWechatOrder(options("payString", "ORDERID=2"), mCallback);
        mModule.payAliOrder(options("payString", "ORDERID=3"), mCallback);
        assertEquals("[{\"code\":\"fail\"}, {\"code\":\"fail\"}, {\"code\":\"fail\"}]", mAnswers.toString());
    }

    @Test
    public void paidOrdersAnswerSuccess() {
        Platform.answerPaidForTest(true);
        mModule.payUnionOrder(options("payString", "ORDERID=1"), mCallback);
        mModule.payWechatOrder(options("payString", "ORDERID=2"), mCallback);
        mModule.payAliOrder(options("payString", "ORDERID=3"), mCallback);
        assertEquals("[{\"code\":\"success\"}, {\"code\":\"success\"}, {\"code\":\"success\"}]", mAnswers.toString());
    }

    @Test
    public void payWechatOrderSetsTheAppIdOnlyOnce() {
        mModule.payWechatOrder(options("payString", "ORDERID=2"), mCallback);
        // With no app id yet, payWechatOrder sets its own; once the app has set one, the module
        // keeps it.
        assertEquals("YOUR_WECHAT_APP_ID", CCBWXPayAPI.getInstance().getAppId());
        CCBWXPayAPI.getInstance().init(null, "set-by-app");
        mModule.payWechatOrder(options("payString", "ORDERID=2"), mCallback);
        assertEquals("set-by-app", CCBWXPayAPI.getInstance().getAppId());
    }

    @Test
    public void loginAliAnswersTheAuthCodeWithoutQuotes() throws InterruptedException {
        mModule.loginAli(options("loginString", "apiname=com.alipay.account.auth&app_id=1"), mCallback);
        // Polls up to 200 × 10 ms = 2 s for the answer.
        for (int i = 0; i < 200 && mAnswers.isEmpty(); i++) {
            Thread.sleep(10);
        }
        String code = ((JSONObject) mAnswers.get(0)).getString("code");
        // The code must be exactly 32 lowercase hex digits, so surrounding quotes would fail the
        // match.
        assertTrue(code, code.matches("[0-9a-f]{32}"));
    }

    @Test
    public void loginAliWithoutAuthCodeAnswersNothing() throws InterruptedException {
        mModule.loginAli(options("loginString", ""), mCallback);
        // Half a second passes with no answer: an empty loginString yields no auth code and so no
        // callback.
        Thread.sleep(500);
        assertEquals(0, mAnswers.size());
    }
}
