package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.zensatra.qdtc.jtjt.uniplugin_blelock.Profile;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the parking lock (a device), on Robolectric's Bluetooth shadows. While the main
 * looper runs it advertises its name to every running scan, accepts a GATT connection, offers
 * Profile's service and answers each frame written to it from its own state: its password, its
 * position (low or high) and its battery. Like a real stack, results reach the app
 * asynchronously, and none after the app has closed its GATT.
 */
public class LockStandIn {
    private static final String TAG = "LockStandIn";
    private static int sCount;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice mDevice;
    private final String mPassword;
    private final int mBattery;
    private boolean mLow;

    /**
     * From "name:password:low|high[:battery]".
     */
    public static LockStandIn fromSpec(String spec) {
        String[] parts = spec.split(":");
        return new LockStandIn(parts[0], parts[1], "low".equals(parts[2]), parts.length > 3 ? Integer.parseInt(parts[3]) : 80);
    }

    public LockStandIn(String name, String password, boolean low, int battery) {
        mPassword = password;
        mLow = low;
        mBattery = battery;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("C0:FF:EE:00:00:%02X", ++sCount));
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(this::accept);
        mHandler.post(mAdvertise);
    }

    public boolean isLow() {
        return mLow;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            // Unlike a real scanner, each pass reports to every registered scan callback with no
            // filter or scan settings applied, every 200 ms while the main looper runs, and the
            // result carries no scan record, so only the device's name identifies it.
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                ScanResult result = new ScanResult(mDevice, null, -60, SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            mHandler.postDelayed(this, 200);
        }
    };

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(Profile.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(Profile.CHARACTERISTIC_NOTIFICATION_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // A read answers the last frame sent: none yet.
        notify.setValue(new byte[0]);
        notify.addDescriptor(new BluetoothGattDescriptor(Profile.CLIENT_CHARACTERISTIC_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(Profile.CHARACTERISTIC_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowGatt.setGattCallback(new Link(gatt, shadowGatt.getGattCallback(), notify));
        // The connection always succeeds, reported 300 ms after the GATT is made, whereas a real
        // link can fail or time out.
        mHandler.postDelayed(() -> shadowGatt.notifyConnection(mDevice.getAddress()), 300);
    }

    /**
     * The answer to one command frame, from the lock's state.
     */
    private byte[] answer(byte[] frame) {
        switch (frame[0]) {
            case Profile.EVENT_TYPE_CURRENT_STATUS:
                return new byte[]{Profile.EVENT_TYPE_CURRENT_STATUS, (byte) (0x20 | (mLow ? 1 : 0)), (byte) mBattery};
            case Profile.EVENT_TYPE_PASSWORD:
                StringBuilder digits = new StringBuilder();
                for (int i = 2; i < frame.length; i++) {
                    digits.append(frame[i]);
                }
                boolean match = mPassword.contentEquals(digits);
                return match ? new byte[]{Profile.EVENT_TYPE_PASSWORD, 0x12, 0, 0, 0} : new byte[]{Profile.EVENT_TYPE_PASSWORD, 0x11};
            case Profile.EVENT_TYPE_ACTION:
                boolean moved = frame[1] == 1 || frame[2] == 1;
                if (moved) {
                    mLow = frame[2] == 1;
                }
                return new byte[]{Profile.EVENT_TYPE_ACTION, (byte) (mLow ? 1 : 0), (byte) (moved ? 1 : 0)};
            default:
                return new byte[]{Profile.EVENT_TYPE_ERROR, 0x01};
        }
    }

    /**
     * Sits between the GATT and the app's callback: hands each result on later (a read takes 20 ms),
     * each notification at once, and answers each frame written to the write characteristic on
     * the notification characteristic.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt mGatt;
        private final BluetoothGattCallback mApp;
        private final BluetoothGattCharacteristic mNotify;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            mGatt = gatt;
            mApp = app;
            mNotify = notify;
        }

        /**
         * Results run on the main looper, whereas Android's stack by default calls a GATT callback
         * on a binder thread; a result posted here is dropped if the GATT is closed before it
         * runs.
         */
        private void later(long delay, Runnable result) {
            mHandler.postDelayed(() -> {
                if (!shadowOf(mGatt).isClosed()) {
                    result.run();
                }
            }, delay);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            later(0, () -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(0, () -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            later(0, () -> mApp.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            later(20, () -> mApp.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mApp.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            later(0, () -> mApp.onCharacteristicWrite(gatt, characteristic, status));
            later(50, () -> {
                byte[] reply = answer(frame);
                Log.d(TAG, "frame type " + frame[0] + " answered with type " + reply[0]);
                mNotify.setValue(reply);
                onCharacteristicChanged(gatt, mNotify);
            });
        }
    }
}
