/*
 * Checks under Robolectric that the manifest declares WXEntryActivity as exported, so another app
 * can start it, and that starting it with this intent leaves it finishing; getActivityInfo throws
 * NameNotFoundException if the activity is not declared at all.
 */
package com.zensatra.qdtc.jtjt.wxapi;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    @Test
    public void weChatResultIntentReachesTheDeclaredActivityWhichCloses() throws PackageManager.NameNotFoundException {
        ComponentName component = new ComponentName("com.zensatra.qdtc.jtjt", "com.zensatra.qdtc.jtjt.wxapi.WXEntryActivity");
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).exported);
        Intent intent = new Intent().setComponent(component).putExtra("_wxapi_command_type", 5);
        // setup() drives the activity through creation to resume, so isFinishing is true only if
        // one of those steps called finish().
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }
}
