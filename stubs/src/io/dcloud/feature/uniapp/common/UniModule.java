package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime's module base class (the runtime is the host program). The
 * runtime creates a module and sets mUniSDKInstance before it calls a @UniJSMethod method.
 */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    /**
     * Called by the runtime when the page's activity is destroyed.
     */
    public void onActivityDestroy() {
    }
}
