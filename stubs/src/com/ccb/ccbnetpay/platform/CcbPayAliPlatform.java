package com.ccb.ccbnetpay.platform;

/**
 * Stand-in for the bank pay SDK's Alipay app pay platform (billing service); see Platform.
 */
public class CcbPayAliPlatform extends Platform {
    private CcbPayAliPlatform(Builder builder) {
        super(builder);
    }

    public static class Builder extends Platform.Builder<CcbPayAliPlatform> {
        @Override
        public CcbPayAliPlatform build() {
            return new CcbPayAliPlatform(this);
        }
    }
}
