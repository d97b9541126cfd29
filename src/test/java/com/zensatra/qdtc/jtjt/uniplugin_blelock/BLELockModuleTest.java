/*
 * Checks BLELockModule's answers and their effect on the lock under Robolectric. Either
 * LockStandIn plays the lock in range, or the test itself plays the GATT peer. Each test advances
 * the main looper in virtual time with idle, so timeouts are checked to the millisecond, and every
 * callback answer is collected in mAnswers. The Profile and Request tests at the end need no
 * module.
 */
package com.zensatra.qdtc.jtjt.uniplugin_blelock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;
import standin.LockStandIn;

@RunWith(RobolectricTestRunner.class)
public class BLELockModuleTest {
    private final List<Object> mAnswers = new ArrayList<>();
    /**
     * Every answer is kept in call order, so assertAnswers also proves that nothing extra was
     * sent.
     */
    private final UniJSCallback mCallback = mAnswers::add;
    private Activity mActivity;
    private BLELockModule mModule;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mModule = new BLELockModule();
        mModule.mUniSDKInstance = new UniSDKInstance(mActivity);
    }

    private static JSONObject lock(String nameAndPassword) {
        JSONObject options = new JSONObject();
        // The name-and-password string is the only option, stored under the empty key, which is
        // how every module call here passes it.
        options.put("", nameAndPassword);
        return options;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void assertAnswers(Object... answers) {
        // Compares the lists' toString forms, so a JSONObject answer must match the expected JSON
        // text, key order included.
        assertEquals(List.of(answers).toString(), mAnswers.toString());
    }

    @Test
    public void btScanFindsTheLockByName() {
        LockStandIn lock = new LockStandIn("2468", "2468", false, 80);
        mModule.btScan(lock("2468"), mCallback);
        idle(1000);
        assertAnswers("{\"msg\":\"搜索地锁成功\",\"code\":4}");
        // Finding the lock by name opens no GATT connection.
        assertTrue(shadowOf(lock.getDevice()).getBluetoothGatts().isEmpty());
    }

    @Test
    public void btScanGivesUpAfter3125ms() {
        // A lock named 2468 is in range, so the miss comes from the name asked for, 1357.
        new LockStandIn("2468", "2468", false, 80);
        mModule.btScan(lock("1357"), mCallback);
        idle(3124);
        assertAnswers();
        idle(1);
        assertAnswers("{\"msg\":\"未搜索到指定地锁\",\"code\":2}");
    }

    @Test
    public void bluetoothOffIsReportedAtOnce() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mModule.btOpen(lock("2468"), mCallback);
        // No idling happens here: the answer comes inside the btOpen call.
        assertAnswers("{\"msg\":\"蓝牙未开启\",\"code\":0}");
    }

    @Test
    public void btOpenLowersAHighLockWithItsPassword() {
        LockStandIn lock = new LockStandIn("2468", "2468", false, 80);
        mModule.btOpen(lock("2468"), mCallback);
        idle(5000);
        assertAnswers("{\"msg\":\"开启地锁成功\",\"code\":1}");
        assertTrue(lock.isLow());
    }

    @Test
    public void btOpenOnALowLockLetsTheCarIn() {
        new LockStandIn("2468", "2468", true, 80);
        mModule.btOpen(lock("2468"), mCallback);
        idle(5000);
        assertAnswers("{\"msg\":\"地锁处于低位，可以直接驶入\",\"code\":1}");
    }

    @Test
    public void btOpenWithAnotherPasswordIsRefused() {
        // The lock's password is 1357 and the call sends 2468, so the lock stays high.
        LockStandIn lock = new LockStandIn("2468", "1357", false, 80);
        mModule.btOpen(lock("2468"), mCallback);
        idle(5000);
        assertAnswers("{\"msg\":\"地锁密码错误\",\"code\":2}");
        assertFalse(lock.isLow());
    }

    @Test
    public void btCloseEndsTheSessionWithoutAnswerAndAllowsANewOne() {
        LockStandIn lock = new LockStandIn("2468", "2468", false, 80);
        mModule.btOpen(lock("2468"), mCallback);
        idle(600);
        // Closed 600 ms in, mid-session. The 30 s of idling that follow show that no timer of the
        // old session answers later, and the GATT it opened ends up closed.
        mModule.btClose(new JSONObject(), mCallback);
        idle(30000);
        assertAnswers();
        assertFalse(lock.isLow());
        assertTrue(shadowOf(shadowOf(lock.getDevice()).getBluetoothGatts().get(0)).isClosed());

        // A new btOpen on the same module succeeds, so btClose left nothing behind that blocks the
        // next session.
        mModule.btOpen(lock("2468"), mCallback);
        idle(5000);
        assertAnswers("{\"msg\":\"开启地锁成功\",\"code\":1}");
    }

    @Test
    public void btOpenSettingStartsTheBluetoothSettings() {
        mModule.btOpenSetting(new JSONObject(), mCallback);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
        // The settings page is only started; no answer is sent.
        assertAnswers();
    }

    @Test
    public void writesThatNeverReachTheLockFailAfterThreeRetries() {
        LockStandIn lock = new LockStandIn("2468", "2468", false, 80);
        mModule.btOpen(lock("2468"), mCallback);
        idle(100);
        BluetoothGatt gatt = shadowOf(lock.getDevice()).getBluetoothGatts().get(0);
        // Every write now fails at the GATT level, so the lock never sees a frame.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        // The first write goes out about 810 ms after the connect; each of the four tries waits 2 s.
        idle(8500);
        // At 8600 ms the fourth try is still waiting (810 + 4 × 2000 = 8810 ms), so there is no
        // answer yet. By 9100 ms the failure has been answered and the GATT closed.
        assertAnswers();
        idle(500);
        assertAnswers("{\"msg\":\"下发命令失败\",\"code\":2}");
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(lock.isLow());
    }

    /**
     * Starts btOpen on a device named 2468 with no lock behind it: the test plays its GATT.
     */
    private BluetoothDevice openWithoutLock() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device exists only at the adapter. Nothing answers for it, so every GATT event must
        // come from the test.
        BluetoothDevice device = adapter.getRemoteDevice("C0:FF:EE:00:FF:FF");
        shadowOf(device).setName("2468");
        mModule.btOpen(lock("2468"), mCallback);
        // The scan result is fed straight to the module's scan callbacks, at -60 dBm and with no
        // scan record.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(0, new ScanResult(device, null, -60, 0));
        }
        return device;
    }

    @Test
    public void aDeviceThatNeverConnectsFailsAfter5s() {
        openWithoutLock();
        // The connect timeout counts 5000 ms from the scan result: 4999 ms gives nothing, and one
        // more millisecond gives the failure.
        idle(4999);
        assertAnswers();
        idle(1);
        assertAnswers("{\"msg\":\"连接地锁失败\",\"code\":2}");
    }

    @Test
    public void aFailedServiceDiscoveryFailsTheOpen() {
        BluetoothDevice device = openWithoutLock();
        idle(10);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // The test reports the link up and then, 600 ms later, reports that service discovery
        // failed.
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idle(600);
        app.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        idle(30000);
        assertAnswers("{\"msg\":\"连接地锁失败\",\"code\":2}");
    }

    @Test
    public void aLinkLostMidSessionFailsTheOpen() {
        LockStandIn lock = new LockStandIn("2468", "2468", false, 80);
        mModule.btOpen(lock("2468"), mCallback);
        idle(830);
        // The link drops 830 ms in, just past the first write at about 810 ms.
        shadowOf(shadowOf(lock.getDevice()).getBluetoothGatts().get(0)).notifyDisconnection(lock.getDevice().getAddress());
        idle(30000);
        assertAnswers("{\"msg\":\"连接地锁失败\",\"code\":2}");
        assertFalse(lock.isLow());
    }

    @Test
    public void framesInQuickSuccessionAreEachHandledOnceAndNoneAfterTheSessionEnds() {
        LockStandIn lock = new LockStandIn("2468", "2468", false, 80);
        mModule.btOpen(lock("2468"), mCallback);
        idle(830);
        BluetoothGatt gatt = shadowOf(lock.getDevice()).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic frames = gatt.getService(Profile.SERVICE_UUID).getCharacteristic(Profile.CHARACTERISTIC_NOTIFICATION_UUID);
        // An error frame and then a status frame arrive back to back before the looper runs. Only
        // the error is answered, once, and the status frame after it changes nothing.
        for (byte[] frame : new byte[][]{{Profile.EVENT_TYPE_ERROR, 1}, {Profile.EVENT_TYPE_CURRENT_STATUS, 0x21, 80}}) {
            frames.setValue(frame);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, frames);
        }
        idle(5000);
        assertAnswers("{\"msg\":\"地锁状态异常\",\"code\":2}");
        assertFalse(lock.isLow());
    }

    @Test
    public void profileFramesStartWithTheirEventType() {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        assertArrayEquals(new byte[]{4, 1, 2, 4, 6, 8}, Profile.getCheckingMMChara(c, new int[]{2, 4, 6, 8}, 0x01).getValue());
        assertArrayEquals(new byte[]{5, 0, 1}, Profile.getButtonEvent(c, false, true).getValue());
        Calendar now = Calendar.getInstance();
        byte[] time = Profile.getSyncTimeChara(c).getValue();
        // Only the first four bytes are compared, since hour, minute and second may move on
        // between the two Calendar reads.
        assertArrayEquals(new byte[]{3, (byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH)}, Arrays.copyOf(time, 4));
    }

    @Test
    public void aQueuedRequestKeepsTheFrameItWasMadeWith() {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        RequestManager requests = RequestManager.getInstance();
        requests.addRequest(Profile.getButtonEvent(c, false, true), Request.REQUEST_TYPE.WRITE);
        // Rewrites the same characteristic to {5, 1, 0} after queueing; the queued request must
        // still hold {5, 0, 1}.
        Profile.getButtonEvent(c, true, false);
        assertArrayEquals(new byte[]{5, 0, 1}, requests.fetchRequest().getValue());
        // RequestManager is one shared instance, so the queue is emptied to keep this request from
        // reaching later tests.
        requests.clearRequestQueue();
    }
}
