/*
 * Empty subclass; every behavior comes from the inherited AbsWXCallbackActivity.
 */
package com.zensatra.qdtc.jtjt.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
