package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback: invoke hands the data to the JS side.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
