package com.ccb.ccbnetpay.message;

import java.util.Map;

/**
 * Stand-in for the bank pay SDK's result listener (billing service).
 */
public interface CcbPayResultListener {
    void onSuccess(Map map);

    void onFailed(String msg);
}
