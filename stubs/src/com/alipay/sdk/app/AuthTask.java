package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Alipay's auth (sign-in service). It answers as a user who agrees: "result" holds
 * "&"-separated key=value pairs with auth_code in double quotes, the code made from the auth info
 * it is given. Empty auth info is refused with a result that holds no auth_code.
 */
public class AuthTask {
    public AuthTask(Activity activity) {
    }

    /**
     * No sign-in screen opens and isShowLoading is ignored; equal authInfo always gives the same
     * auth_code.
     */
    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
        Map<String, String> result = new HashMap<>();
        if (TextUtils.isEmpty(authInfo)) {
            result.put("resultStatus", "4000");
            result.put("result", "success=\"false\"&result_code=\"202\"");
            return result;
        }
        String authCode = UUID.nameUUIDFromBytes(authInfo.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        result.put("resultStatus", "9000");
        result.put("result", "success=\"true\"&result_code=\"200\"&auth_code=\"" + authCode + "\"&user_id=\"" + authCode.substring(0, 16) + "\"");
        return result;
    }
}
