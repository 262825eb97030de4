/*
 * A single-method listener, usable as a lambda from Kotlin, as SdkTest passes it.
 */
package com.evvoro.slocksdk.ble;

/**
 * Called once UnlockTool2.registerApp has finished loading the user's keys from the server.
 */
public interface RequestCallback {
    public void onSuccess();
}
