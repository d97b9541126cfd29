/*
 * Runs uni-app plugin module methods from system properties under Robolectric, doing the host
 * runtime's job. run sets up the phone (Bluetooth, lock, camera, camera permission) and then hands
 * each call to call. call reuses one module per name, invokes the method by reflection and steps
 * the main looper in 50 ms slices. In each slice, startActivities builds any scan screen the call
 * asked for, the looper idles, and closeScreenIfFinishing tears down a screen that has finished.
 * mActivity is the host that every module and started Intent hangs off.
 */
package com.zensatra.qdtc.jtjt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zensatra.qdtc.jtjt.uniplugin_blelock.BLELockModule;
import com.zensatra.qdtc.jtjt.uniplugin_pay.PayModule;
import com.zensatra.qdtc.jtjt.uniplugin_scan.R;
import com.zensatra.qdtc.jtjt.uniplugin_scan.ScanModule;
import com.zensatra.qdtc.jtjt.uniplugin_scan.zxing.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import standin.CameraStandIn;
import standin.LockStandIn;

/**
 * Plays the uni-app runtime's part for the calls in -Dcalls, "Module.method {json}", several
 * separated by ";": it creates each module once, sets its mUniSDKInstance to an Activity, calls the
 * @UniJSMethod method with the JSON options and a callback that prints each answer, starts the
 * activities a call asks for, and runs the main looper until the answer comes or -Dwait ms (60 s)
 * have passed.
 * Devices: -Dlock=name:password:low|high[:battery] puts a lock in range, -Dcamera=text gives the
 * phone a camera that sees a QR code of text. Phone and user: -Dbluetooth=off,
 * -DcameraPermission=denied, -Dtap=album|confirm taps that button of the scan screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppExample {
    /**
     * Counted in looper time, not wall time: the default 60000 ms gives 1200 slices of STEP_MS,
     * and -Dwait=100 gives two.
     */
    private static final long CALL_LIMIT_MS = Long.getLong("wait", 60000);
    private static final long STEP_MS = 50;

    /**
     * Keyed by the module's simple class name, so a later call to the same module reuses the
     * instance and whatever it registered in earlier calls.
     */
    private final Map<String, UniModule> mModules = new HashMap<>();
    private Activity mActivity;
    /**
     * The scan screen built by startActivities, or null when none is open; a second screen started
     * before the first closes replaces it here.
     */
    private ActivityController<CaptureActivity> mScreen;

    @Test
    public void run() throws Exception {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!"off".equals(System.getProperty("bluetooth")));
        if (System.getProperty("lock") != null) {
            LockStandIn.fromSpec(System.getProperty("lock"));
        }
        CameraStandIn.show(System.getProperty("camera"));
        if ("denied".equals(System.getProperty("cameraPermission"))) {
            String[] permissions = shadowOf(mActivity.getPackageManager()).getInternalMutablePackageInfo(mActivity.getPackageName()).requestedPermissions;
            // Arrays.asList writes through to the package info's array, so the CAMERA entry is
            // blanked in place and the app no longer appears to request that permission.
            Arrays.asList(permissions).replaceAll(p -> Manifest.permission.CAMERA.equals(p) ? null : p);
        }
        // Calls run in the order given; blank pieces, such as the one after a trailing ';', are
        // skipped.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (!call.isBlank()) {
                call(call.trim());
            }
        }
    }

    private void call(String call) throws Exception {
        // Only the first space splits, so the JSON may contain spaces; with no options the method
        // gets an empty object.
        String[] parts = call.split(" ", 2);
        String name = parts[0];
        String options = parts.length > 1 ? parts[1] : "{}";
        // The name must read Module.method: the part before the dot picks the module and the part
        // after it names the method.
        String[] target = name.split("\\.");
        UniModule module = mModules.get(target[0]);
        if (module == null) {
            module = (UniModule) moduleClass(target[0]).getConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(mActivity);
            mModules.put(target[0], module);
        }
        // getMethod finds only public methods taking (JSONObject, UniJSCallback), so any other
        // signature fails here with NoSuchMethodException before the annotation check.
        Method method = module.getClass().getMethod(target[1], JSONObject.class, UniJSCallback.class);
        if (!method.isAnnotationPresent(UniJSMethod.class)) {
            throw new IllegalArgumentException(name + " is not a @UniJSMethod");
        }
        AtomicBoolean answered = new AtomicBoolean();
        // The callback may fire more than once; each answer is printed, but the first one ends the
        // waiting loop.
        UniJSCallback callback = data -> {
            // WriteMapNullValue keeps keys whose value is null, so an answer with content null
            // still shows the key.
            System.out.println("[" + name + "] answer: " + JSON.toJSONString(data, SerializerFeature.WriteMapNullValue));
            answered.set(true);
        };
        System.out.println("[" + name + "] call: " + options);
        method.invoke(module, JSON.parseObject(options), callback);
        // Pending screens are started before idling so their preview runs while the module's
        // timers run; the 1 ms real sleep lets background threads answer between slices.
        for (long t = 0; t < CALL_LIMIT_MS && !answered.get(); t += STEP_MS) {
            startActivities();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            closeScreenIfFinishing();
            Thread.sleep(1);
        }
        if (!answered.get()) {
            System.out.println("[" + name + "] no answer");
        }
    }

    private static Class<?> moduleClass(String name) {
        // Only these three modules can be called; any other name throws IllegalArgumentException.
        for (Class<?> c : new Class<?>[]{BLELockModule.class, PayModule.class, ScanModule.class}) {
            if (c.getSimpleName().equals(name)) {
                return c;
            }
        }
        throw new IllegalArgumentException("No module " + name);
    }

    /**
     * Starts what the calls asked for, as Android would. The scan screen's surface is created once
     * the screen is up, and the screen is shown and tapped as -Dtap says.
     */
    private void startActivities() {
        Intent intent;
        while ((intent = shadowOf(mActivity).getNextStartedActivity()) != null) {
            System.out.println("started activity: " + intent);
            // Other activities, such as the Bluetooth settings page, are only printed, never
            // built.
            if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(CaptureActivity.class.getName())) {
                continue;
            }
            mScreen = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
            CaptureActivity screen = mScreen.get();
            SurfaceView preview = screen.findViewById(R.id.capture_preview);
            // Firing the surface callbacks by hand is what makes CaptureActivity.surfaceCreated
            // open the camera and start its preview.
            for (SurfaceHolder.Callback surfaceCallback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                surfaceCallback.surfaceCreated(preview.getHolder());
            }
            System.out.println("scan screen tips: " + ((TextView) screen.findViewById(R.id.capture_tips)).getText());
            // The latest dialog may belong to an earlier screen, hence the isShowing check; a
            // dialog shows when the camera can't be opened.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("scan screen dialog: " + ((TextView) dialog.findViewById(R.id.dialog_title)).getText()
                        + " / " + ((TextView) dialog.findViewById(R.id.dialog_content)).getText());
                if ("confirm".equals(System.getProperty("tap"))) {
                    dialog.findViewById(R.id.dialog_confirm).performClick();
                }
            }
            if ("album".equals(System.getProperty("tap"))) {
                screen.findViewById(R.id.capture_album).performClick();
            }
            closeScreenIfFinishing();
        }
    }

    private void closeScreenIfFinishing() {
        if (mScreen != null && mScreen.get().isFinishing()) {
            // Walking the screen through pause, stop and destroy runs its onDestroy, which
            // releases the camera.
            mScreen.pause().stop().destroy();
            mScreen = null;
            System.out.println("scan screen closed");
        }
    }
}
