/*
 * Holds what RequestManager needs to carry out one GATT operation later: the characteristic, the
 * kind of operation, the callback told of its result, and a snapshot of the characteristic's
 * value.
 */
package com.zensatra.qdtc.jtjt.uniplugin_blelock;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One queued GATT request. The write characteristic carries every command frame in turn, so the
 * request keeps its own copy of the value the characteristic held when it was made.
 */
public class Request {

    public enum REQUEST_TYPE {
        READ, WRITE, NOTIFY, UN_NOTIFY
    }

    public interface RequestCallback {
        void onRequestComplete(BluetoothGattCharacteristic characteristic, REQUEST_TYPE type, boolean result);
    }

    private final BluetoothGattCharacteristic mCharacteristic;
    private final REQUEST_TYPE mType;
    private final RequestCallback mRequestCallback;
    private final byte[] mValue;

    public Request(BluetoothGattCharacteristic characteristic, REQUEST_TYPE type, RequestCallback requestCallback) {
        mCharacteristic = characteristic;
        mType = type;
        mRequestCallback = requestCallback;
        // The characteristic must be non-null because its value is read here. A null value stays
        // null, and the clone stops later setValue calls from changing this request's frame.
        byte[] value = characteristic.getValue();
        mValue = value != null ? value.clone() : null;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    public REQUEST_TYPE getType() {
        return mType;
    }

    public RequestCallback getRequestCallback() {
        return mRequestCallback;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getValue() {
        return mValue;
    }
}
