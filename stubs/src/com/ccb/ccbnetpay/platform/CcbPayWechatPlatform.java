package com.ccb.ccbnetpay.platform;

/**
 * Stand-in for the bank pay SDK's WeChat pay platform (billing service); see Platform.
 */
public class CcbPayWechatPlatform extends Platform {
    private CcbPayWechatPlatform(Builder builder) {
        super(builder);
    }

    public static class Builder extends Platform.Builder<CcbPayWechatPlatform> {
        @Override
        public CcbPayWechatPlatform build() {
            return new CcbPayWechatPlatform(this);
        }
    }
}
