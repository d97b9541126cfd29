/*
 * Builds the byte frames written to the lock and names the lock's GATT service and
 * characteristics. Each builder fills a frame and stores it in the given characteristic through
 * setFrame. All builders therefore share that one characteristic's value, and the last call wins;
 * this is why Request copies the value to keep a queued frame intact.
 */
package com.zensatra.qdtc.jtjt.uniplugin_blelock;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Calendar;
import java.util.UUID;

/**
 * The lock's GATT profile and its command frames. A frame's first byte is its event type, and the
 * lock answers on the notification characteristic with a frame of the same type (see
 * BLELockManager.onBLENotification), or with EVENT_TYPE_ERROR.
 */
public class Profile {
    /**
     * These are 16-bit ids placed in the Bluetooth base UUID; 0x2902 is the standard Client
     * Characteristic Configuration descriptor, which is written to turn notifications on.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_NOTIFICATION_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_WRITE_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final byte EVENT_TYPE_ERROR = 0x01;
    public static final byte EVENT_TYPE_CURRENT_STATUS = 0x03;
    public static final byte EVENT_TYPE_PASSWORD = 0x04;
    public static final byte EVENT_TYPE_ACTION = 0x05;

    /**
     * Time sync, answered with the lock status: {3, year - 2000, month, day, hour, minute, second}.
     */
    public static BluetoothGattCharacteristic getSyncTimeChara(BluetoothGattCharacteristic c) {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1: in January the month byte is 1. Every field
        // is cut to one byte.
        return setFrame(c, new byte[]{EVENT_TYPE_CURRENT_STATUS, (byte) (now.get(Calendar.YEAR) - 2000),
                (byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH),
                (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND)});
    }

    /**
     * Password check: {4, mode, one byte per digit}.
     */
    public static BluetoothGattCharacteristic getCheckingMMChara(BluetoothGattCharacteristic c, int[] password, int mode) {
        // Example: password {2, 4, 6, 8} with mode 1 gives {4, 1, 2, 4, 6, 8}. Each digit is
        // narrowed to a byte, so values above 127 wrap.
        byte[] frame = new byte[2 + password.length];
        frame[0] = EVENT_TYPE_PASSWORD;
        frame[1] = (byte) mode;
        for (int i = 0; i < password.length; i++) {
            frame[2 + i] = (byte) password[i];
        }
        return setFrame(c, frame);
    }

    /**
     * Button event: {5, up, down}, each 1 or 0. Down lowers the lock, up raises it.
     */
    public static BluetoothGattCharacteristic getButtonEvent(BluetoothGattCharacteristic c, boolean up, boolean down) {
        return setFrame(c, new byte[]{EVENT_TYPE_ACTION, (byte) (up ? 1 : 0), (byte) (down ? 1 : 0)});
    }

    /**
     * A missing characteristic gives null, which RequestManager.addRequest refuses.
     */
    private static BluetoothGattCharacteristic setFrame(BluetoothGattCharacteristic c, byte[] frame) {
        // setValue replaces the characteristic's value in place, so a later builder call on the
        // same object overwrites this frame.
        if (c != null) {
            c.setValue(frame);
        }
        return c;
    }
}
