/*
 * Checks ScanModule and its scan screen under Robolectric. Each test calls a module method, then
 * startScreen builds the CaptureActivity it started and fires the surface callbacks that open the
 * camera. Idling the main looper then delivers preview frames and the module's delayed answers.
 * CameraStandIn decides what the camera sees, and answers are recorded as JSON text.
 */
package com.zensatra.qdtc.jtjt.uniplugin_scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.ypy.eventbus.EventBus;
import com.zensatra.qdtc.jtjt.uniplugin_scan.zxing.android.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanModuleTest {
    private final List<String> mAnswers = new ArrayList<>();
    /**
     * Answers are stored as JSON text with null values written, so a result with no content shows
     * content null.
     */
    private final UniJSCallback mCallback = data -> mAnswers.add(JSON.toJSONString(data, SerializerFeature.WriteMapNullValue));
    private Activity mActivity;
    private ScanModule mModule;

    @Before
    public void setUp() {
        // There is no camera unless a test shows one;
        // withoutCameraTheScreenShowsADialogWhoseButtonClosesIt relies on this.
        CameraStandIn.show(null);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mModule = new ScanModule();
        mModule.mUniSDKInstance = new UniSDKInstance(mActivity);
    }

    private static JSONObject options(String key, String value) {
        JSONObject options = new JSONObject();
        options.put(key, value);
        return options;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Starts the screen the module asked for, as Android would, up to its surface.
     */
    private ActivityController<CaptureActivity> startScreen() {
        ActivityController<CaptureActivity> screen = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup();
        SurfaceView preview = screen.get().findViewById(R.id.capture_preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return screen;
    }

    @Test
    public void scanQRCodeAnswersWhatTheCameraSees() {
        CameraStandIn.show("PARK-2468");
        mModule.scanQRCode(options("tips", "请扫描地锁二维码"), mCallback);
        CaptureActivity screen = startScreen().get();
        // The tips option reaches the screen's text view.
        assertEquals("请扫描地锁二维码", ((TextView) screen.findViewById(R.id.capture_tips)).getText().toString());
        idle(200);
        assertEquals(List.of("{\"method\":\"result\",\"content\":\"PARK-2468\"}"), mAnswers);
        assertTrue(screen.isFinishing());
        // EventBus is one shared instance; the module must unregister on destroy, or it would keep
        // getting events in later tests.
        mModule.onActivityDestroy();
        assertFalse(EventBus.getDefault().isRegistered(mModule));
    }

    @Test
    public void scanQRCodeWithoutCameraPermissionAnswersCamera() {
        String[] permissions = shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName()).requestedPermissions;
        // Arrays.asList writes through, so the CAMERA entry is blanked in the package's requested
        // permissions and the module sees the permission as not requested.
        Arrays.asList(permissions).replaceAll(p -> Manifest.permission.CAMERA.equals(p) ? null : p);
        mModule.scanQRCode(options("tips", "x"), mCallback);
        // Answered at once with method camera, and no scan screen is started.
        assertEquals(List.of("{\"method\":\"camera\"}"), mAnswers);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void captureQRCodeAnswersOnlyOnceScanQRCodeRegistered() {
        CameraStandIn.show("PARK-2468");
        mModule.captureQRCode(options("tips", "x"), mCallback);
        // captureQRCode is called before any scanQRCode: the screen decodes and closes, but no
        // answer is sent.
        CaptureActivity early = startScreen().get();
        idle(200);
        assertTrue(early.isFinishing());
        assertEquals(List.of(), mAnswers);

        mModule.scanQRCode(options("tips", "x"), mCallback);
        startScreen();
        idle(200);
        mModule.captureQRCode(options("tips", "x"), mCallback);
        startScreen();
        idle(200);
        // scanQRCode answers once and the later captureQRCode a second time, giving exactly two
        // answers, the second being the result.
        assertEquals(2, mAnswers.size());
        assertEquals("{\"method\":\"result\",\"content\":\"PARK-2468\"}", mAnswers.get(1));
    }

    @Test
    public void chooseQRCodeDecodesThePictureOrAnswersNull() {
        mModule.chooseQRCode(options("path", "src/test/resources/qr-park-2468.png"), mCallback);
        mModule.chooseQRCode(options("path", "src/test/resources/no-code.png"), mCallback);
        mModule.chooseQRCode(options("path", "src/test/resources/missing.png"), mCallback);
        idle(10);
        // Answers keep call order: a decoded picture gives its text, while a picture with no code
        // and a missing file both give content null.
        assertEquals(List.of("{\"method\":\"result\",\"content\":\"PARK-2468\"}",
                "{\"method\":\"result\",\"content\":null}", "{\"method\":\"result\",\"content\":null}"), mAnswers);
    }

    @Test
    public void albumButtonClosesTheScreenAndAnswersAlbum600msLater() {
        CameraStandIn.show("PARK-2468");
        mModule.scanQRCode(options("tips", "x"), mCallback);
        ActivityController<CaptureActivity> screen = startScreen();
        screen.get().findViewById(R.id.capture_album).performClick();
        assertTrue(screen.get().isFinishing());
        // The screen is destroyed before idling, as Android would do after finish.
        screen.pause().stop().destroy();
        // The album answer is delayed 600 ms after the click: nothing at 599 ms, the answer at 600
        // ms.
        idle(599);
        assertEquals(List.of(), mAnswers);
        idle(1);
        assertEquals(List.of("{\"method\":\"album\"}"), mAnswers);
    }

    @Test
    public void withoutCameraTheScreenShowsADialogWhoseButtonClosesIt() {
        mModule.scanQRCode(options("tips", "x"), mCallback);
        CaptureActivity screen = startScreen().get();
        // setUp left no camera, so opening it failed in surfaceCreated and the dialog is up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_content).getVisibility());
        dialog.findViewById(R.id.dialog_confirm).performClick();
        // The confirm button dismisses the dialog and finishes the screen.
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void customDialogHidesEmptyContentAndKeepsTheLayoutTexts() {
        // A null title and null button text keep the layout's own texts, and empty content hides
        // the content view.
        Dialog dialog = new CustomDialog(mActivity, null, "", null, v -> { });
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_content).getVisibility());
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("确定", ((TextView) dialog.findViewById(R.id.dialog_confirm)).getText().toString());
    }
}
