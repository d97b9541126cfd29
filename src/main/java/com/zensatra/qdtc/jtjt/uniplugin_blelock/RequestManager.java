/*
 * Keeps a shared FIFO queue of GATT read, write, notify and un-notify requests. It also holds the
 * services found on the remote device and the notification and write characteristics looked up in
 * them. addRequest enqueues a request and then notifies Observers synchronously, and consumers
 * drain the queue with requestsAvailable and fetchRequest. updateServiceList must run after
 * service discovery; until then the characteristic getters return null.
 */
package com.zensatra.qdtc.jtjt.uniplugin_blelock;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * handle read/write/register notification/unRegister notification request
 *
 */
public class RequestManager extends Observable {

    private static final String TAG = "BluetoothLock";
    /**
     * Unbounded FIFO. Add, clear and fetch lock on it, but requestsAvailable reads it without the
     * lock.
     */
    private final ConcurrentLinkedQueue<Request> mRequestQueue = new ConcurrentLinkedQueue<>();
    /**
     * Replaced as a whole by each updateServiceList call.
     */
    private final List<BluetoothGattService> mServiceList = Collections.synchronizedList(new ArrayList<BluetoothGattService >());
    /**
     * Shared by every queued Request and created on the first addRequest; its completion handler
     * does nothing.
     */
    private HandleRequestCallback mHandleRequestCallback;
    /**
     * Set on the first getInstance call and never reset, so queue and services persist across
     * connections.
     */
    private static RequestManager INSTANCE;
    private BluetoothGattService mService;
    /**
     * Both are null until a discovered service matches Profile.SERVICE_UUID and contains the
     * matching characteristic.
     */
    private BluetoothGattCharacteristic mCharacteristicNotification, mCharacteristicWrite;

    private RequestManager() {
        Log.d(TAG, "RequestManager create now....");
    }

    public static RequestManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RequestManager();
        }
        return INSTANCE;
    }

    /**
     * put the request into the queue.
     *
     * @param characteristic the BluetoothGattCharacteristic
     * @param type {@link Request.REQUEST_TYPE}
     */
    public boolean addRequest(BluetoothGattCharacteristic characteristic,
                              Request.REQUEST_TYPE type) {
        // Created before the null check, so even a rejected request creates the callback.
        if (mHandleRequestCallback == null) {
            mHandleRequestCallback = new HandleRequestCallback();
        }
        synchronized (mRequestQueue) {
            // Invalid input returns false without queuing anything or notifying observers.
            if (characteristic == null || type == null) {
                Log.e(TAG, "invalid request, characteristic or type is null");
                return false;
            }

            final Request request = new Request(characteristic, type, mHandleRequestCallback);
            // offer on this unbounded queue always succeeds.
            mRequestQueue.offer(request);

            // This switch only logs the characteristic's current value for each type; it does not
            // change what is queued.
            switch (type) {
                case READ:
                    byte[] readValue = characteristic.getValue();
                    String readData = "";
                    if (readValue != null) {
                        for (int i = 0; i < readValue.length; ++i) {
                            readData += String.format("", readValue[i] & 0xff);
                        }
                    }

                    Log.d(TAG, "addRequest, Read Data: " + readData);
                    break;
                case WRITE:
                    byte[] writeValue = characteristic.getValue();
                    String writeData = "";
                    if (writeValue != null) {
                        for (int i = 0; i < writeValue.length; ++i) {
                            writeData += String.format("", writeValue[i] & 0xff);
                        }
                    }
                    Log.d(TAG, "addRequest, Write Data: " + writeData);
                    break;
                case NOTIFY:
                    byte[] notifyValue = characteristic.getValue();
                    String notifyData = "";
                    if (notifyValue != null) {
                        for (int i = 0; i < notifyValue.length; ++i) {
                            notifyData += String.format("", notifyValue[i] & 0xff);
                        }
                    }
                    Log.d(TAG, "addRequest, Register Notify: " + notifyData);
                    break;
                case UN_NOTIFY:
                    byte[] unNotifyValue = characteristic.getValue();
                    String unNotifyData = "";
                    if (unNotifyValue != null) {
                        for (int i = 0; i < unNotifyValue.length; ++i) {
                            unNotifyData += String.format("", unNotifyValue[i] & 0xff);
                        }
                    }
                    Log.d(TAG, "addRequest, UnResister Notify: " + unNotifyData);
                    break;
                default:
                    break;
            }
            // Observable ignores notifyObservers unless setChanged was called first. Observers run
            // on this thread while the queue lock is held, and Java monitors are reentrant, so an
            // observer calling fetchRequest here does not block.
            setChanged();
            notifyObservers();
            return true;
        }
    }

    /**
     * Pending requests are dropped without their callbacks being invoked.
     */
    public void clearRequestQueue() {
        synchronized (mRequestQueue) {
            mRequestQueue.clear();
        }
    }

    public Request fetchRequest() {
        Log.d(TAG, "in fetchRequest...");
        synchronized (mRequestQueue) {
            Log.d(TAG, "fetch a Request, request queue size: " + mRequestQueue.size());
            // poll returns the oldest request, or null when the queue is empty.
            return mRequestQueue.poll();
        }
    }

    public boolean requestsAvailable() {
        // The answer may be stale by the time fetchRequest runs, so callers must still handle
        // null.
        return !mRequestQueue.isEmpty();
    }

    /**
     * update service list.
     *
     * @param newServiceList new Service list discovered on the remote bluetooth device
     */
    public void updateServiceList(List<BluetoothGattService > newServiceList) {
        // A null argument makes addAll throw after the old list has already been cleared.
        mServiceList.clear();
        mServiceList.addAll(newServiceList);
        // Both characteristics are re-resolved on every update, so values from an earlier device
        // are replaced, possibly with null.
        mCharacteristicNotification = getGattChara(Profile.SERVICE_UUID, Profile.CHARACTERISTIC_NOTIFICATION_UUID);
        mCharacteristicWrite = getGattChara(Profile.SERVICE_UUID, Profile.CHARACTERISTIC_WRITE_UUID);
    }

    public BluetoothGattCharacteristic getGattChara(UUID serviceUUID, UUID characteristicUUID) {
        Log.d(TAG, "enter getGattChara...");
        // The first service whose UUID matches wins, even if a later duplicate holds the
        // characteristic. BluetoothGattService.getCharacteristic returns null when the UUID is
        // absent.
        for (BluetoothGattService service : mServiceList) {
            if (service != null && service.getUuid().equals(serviceUUID)) {
                Log.d(TAG, "service found...");
                return service.getCharacteristic(characteristicUUID);
            }
        }

        Log.d(TAG, "no service found with uuid: "+serviceUUID);
        return null;
    }

    public BluetoothGattCharacteristic getCharacteristicNotification() {
        return mCharacteristicNotification;
    }

    public BluetoothGattCharacteristic getCharacteristicWrite() {
        return mCharacteristicWrite;
    }

    public UUID getCharacteristicNotificationUuid() {
        // Null-safe, so callers can ask before discovery finishes.
        return mCharacteristicNotification != null ? mCharacteristicNotification.getUuid() : null;
    }

    public UUID getCharacteristicWriteUuid() {
        return mCharacteristicWrite != null? mCharacteristicWrite.getUuid() : null;
    }

    /**
     * Completion of every request is ignored here, so results must be handled elsewhere.
     */
    private static class HandleRequestCallback implements Request.RequestCallback {
        @Override
        public void onRequestComplete(BluetoothGattCharacteristic characteristic,
                                      Request.REQUEST_TYPE type, boolean result) {
        }
    }
}
