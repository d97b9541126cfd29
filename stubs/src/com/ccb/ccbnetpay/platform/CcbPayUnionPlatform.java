package com.ccb.ccbnetpay.platform;

/**
 * Stand-in for the bank pay SDK's UnionPay platform (billing service); see Platform.
 */
public class CcbPayUnionPlatform extends Platform {
    private CcbPayUnionPlatform(Builder builder) {
        super(builder);
    }

    public static class Builder extends Platform.Builder<CcbPayUnionPlatform> {
        @Override
        public CcbPayUnionPlatform build() {
            return new CcbPayUnionPlatform(this);
        }
    }
}
