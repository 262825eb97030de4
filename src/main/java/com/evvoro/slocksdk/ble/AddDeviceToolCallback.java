/*
 * Receives the outcome of an add-device attempt: success, Bluetooth not ready, error or timeout.
 */
package com.evvoro.slocksdk.ble;

public interface AddDeviceToolCallback {
    public void addSuccess();
    public void bleIsNotReady();
    public void addError(String deviceId,String errMsg);
    public void addDeviceTimeOut();
}
