package com.ccb.ccbnetpay.platform;

import android.app.Activity;

import com.ccb.ccbnetpay.message.CcbPayResultListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the bank pay SDK's pay platform (billing service). No payment can be made here:
 * pay() answers unpaid through onFailed. Only a test's own call to answerPaidForTest makes it
 * answer paid, with a result map that carries the order's params.
 */
public abstract class Platform {
    private static boolean sAnswerPaid;

    public enum PayStyle {
        ALI_APP_PAY
    }

    private final CcbPayResultListener mListener;
    private final String mParams;
    private final PayStyle mPayStyle;

    protected Platform(Builder<?> builder) {
        mListener = builder.mListener;
        mParams = builder.mParams;
        mPayStyle = builder.mPayStyle;
    }

    /** For tests only: whether pay() answers paid from now on. */
    public static void answerPaidForTest(boolean paid) {
        sAnswerPaid = paid;
    }

    /**
     * The listener is called before pay() returns and no payment page opens, whereas the bank's
     * SDK answers only after the user acts; the activity given to the builder is never used.
     */
    public void pay() {
        if (!sAnswerPaid) {
            mListener.onFailed("unpaid");
            return;
        }
        Map<String, String> result = new HashMap<>();
        result.put("SUCCESS", "Y");
        result.put("PARAMS", mParams);
        result.put("PAY_STYLE", String.valueOf(mPayStyle));
        mListener.onSuccess(result);
    }

    public abstract static class Builder<T extends Platform> {
        private CcbPayResultListener mListener;
        private String mParams;
        private PayStyle mPayStyle;

        public Builder<T> setActivity(Activity activity) {
            return this;
        }

        public Builder<T> setListener(CcbPayResultListener listener) {
            mListener = listener;
            return this;
        }

        public Builder<T> setParams(String params) {
            mParams = params;
            return this;
        }

        public Builder<T> setPayStyle(PayStyle payStyle) {
            mPayStyle = payStyle;
            return this;
        }

        public abstract T build();
    }
}
