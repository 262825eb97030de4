/*
 * Per-lock outcomes name the lock by ID and usually its name, while unlockTimeout and
 * bleIsNotReady name none. foundDevices instead hands over the locks in range, one of which the
 * caller then passes to unlockTheDevice, as SdkTest does. Every method is void.
 */
package com.evvoro.slocksdk.ble;

import org.json.JSONObject;

import java.util.List;

/**
 * Each outcome of an unlock or scan run; UnlockModule forwards each one to JS as a global event.
 */
public interface UnlockToolCallback {
    public void unlockDoneSucceeded(String deviceId, String deviceName, double power);
    public void unlockDoneFailed(String deviceId, String deviceName, String errMsg);
    public void bleIsNotReady();
    public void ekeyIsBeforeEffectTime(String deviceId, String deviceName);
    public void ekeyIsAfterEffectTime(String deviceId, String deviceName);
    public void ekeyIsUnavailable(String deviceId, String deviceName);
    public void infoMatchErr(String deviceId, String deviceName);
    public void timeError(String deviceId, String errMsg);
    public void batteryLowAlert(String deviceId);
    public void unlockTimeout();
    public void foundDevices(List<JSONObject> deviceList);
}
