/*
 * Runs one session with a Bluetooth LE lock: it scans for a device by exact name, connects over
 * GATT, discovers services, then drives a command exchange of time sync, password check and button
 * event, with each step triggered by the lock's notifications. Results go to ResultCallback as an
 * integer code and a message. GATT callbacks arrive on a Bluetooth callback thread, and each one
 * only wraps its arguments in a runnable posted to one main-looper Handler, where session state,
 * timeouts and the request queue are changed. Requests pass through RequestManager one at a time
 * via getNewRequest and handleRequestResult. Every stage arms a delayed timeout on the same
 * handler, and disconnect is the shared teardown. With a null password the session only scans and
 * reports whether the name was seen.
 */
package com.zensatra.qdtc.jtjt.uniplugin_blelock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class BLELockManager {
    private final static String TAG = "BluetoothLock";
    private final Context mContext;
    private final ResultCallback mResultCallback;

    /**
     * One int per decimal digit of the password given to initialize. Null puts the session in
     * search-only mode, which scans but never connects; otherwise the array is passed as is to
     * Profile.getCheckingMMChara.
     */
    private int[] mBLEPassword;// 蓝牙密码
    private static final int STATE_INIT = -1;
    private static final int BLE_CONNECTED = 1;// 已连接
    private static final int BLE_CONNECTING = 2;// 正在连接
    private static final int BLE_DISCONNECTED = 3;// 连接断开
    /**
     * STATE_INIT until the first scan. startScan sets BLE_CONNECTING and each end path sets
     * BLE_DISCONNECTED; initialize, disconnect and getNewRequest treat CONNECTING and CONNECTED
     * alike as an active session.
     */
    private int mConnectionState = STATE_INIT;
    private String mBLEName;
    /**
     * Retry counter shared by the three command timeouts. It is zeroed only in
     * removeAllTimeOutRunner, so after discovery the time sync, password and button steps draw on
     * one budget of three retries: one time-sync retry and two password retries leave none for the
     * button event.
     */
    private int mTimeoutRetryCount;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Characteristic of the request being issued, set from mCurrentRequest in getNewRequest.
     */
    private BluetoothGattCharacteristic mCurrentCharacteristic;

    /**
     * Each of these four holds the last runnable posted for its kind of GATT result. A newer
     * callback of the same kind removes the still-queued one before posting, so only the newest
     * result is handled, and disconnect removes them all.
     */
    private GattReadOrWriteRunnable mGattReadOrWriteRunnable;
    private GattDescriptorReadOrWriteRunnable mGattDescriptorReadOrWriteRunnable;
    private GattConnectionStateChangeRunnable mGattConnectionStateChangeRunnable;
    private ServiceDiscoveryRunnable mServiceDiscoveryRunnable;

    /**
     * The single request in flight; while non-null, getNewRequest fetches nothing. It is cleared
     * by failCurrentRequest or handleRequestResult.
     */
    private Request mCurrentRequest;
    private RequestManager mRequestManager;
    /**
     * Main-looper handler created lazily by startScan. GATT results, timeouts and request steps
     * all run on it, so the fields they change are changed on one thread.
     */
    private Handler mGattHandler;
    /**
     * A new TimeoutRunner is made for each attempt and kept here so removeConnectTimeoutRunner and
     * removeDiscoveryTimeoutRunner cancel exactly that instance.
     */
    private TimeoutRunner mConnectTimeout;
    private TimeoutRunner mDiscoveryTimeout;

    /**
     * Receives the outcome: code 0 when Bluetooth is absent or off, 1 on success, 2 on any
     * failure, and 4 when a search-only scan finds the device.
     */
    public interface ResultCallback {
        void notifyResult(int code, String msg);
    }

    /**
     * Results raised by posted runnables reach the callback on the main thread; the Bluetooth-off
     * result in initialize arrives on the caller's thread.
     */
    private void notifyResult(int code, String msg) {
        mResultCallback.notifyResult(code, msg);
    }

    public BLELockManager(Context context, ResultCallback resultCallback) {
        mContext = context;
        mResultCallback = resultCallback;
    }

    /**
     * Each password character must be a decimal digit, or Integer.parseInt throws
     * NumberFormatException out of this method before any scan starts; "2580" becomes {2, 5, 8,
     * 0}. An empty string gives an empty array, which still selects connect mode.
     */
    public void initialize(String BLEDeviceName, String Password) {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // The adapter is fetched once and kept. A missing or disabled adapter reports code 0 and
        // leaves the state unchanged, so a later call can try again.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Log.e(TAG, "Action is connect. Bluetooth not support!");
            notifyResult(0, "蓝牙未开启");
            return;
        }

        // A call during an active session is ignored without any callback, and the stored name and
        // password are kept.
        if (mConnectionState == BLE_CONNECTING || mConnectionState == BLE_CONNECTED) {
            Log.d(TAG, "Action is connect. But we already in connecting/connected state!");
            return;
        }
        mBLEName = BLEDeviceName;
        if (Password == null) {
            mBLEPassword = null;
        } else {
            mBLEPassword = new int[Password.length()];
            for (int i = 0; i < Password.length(); i++) {
                mBLEPassword[i] = (Integer.parseInt(String.valueOf(Password.charAt(i))));
            }
        }

        startScan();
    }

    /**
     * Returns at once unless a session is active, which also guarantees mGattHandler exists, since
     * only startScan sets BLE_CONNECTING and it creates the handler first. It raises no result
     * itself; each caller reports before or after it.
     */
    public void disconnect() {
        if (mConnectionState != BLE_CONNECTING && mConnectionState != BLE_CONNECTED) {
            return;
        }
        Log.i(TAG, "Enter disconnect/close...");

        // 结束扫描
        try {
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
        } catch (Exception ignore) {
        }
        // Cancelling the scan timeout keeps it from reporting code 2 after the teardown.
        mGattHandler.removeCallbacks(mScanTimeoutRunnable);

        // 清空 Gatt handler
        if (mGattConnectionStateChangeRunnable != null) {
            mGattHandler.removeCallbacks(mGattConnectionStateChangeRunnable);
            mGattConnectionStateChangeRunnable = null;
        }
        if (mServiceDiscoveryRunnable != null) {
            mGattHandler.removeCallbacks(mServiceDiscoveryRunnable);
            mServiceDiscoveryRunnable = null;
        }
        if (mGattReadOrWriteRunnable != null) {
            mGattHandler.removeCallbacks(mGattReadOrWriteRunnable);
            mGattReadOrWriteRunnable = null;
        }
        if (mGattDescriptorReadOrWriteRunnable != null) {
            mGattHandler.removeCallbacks(mGattDescriptorReadOrWriteRunnable);
            mGattDescriptorReadOrWriteRunnable = null;
        }

        // 清空请求
        failCurrentRequest();
        // The in-flight request was just failed through its own callback before the queue is
        // cleared. deleteObservers detaches the HandleRequestObserver, so the manager stops
        // posting getNewRequest for this session.
        if (mRequestManager != null) {
            mRequestManager.clearRequestQueue();
            mRequestManager.deleteObservers();
            mRequestManager = null;
        }
        // Also zeroes the retry counter and cancels the connect, discovery and command timers.
        removeAllTimeOutRunner();

        // 释放资源
        try {
            // disconnect then close releases the GATT client; nulling the field makes
            // getNewRequest and startDiscovery stop early.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBluetoothDevice = null;
        // Setting DISCONNECTED last makes a repeat call a no-op and tells
        // GattConnectionStateChangeRunnable that no session is active, so it raises no second
        // failure.
        mConnectionState = BLE_DISCONNECTED;
    }

    /**
     * The scan has no filter; matching is done by name in mScanCallback. Exceptions from getting
     * the scanner or starting the scan are swallowed, so the timeout below is still armed and
     * reports code 2 if nothing is found.
     */
    private void startScan() {
        if (mGattHandler == null) {
            mGattHandler = new Handler(Looper.getMainLooper());
        }

        // 开始扫描
        Log.d(TAG, "Start scan, time out runner...");
        try {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
        } catch (Exception ignore) {
        }

        // 仅搜索（无密码）时使用较短的扫描超时
        if (mBLEPassword == null) {
            // Search-only waits 3125 ms; connect mode waits SCAN_DELAY, 20000 ms.
            mGattHandler.postDelayed(mScanTimeoutRunnable, 3125);
        } else {
            mGattHandler.postDelayed(mScanTimeoutRunnable, TimeoutRunner.SCAN_DELAY);
        }
        mConnectionState = BLE_CONNECTING;
    }

    /**
     * Matches the exact device name; a device with no name never matches, since
     * String.equals(null) is false. The first match stops the scan and cancels its timeout, then
     * search-only reports code 4 and ends, while connect mode connects by the device address.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                BluetoothDevice device = result.getDevice();
                if (mBLEName.equals(device.getName())) {
                    Log.d(TAG, "Scan found " + device.getName() + " : " + device.getAddress());
                    Log.d(TAG, "Device found, connect to it now...");
                    mGattHandler.removeCallbacks(mScanTimeoutRunnable);
                    try {
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                    } catch (Exception ignore) {
                    }
                    if (mBLEPassword == null) {
                        mConnectionState = BLE_DISCONNECTED;
                        notifyResult(4, "搜索地锁成功");
                    } else {
                        connectToBLE(device.getAddress());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Besides checking the address, stores the resolved device in mBluetoothDevice, which the
     * posted connect in connectToBLE uses. checkBluetoothAddress accepts only the
     * "XX:XX:XX:XX:XX:XX" form with uppercase hex digits.
     */
    private boolean isDeviceValid(String deviceMac) {
        if (!TextUtils.isEmpty(deviceMac) && BluetoothAdapter.checkBluetoothAddress(deviceMac)) {
            Log.d(TAG, "Device MAC: " + deviceMac + " is valid");
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(deviceMac);
            if (mBluetoothDevice == null) {
                Log.e(TAG, "Failed to find the bluetooth device");
                return false;
            }
            return true;
        }

        Log.e(TAG, "Device address is invalid");
        return false;
    }

    // handle bluetooth connection
    private void connectToBLE(String deviceMac) {
        // An invalid address ends the attempt with code 2 before any GATT work.
        if (!isDeviceValid(deviceMac)) {
            Log.e(TAG, "Action is connect. Invalid address: " + deviceMac);
            mConnectionState = BLE_DISCONNECTED;
            notifyResult(2, "地锁状态异常");
            return;
        }
        // The observer is added only when no manager is attached; disconnect clears
        // mRequestManager, so each connect after a teardown attaches a new observer.
        if (mRequestManager == null) {
            mRequestManager = RequestManager.getInstance();
            mRequestManager.addObserver(new HandleRequestObserver());
        }

        Log.d(TAG, "Start connect, time out runner...");
        // The 5000 ms connect timer is armed before connectGatt is posted. onConnectionStateChange
        // cancels it; otherwise TimeoutRunner tears down and reports code 2.
        removeAllTimeOutRunner();
        mConnectTimeout = new TimeoutRunner();
        mGattHandler.postDelayed(mConnectTimeout, TimeoutRunner.CONNECTING_DELAY);

        // 连接到设备
        mGattHandler.post(() -> {
            try {
                // A GATT client left from an earlier attempt is disconnected and closed before the
                // field is overwritten by the new one.
                if (mBluetoothGatt != null) {
                    Log.d(TAG, "BluetoothGatt is not null, Clear it first");
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // autoConnect false asks for a direct connection attempt; every result of this client
            // arrives in mGattCallback.
            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int gattStatus, int newState) {
            Log.i(TAG, "onConnectionStateChange..., status: " + gattStatus + ", newState: " + newState);
            // Any connection-state event cancels the connect and discovery timers and zeroes the
            // retry counter before the posted runnable handles it.
            removeAllTimeOutRunner();
            if (mGattConnectionStateChangeRunnable != null) {
                mGattHandler.removeCallbacks(mGattConnectionStateChangeRunnable);
            }
            mGattConnectionStateChangeRunnable = new GattConnectionStateChangeRunnable(gattStatus, newState);
            mGattHandler.post(mGattConnectionStateChangeRunnable);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered..., status: " + status);
            // Cancels the 10000 ms discovery timer armed in startDiscovery.
            removeAllTimeOutRunner();
            if (mServiceDiscoveryRunnable != null) {
                mGattHandler.removeCallbacks(mServiceDiscoveryRunnable);
            }
            mServiceDiscoveryRunnable = new ServiceDiscoveryRunnable(status);
            mGattHandler.post(mServiceDiscoveryRunnable);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            Log.i(TAG, "onCharacteristicChanged...");
            if (characteristic == null || characteristic.getValue() == null) {
                Log.d(TAG, "Got a notification about a null characteristic or the characteristic did not contain any data. Ignoring the notification");
                return;
            }
            // The frame is copied now, as the lock may send the next one before the handler runs. A
            // frame still queued when the session ends is dropped.
            final BluetoothGattCharacteristic frame = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            frame.setValue(characteristic.getValue().clone());
            mGattHandler.post(() -> {
                if (mRequestManager != null) {
                    onBLENotification(frame);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicRead..., status: " + status);
            if (mGattReadOrWriteRunnable != null) {
                mGattHandler.removeCallbacks(mGattReadOrWriteRunnable);
            }
            mGattReadOrWriteRunnable = new GattReadOrWriteRunnable(characteristic, status);
            mGattHandler.post(mGattReadOrWriteRunnable);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reads and writes share one runnable field, since only one request is in flight and
            // either kind completes it.
            Log.i(TAG, "onCharacteristicWrite..., status: " + status);
            if (mGattReadOrWriteRunnable != null) {
                mGattHandler.removeCallbacks(mGattReadOrWriteRunnable);
            }
            mGattReadOrWriteRunnable = new GattReadOrWriteRunnable(characteristic, status);
            mGattHandler.post(mGattReadOrWriteRunnable);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor gattDescriptor, int status) {
            Log.i(TAG, "onDescriptorRead..., status: " + status);
            if (mGattDescriptorReadOrWriteRunnable != null) {
                mGattHandler.removeCallbacks(mGattDescriptorReadOrWriteRunnable);
            }
            mGattDescriptorReadOrWriteRunnable = new GattDescriptorReadOrWriteRunnable(gattDescriptor, status);
            mGattHandler.post(mGattDescriptorReadOrWriteRunnable);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor gattDescriptor, int status) {
            Log.i(TAG, "onDescriptorWrite..., status: " + status);
            if (mGattDescriptorReadOrWriteRunnable != null) {
                mGattHandler.removeCallbacks(mGattDescriptorReadOrWriteRunnable);
            }
            mGattDescriptorReadOrWriteRunnable = new GattDescriptorReadOrWriteRunnable(gattDescriptor, status);
            mGattHandler.post(mGattDescriptorReadOrWriteRunnable);
        }
    };

    /**
     * Arms the 10000 ms discovery timer before calling discoverServices, so a call that never
     * answers still ends the session with code 2. Without a GATT client it only logs.
     */
    private void startDiscovery() {
        removeAllTimeOutRunner();
        if (mBluetoothGatt != null) {
            mDiscoveryTimeout = new TimeoutRunner();
            mGattHandler.postDelayed(mDiscoveryTimeout, TimeoutRunner.DISCOVERY_DELAY);
            mBluetoothGatt.discoverServices();
            Log.d(TAG, "Wait for service discovered...");
        } else {
            Log.e(TAG, "BluetoothGatt is null...");
        }
    }

    /**
     * Fires when no device with the wanted name was seen within the scan window. It stops the
     * scan, marks the session ended and reports code 2 in both modes; no GATT client exists yet,
     * so disconnect is not needed.
     */
    private final Runnable mScanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Scan timeout, stop scan");
            try {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            } catch (Exception ignore) {
            }
            mConnectionState = BLE_DISCONNECTED;
            notifyResult(2, "未搜索到指定地锁");
        }
    };

    /**
     * Time-sync timeout: resends while the shared budget allows, otherwise tears down and then
     * reports code 2.
     */
    private final Runnable mLockStatusTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "SendCurrentTime & GetLockStatus timeout");
            // At counts 0, 1 and 2 a retry runs and increments; the timeout that finds 3 gives up.
            if (mTimeoutRetryCount < 3) {
                mTimeoutRetryCount++;
                Log.d(TAG, "Retry");
                sendCurrentTime();
            } else {
                disconnect();
                notifyResult(2, "下发命令失败");
            }
        }
    };

    /**
     * Password timeout, with the same retry rule and budget as the time-sync timeout.
     */
    private final Runnable mPasswordTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "CheckPassword timeout");
            if (mTimeoutRetryCount < 3) {
                mTimeoutRetryCount++;
                Log.d(TAG, "Retry");
                checkPassword();
            } else {
                disconnect();
                notifyResult(2, "下发命令失败");
            }
        }
    };

    /**
     * Button-event timeout, with the same retry rule and budget.
     */
    private final Runnable mActionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "ActionUnLock timeout");
            if (mTimeoutRetryCount < 3) {
                mTimeoutRetryCount++;
                Log.d(TAG, "Retry");
                sendButtonEvent();
            } else {
                disconnect();
                notifyResult(2, "下发命令失败");
            }
        }
    };

    /**
     * Queues a time-sync write on the write characteristic and arms a 2000 ms timer, cancelled
     * when a CURRENT_STATUS notification arrives. Removing the command timers first keeps a retry
     * from leaving two copies armed.
     */
    private void sendCurrentTime() {
        removeResponseTimeoutRunner();
        Log.i(TAG, "add a write request, sendCurrentTime...");
        mRequestManager.addRequest(Profile.getSyncTimeChara(mRequestManager.getCharacteristicWrite()), Request.REQUEST_TYPE.WRITE);
        mGattHandler.postDelayed(mLockStatusTimeoutRunnable, TimeoutRunner.REQUEST_DELAY);
    }

    /**
     * Queues the password write built from mBLEPassword with 0x01 as the third argument and arms a
     * 2000 ms timer, cancelled by a PASSWORD notification.
     */
    private void checkPassword() {
        removeResponseTimeoutRunner();
        Log.i(TAG, "add a write request, checkPassword...");
        mRequestManager.addRequest(Profile.getCheckingMMChara(mRequestManager.getCharacteristicWrite(), mBLEPassword, 0x01), Request.REQUEST_TYPE.WRITE);
        mGattHandler.postDelayed(mPasswordTimeoutRunnable, TimeoutRunner.REQUEST_DELAY);
    }

    /**
     * Queues the button event and waits 6000 ms instead of REQUEST_DELAY; an ACTION notification
     * cancels the timer.
     */
    private void sendButtonEvent() {
        removeResponseTimeoutRunner();
        Log.i(TAG, "add a write request, sendButtonEvent...");
        mRequestManager.addRequest(Profile.getButtonEvent(mRequestManager.getCharacteristicWrite(), false, true), Request.REQUEST_TYPE.WRITE);
        mGattHandler.postDelayed(mActionTimeoutRunnable, 6000);
    }

    /**
     * Reports the in-flight request as failed through its own callback and frees the slot. It does
     * not fetch the next request; callers that continue then call handleRequestResult, which finds
     * the slot empty and skips a second callback.
     */
    private void failCurrentRequest() {
        if (mCurrentRequest != null && mCurrentRequest.getRequestCallback() != null) {
            mCurrentRequest.getRequestCallback().onRequestComplete(mCurrentRequest.getCharacteristic(), mCurrentRequest.getType(), false);
        }
        mCurrentRequest = null;
    }

    /**
     * Cancels every stage timer except the scan timeout and restores the full retry budget.
     */
    private void removeAllTimeOutRunner() {
        mTimeoutRetryCount = 0;
        removeResponseTimeoutRunner();
        removeDiscoveryTimeoutRunner();
        removeConnectTimeoutRunner();
    }

    /**
     * The three command timeouts are single final instances, so removeCallbacks cancels them by
     * identity with no null check.
     */
    private void removeResponseTimeoutRunner() {
        mGattHandler.removeCallbacks(mLockStatusTimeoutRunnable);
        mGattHandler.removeCallbacks(mPasswordTimeoutRunnable);
        mGattHandler.removeCallbacks(mActionTimeoutRunnable);
    }

    private void removeDiscoveryTimeoutRunner() {
        if (mDiscoveryTimeout != null) {
            mGattHandler.removeCallbacks(mDiscoveryTimeout);
            mDiscoveryTimeout = null;
        }
    }

    private void removeConnectTimeoutRunner() {
        if (mConnectTimeout != null) {
            mGattHandler.removeCallbacks(mConnectTimeout);
            mConnectTimeout = null;
        }
    }

    /**
     * Used for the connect and discovery timers. Firing tears the session down and then reports
     * code 2; the delays are milliseconds for postDelayed.
     */
    private class TimeoutRunner implements Runnable {
        public static final int CONNECTING_DELAY = 5000;
        public static final int DISCOVERY_DELAY = 10000;
        public static final int REQUEST_DELAY = 2000;
        public static final int SCAN_DELAY = 20000;

        @Override
        public void run() {
            disconnect();
            notifyResult(2, "连接地锁失败");
        }
    }

    // Handling the request
    private class HandleRequestObserver implements Observer {
        /**
         * Observable.notifyObservers calls update on the notifying thread; posting moves
         * getNewRequest onto mGattHandler.
         */
        @Override
        public void update(Observable observable, Object data) {
            mGattHandler.post(() -> getNewRequest());
        }
    }

    /**
     * Only one request is in flight at a time. A new one is fetched only while mCurrentRequest is
     * null, and the next is started from handleRequestResult after the current one ends. A READ
     * completes in onCharacteristicRead, or at once as failed when it can't be issued.
     */
    private void getNewRequest() {
        Log.d(TAG, "enter getNewRequest...");
        // With no active session, queued requests stay queued.
        if (mConnectionState != BLE_CONNECTING && mConnectionState != BLE_CONNECTED) {
            Log.e(TAG, "getNewRequest, but no connection!");
            return;
        }
        if (mBluetoothGatt == null) {
            Log.wtf(TAG, "BluetoothGatt is null...");
            return;
        }

        if (mCurrentRequest != null) {
            Log.d(TAG, "getNewRequest: a request is still waiting for its callback");
            return;
        }
        if (mRequestManager.requestsAvailable()) {
            Log.d(TAG, "getNewRequest...");
            mCurrentRequest = mRequestManager.fetchRequest();
        } else {
            Log.d(TAG, "getNewRequest: No requests!");
        }

        if (mCurrentRequest == null) {
            return;
        }
        Log.d(TAG, "mCurrentRequest is not null now...");

        mCurrentCharacteristic = mCurrentRequest.getCharacteristic();

        // A request with no characteristic is dropped without calling its callback, and this call
        // fetches nothing more.
        if (mCurrentCharacteristic == null) {
            mCurrentRequest = null;
            return;
        }

        switch (mCurrentRequest.getType()) {
            case READ:
                boolean readSent = mBluetoothGatt.readCharacteristic(mCurrentCharacteristic);
                Log.d(TAG, "Read request sent for " + mCurrentCharacteristic.getUuid().toString());
                if (!readSent) {
                    handleRequestResult(mCurrentCharacteristic, false);
                }
                break;
            case WRITE: {
                // For null data, failCurrentRequest fires the callback once and frees the slot, so
                // handleRequestResult only moves on to the next request.
                byte[] data = mCurrentRequest.getValue();
                if (data == null) {
                    Log.e(TAG, "Data is null! Fail this write request! " + mCurrentCharacteristic.getUuid().toString());
                    failCurrentRequest();
                    handleRequestResult(mCurrentCharacteristic, false);
                    return;
                }
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < data.length; i++) {
                    // Masking with 0xFF keeps a negative byte at two digits: bytes {0x5a, -1} log
                    // as "5a ff ".
                    stringBuilder.append(String.format("%02x ", data[i] & 0xFF));
                }
                Log.i(TAG, "Write Data: " + stringBuilder);
                mCurrentCharacteristic.setValue(data);
                // The write completes in onCharacteristicWrite, whose runnable calls
                // handleRequestResult to free the slot.
                mBluetoothGatt.writeCharacteristic(mCurrentCharacteristic);
                Log.d(TAG, "Write request sent for " + mCurrentCharacteristic.getUuid().toString());
                break;

            }
            case NOTIFY: {
                // Writes ENABLE_NOTIFICATION_VALUE to the client configuration descriptor on the
                // device and, separately, turns on local delivery with
                // setCharacteristicNotification. The request completes in onDescriptorWrite.
                BluetoothGattDescriptor descriptor = mCurrentCharacteristic.getDescriptor(Profile.CLIENT_CHARACTERISTIC_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                    Log.d(TAG, "Request sent to enable notifications for " + mCurrentCharacteristic.getUuid().toString());
                } else {
                    Log.e(TAG, "Failed to enable notifications for " + mCurrentCharacteristic.getUuid().toString() + " descriptor was null");
                }
                mBluetoothGatt.setCharacteristicNotification(mCurrentCharacteristic, true);
                break;
            }
            case UN_NOTIFY:
                // Mirror of NOTIFY: writes DISABLE_NOTIFICATION_VALUE and turns off local
                // delivery.
                BluetoothGattDescriptor descriptor = mCurrentCharacteristic.getDescriptor(Profile.CLIENT_CHARACTERISTIC_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    mBluetoothGatt.writeDescriptor(descriptor);
                    Log.d(TAG, "Request sent to disable notifications for " + mCurrentCharacteristic.getUuid().toString());
                } else {
                    Log.e(TAG, "Failed to disable notifications for " + mCurrentCharacteristic.getUuid().toString() + " descriptor was null");
                }
                mBluetoothGatt.setCharacteristicNotification(mCurrentCharacteristic, false);
                break;
            default:
                break;
        }
    }

    /**
     * Reports the current request once, then frees the slot and calls getNewRequest directly, so
     * queued requests run back to back on the handler. A null characteristic is replaced by the
     * request's own and forced to a failure.
     */
    private void handleRequestResult(BluetoothGattCharacteristic characteristic, boolean isSuccess) {
        Log.i(TAG, "handleRequestResult, complete. isSuccess: " + isSuccess);
        if (mCurrentRequest != null && mCurrentRequest.getRequestCallback() != null) {
            if (characteristic == null) {
                characteristic = mCurrentRequest.getCharacteristic();
                isSuccess = false;
            }
            mCurrentRequest.getRequestCallback().onRequestComplete(characteristic, mCurrentRequest.getType(), isSuccess);
        }
        mCurrentRequest = null;
        getNewRequest();
    }

    private class GattReadOrWriteRunnable implements Runnable {
        private final BluetoothGattCharacteristic characteristic;
        private final int status;

        GattReadOrWriteRunnable(BluetoothGattCharacteristic characteristic, int status) {
            this.characteristic = characteristic;
            // Precondition: mCurrentRequest must be non-null when a read or write result arrives,
            // because this constructor runs on the GATT callback thread and reads it at once. A
            // write's characteristic gets the request's own value back, so run() logs and reports
            // the frame it sent; a read keeps the value it read.
            if (mCurrentRequest.getType() == Request.REQUEST_TYPE.WRITE) {
                this.characteristic.setValue(mCurrentRequest.getValue());
            }
            this.status = status;
        }

        @Override
        public void run() {
            // On an error status the request is failed and the chain moves on. On success the
            // value is logged as hex and handleRequestResult reports success.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "GattReadOrWriteRunnable error! status: " + status);
                failCurrentRequest();
                handleRequestResult(characteristic, false);
                return;
            }
            byte[] data = characteristic.getValue();
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                stringBuilder.append(String.format("%02x ", data[i] & 0xFF));
            }
            // The try lets a missing mCurrentRequest skip only the log while still reaching
            // handleRequestResult.
            try {
                if (mCurrentRequest.getType() == Request.REQUEST_TYPE.READ) {
                    Log.i(TAG, "onCharacteristicRead..., data: " + stringBuilder);
                } else if (mCurrentRequest.getType() == Request.REQUEST_TYPE.WRITE) {
                    Log.i(TAG, "onCharacteristicWrite..., data: " + stringBuilder);
                } else {
                    Log.e(TAG, "onCharacteristic???..., data: " + stringBuilder);
                }
            } catch (Exception ignore) {
            }
            handleRequestResult(characteristic, true);
        }
    }

    /**
     * Maps a descriptor result back to its owning characteristic, so the request callback receives
     * the characteristic that the NOTIFY or UN_NOTIFY request named.
     */
    private class GattDescriptorReadOrWriteRunnable implements Runnable {
        private final BluetoothGattCharacteristic characteristic;
        private final int status;

        GattDescriptorReadOrWriteRunnable(BluetoothGattDescriptor descriptor, int status) {
            this.characteristic = descriptor.getCharacteristic();
            this.status = status;
        }

        @Override
        public void run() {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "GattDescriptorReadOrWriteRunnable error! status: " + status);
                failCurrentRequest();
                handleRequestResult(characteristic, false);
                return;
            }
            // The logged bytes are the characteristic's value, which may be null, hence the guard.
            // For NOTIFY and UN_NOTIFY requests the log takes the last branch.
            byte[] data = characteristic.getValue();
            StringBuilder stringBuilder = new StringBuilder();
            if (data != null) {
                for (int i = 0; i < data.length; i++) {
                    stringBuilder.append(String.format("%02x ", data[i] & 0xFF));
                }
            }
            try {
                if (mCurrentRequest.getType() == Request.REQUEST_TYPE.READ) {
                    Log.i(TAG, "onDescriptorRead..., data: " + stringBuilder);
                } else if (mCurrentRequest.getType() == Request.REQUEST_TYPE.WRITE) {
                    Log.i(TAG, "onDescriptorWrite..., data: " + stringBuilder);
                } else {
                    Log.e(TAG, "onDescriptor???..., data: " + stringBuilder);
                }
            } catch (Exception ignore) {
            }
            handleRequestResult(characteristic, true);
        }
    }

    /**
     * On success, hands the discovered services to RequestManager, queues NOTIFY then READ on the
     * characteristic from getCharacteristicNotification, and starts the time sync, which opens the
     * notification-driven exchange.
     */
    private class ServiceDiscoveryRunnable implements Runnable {
        private final int status;

        ServiceDiscoveryRunnable(int status) {
            this.status = status;
        }

        @Override
        public void run() {
            // On failure the session ends as a failed connect; the discovery timeout was already
            // removed in onServicesDiscovered.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Service discovery fail! status: " + status);
                disconnect();
                notifyResult(2, "连接地锁失败");
                return;
            }
            Log.d(TAG, "Service successfully discovered! status: " + status);
            if (mBluetoothGatt != null) {
                // updateServiceList runs before the addRequest calls, which take their
                // characteristics from the manager.
                mRequestManager.updateServiceList(mBluetoothGatt.getServices());
            }

            mRequestManager.addRequest(mRequestManager.getCharacteristicNotification(), Request.REQUEST_TYPE.NOTIFY);
            mRequestManager.addRequest(mRequestManager.getCharacteristicNotification(), Request.REQUEST_TYPE.READ);
            // Posted 10 ms later rather than called, so the time-sync write and its 2000 ms timer
            // are added after the two queued requests.
            mGattHandler.postDelayed(() -> sendCurrentTime(), 10);
        }
    }

    private class GattConnectionStateChangeRunnable implements Runnable {
        private final int status;
        private final int profileState;

        GattConnectionStateChangeRunnable(int status, int newState) {
            this.status = status;
            this.profileState = newState;
        }

        @Override
        public void run() {
            // Every connection change fails the pending request, empties the queue and cancels all
            // timeouts before branching. A failed connect or a lost link ends the session as a failed
            // connect.
            failCurrentRequest();
            mRequestManager.clearRequestQueue();
            removeAllTimeOutRunner();
            switch (profileState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.w(TAG, "Connect fail!! status: " + status);
                        disconnect();
                        notifyResult(2, "连接地锁失败");
                        return;
                    }
                    Log.d(TAG, "Connect state now, Starting discovery...");
                    // startDiscovery runs 500 ms after the connect event and arms the discovery
                    // timer at that point.
                    mGattHandler.postDelayed(() -> startDiscovery(), 500);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.e(TAG, "Disconnect fail! status: " + status);
                    } else {
                        Log.d(TAG, "Disconnected! BluetoothGatt: " + mBluetoothGatt);
                    }

                    // On a disconnect the GATT is closed and the state is set. A session still
                    // active then fails; after disconnect() none is.
                    boolean inSession = mConnectionState == BLE_CONNECTING || mConnectionState == BLE_CONNECTED;
                    if (mBluetoothGatt != null) {
                        try {
                            mBluetoothGatt.close();
                            mBluetoothGatt = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    mConnectionState = BLE_DISCONNECTED;
                    if (inSession) {
                        notifyResult(2, "连接地锁失败");
                    }
                    break;
                // Intermediate states such as connecting or disconnecting only get the cleanup
                // done above.
                default:
                    break;
            }
        }
    }

    /**
     * Handles the lock's frames: data[0] is the event type, and each handled type cancels the
     * pending command timer and chooses the next step, so the exchange runs time sync, status,
     * password, button event, action result. Frames from any other characteristic are ignored.
     */
    private void onBLENotification(BluetoothGattCharacteristic characteristic) {
        if (!characteristic.getUuid().equals(mRequestManager.getCharacteristicNotificationUuid())) {
            Log.e(TAG, "Other characteristic!! " + characteristic);
            return;
        }

        byte[] data = characteristic.getValue();
        if (data == null || data.length < 1) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            stringBuilder.append(String.format("%02x ", data[i] & 0xFF));
        }
        Log.i(TAG, "onBLENotification: " + stringBuilder);

        switch (data[0]) {
            case Profile.EVENT_TYPE_ERROR:
                // A one-byte ERROR frame is ignored; a longer one reports code 2 and tears down.
                if (data.length < 2) {
                    return;
                }
                notifyResult(2, "地锁状态异常");
                disconnect();
                break;
            case Profile.EVENT_TYPE_CURRENT_STATUS:
                // 当前状态：地锁处于低位时可以直接驶入，否则校验密码
                removeResponseTimeoutRunner();
                if (data.length < 3) {
                    return;
                }
                // For data = {type, 0x12, 0x64}, lockState is 0x02 and passWordState is 0 because
                // the high nibble is 1, so the password step follows. If data[1] is 0x01,
                // lockState is 1, so the code reports 1 and tears down without a password step.
                // passWordState and powerVoltage are only logged.
                byte lockState = (byte) (data[1] & 0x0F);
                byte powerVoltage = data[2];
                int passWordState = ((data[1] & 0xF0) >> 4) != 1 ? 1 : 0;
                Log.i(TAG, "EVENT_TYPE_CURRENT_STATUS, passwordState: " + passWordState + ", lockState: " + lockState + ", battery: " + powerVoltage);
                if (lockState == 0x01) {
                    notifyResult(1, "地锁处于低位，可以直接驶入");
                    disconnect();
                } else {
                    // The next step is posted 10 ms later rather than called, so handling of this
                    // frame finishes first.
                    mGattHandler.postDelayed(this::checkPassword, 10);
                }
                break;
            case Profile.EVENT_TYPE_PASSWORD:
                // 密码校验结果
                removeResponseTimeoutRunner();
                if (data.length < 2) {
                    return;
                }
                byte passwordMatch = (byte) (data[1] & 0x0F);
                // For data = {type, 0x12, 0x12, 0x34, 0x56}, the low nibble is 2 and the high
                // nibble is 1 with five bytes, so the button event follows. Bytes 2 to 4 format to
                // "123456" and serve only the log check. Any other second byte, or fewer than five
                // bytes, reports code 2 and tears down.
                if (passwordMatch == 0x02 && (((data[1] & 0xF0) >> 4) == 0x01) && data.length >= 5) {
                    String originPassword = String.format("%02x%02x%02x", data[2], data[3], data[4]);
                    if (!originPassword.equals("000000")) {
                        Log.i(TAG, "we got customer's password");
                    }
                    mGattHandler.postDelayed(this::sendButtonEvent, 10);
                } else {
                    notifyResult(2, "地锁密码错误");
                    disconnect();
                }
                break;
            case Profile.EVENT_TYPE_ACTION:
                // 开锁动作结果
                removeResponseTimeoutRunner();
                // Only data[2] == 0x01 reports code 1, and any other value reports code 2. A frame
                // shorter than three bytes reports nothing, and every ACTION frame ends the
                // session.
                if (data.length >= 3) {
                    byte actionResult = data[2];
                    if (actionResult == 0x00) {
                        notifyResult(2, "地锁状态异常");
                    } else if (actionResult == 0x01) {
                        notifyResult(1, "开启地锁成功");
                    } else if (actionResult == 0x03) {
                        notifyResult(2, "地锁状态异常");
                    } else {
                        notifyResult(2, "地锁状态异常");
                    }
                }
                disconnect();
                break;
            default:
                break;
        }
    }
}
