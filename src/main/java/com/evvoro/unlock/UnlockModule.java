/*
 * Exposes UnlockTool2 to uni-app JavaScript for unlocking a lock by id and key and for scanning
 * nearby devices. initModule must run first. unlockTheDevice and scanDevice then check Bluetooth
 * runtime permissions. When permissions are missing, they record which action was asked for,
 * request the permissions on the UI thread and resume that action from onRequestPermissionsResult.
 * Tool callbacks and this module's own failures all reach JavaScript as global events, and the
 * module's own unlock failures also go out as unlockDoneFailed.
 */
package com.evvoro.unlock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.evvoro.slocksdk.ble.UnlockTool2;
import com.evvoro.slocksdk.ble.UnlockToolCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnlockModule extends UniModule {
    private UnlockTool2 unlockTool2;
    String TAG = "UnlockModule";
    /**
     * This differs from AddDeviceModule's 10087, so each module handles only its own permission
     * results.
     */
    private static final int REQUEST_CODE_BLE_PERMISSION = 10086;
    /**
     * These tell which deferred call to resume after the permission dialog; ACTION_NONE means
     * nothing is waiting.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_UNLOCK = 1;
    private static final int ACTION_SCAN = 2;
    private int pendingAction = ACTION_NONE;
    /**
     * Options of a deferred unlock, or null for a scan. Each new deferred call overwrites both
     * fields, so only the latest call resumes.
     */
    private JSONObject pendingUnlockOptions;

    /**
     * Creates the tool once, and later calls keep the first tool. Each callback logs and forwards
     * its result as a global event of the same name.
     */
    @UniJSMethod(uiThread = false)
    public void initModule() {
        Log.i(TAG, "initModule");
        if (unlockTool2 == null) {

            unlockTool2 = new UnlockTool2(mUniSDKInstance.getContext(), new UnlockToolCallback() {
                @Override
                public void unlockDoneSucceeded(String deviceId, String errMsg, double power) {
                    Log.i(TAG, "unlockDoneSucceeded");
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceId", deviceId);
                    fireGlobalEvent("unlockDoneSucceeded", params);
                }

                @Override
                public void unlockDoneFailed(String deviceId, String errMsg, String method) {
                    Log.i(TAG, "unlockDoneFailed");
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceId", deviceId);
                    params.put("errMsg", errMsg);
                    fireGlobalEvent("unlockDoneFailed", params);
                }

                @Override
                public void bleIsNotReady() {
                    Log.i(TAG, "bleIsNotReady");
                    Map<String, Object> params = new HashMap<>();
                    params.put("errMsg", "蓝牙未开启");
                    fireGlobalEvent("bleIsNotReady", params);
                }

                @Override
                public void ekeyIsBeforeEffectTime(String deviceId, String errMsg) {
                    Log.i(TAG, "ekeyIsBeforeEffectTime");
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceId", deviceId);
                    params.put("errMsg", errMsg);
                    fireGlobalEvent("ekeyIsBeforeEffectTime", params);
                }

                @Override
                public void ekeyIsAfterEffectTime(String deviceId, String errMsg) {
                    Log.i(TAG, "ekeyIsAfterEffectTime");
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceId", deviceId);
                    params.put("errMsg", errMsg);
                    fireGlobalEvent("ekeyIsAfterEffectTime", params);
                }

                @Override
                public void ekeyIsUnavailable(String deviceId, String errMsg) {
                    Log.i(TAG, "ekeyIsUnavailable");
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceId", deviceId);
                    params.put("errMsg", errMsg);
                    fireGlobalEvent("ekeyIsUnavailable", params);
                }

                @Override
                public void infoMatchErr(String deviceId, String errMsg) {
                    Log.i(TAG, "infoMatchErr");
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceId", deviceId);
                    params.put("errMsg", errMsg);
                    fireGlobalEvent("infoMatchErr", params);
                }

                @Override
                public void timeError(String deviceId, String errMsg) {
                    Log.i(TAG, "timeError");
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceId", deviceId);
                    params.put("errMsg", errMsg);
                    fireGlobalEvent("timeError", params);
                }

                @Override
                public void batteryLowAlert(String deviceId) {

                }

                @Override
                public void unlockTimeout() {
                    Log.i(TAG, "unlockTimeout");
                    Map<String, Object> params = new HashMap<>();
                    params.put("errMsg", "找不到设备");
                    fireGlobalEvent("unlockTimeout", params);
                }

                @Override
                public void foundDevices(List<org.json.JSONObject> deviceList) {
                    Log.i(TAG, "foundDevices");
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceList", deviceList);
                    fireGlobalEvent("foundDevices", params);
                }
            });
        }
    }

    @UniJSMethod(uiThread = false)
    public void unlockTheDevice(JSONObject config) {
        Log.i(TAG, "unlockTheDevice: deviceId=" + (config == null ? "null" : config.getString("deviceId")));

        if (config == null) {
            fireUnlockFailed(null, "参数不能为空");
            return;
        }

        if (!ensureBlePermissions(ACTION_UNLOCK, config)) {
            return;
        }

        startUnlockInternal(config);
    }

    @UniJSMethod(uiThread = false)
    public void scanDevice() {
        if (!ensureBlePermissions(ACTION_SCAN, null)) {
            return;
        }

        startScanInternal();
    }

    /**
     * config must be non-null. unlockTheDevice rejects null, and only a saved unlock request
     * reaches this through executePendingAction.
     */
    private void startUnlockInternal(JSONObject config) {
        if (unlockTool2 != null) {
            unlockTool2.startUnlocking(config.getString("deviceId"),
                    config.getString("deviceKey"));
        } else {
            fireUnlockFailed(config.getString("deviceId"), "请先调用 初始化代码");
        }
    }

    /**
     * Without initModule, a scan only logs; unlike an unlock, no event reaches the page.
     */
    private void startScanInternal() {
        if (unlockTool2 != null) {
            unlockTool2.scanDevice();
        } else {
            Log.i(TAG, "scanDevice: please call initModule first");
        }
    }

    /**
     * True means the caller may go ahead now. False means one of two things happened. With no
     * Activity, the call was rejected through handlePermissionDenied. Otherwise it was saved and a
     * permission request was posted to the UI thread.
     */
    private boolean ensureBlePermissions(int action, JSONObject config) {
        Context context = getCurrentContext();
        if (context != null && hasBlePermissions(context)) {
            return true;
        }

        Activity activity = getCurrentActivity();
        if (activity == null) {
            handlePermissionDenied(action, config, "无法获取页面上下文，请在页面环境中调用");
            return false;
        }

        pendingAction = action;
        pendingUnlockOptions = config;

        // Posted to the Activity's UI thread, because the JavaScript methods are declared with
        // uiThread = false.
        activity.runOnUiThread(() -> {
            String[] permissions = getBlePermissionsToRequest();
            // The list is empty only below API 23; then the saved action runs directly.
            if (permissions.length == 0) {
                executePendingAction();
                return;
            }
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_BLE_PERMISSION);
        });
        return false;
    }

    /**
     * Reads and resets the saved request before running it, so it cannot run twice. With
     * ACTION_NONE, such as a result that has no saved request, it does nothing.
     */
    private void executePendingAction() {
        int action = pendingAction;
        JSONObject config = pendingUnlockOptions;
        pendingAction = ACTION_NONE;
        pendingUnlockOptions = null;
        if (action == ACTION_UNLOCK) {
            startUnlockInternal(config);
        } else if (action == ACTION_SCAN) {
            startScanInternal();
        }
    }

    /**
     * Below API 23 it returns true. From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be
     * granted, and from API 23 to 30 only ACCESS_FINE_LOCATION is checked.
     */
    private boolean hasBlePermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Must list the same permissions that hasBlePermissions checks at each API level, or a granted
     * request could still fail the next check.
     */
    private String[] getBlePermissionsToRequest() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return new String[0];
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[] {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }
        return new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION
        };
    }

    /**
     * Adds deviceId only when the options carry one. An unlock also fires unlockDoneFailed with
     * the same reason, so a denied unlock sends two events while a denied scan sends one.
     */
    private void handlePermissionDenied(int action, JSONObject config, String reason) {
        Map<String, Object> params = new HashMap<>();
        if (config != null && config.getString("deviceId") != null) {
            params.put("deviceId", config.getString("deviceId"));
        }
        params.put("errMsg", reason);
        // Any action other than ACTION_SCAN, ACTION_NONE included, is labelled unlock.
        params.put("permissionAction", action == ACTION_SCAN ? "scan" : "unlock");
        fireGlobalEvent("blePermissionDenied", params);
        if (action == ACTION_UNLOCK) {
            fireUnlockFailed(config == null ? null : config.getString("deviceId"), reason);
        }
    }

    /**
     * deviceId is left out when null, as happens for a null config.
     */
    private void fireUnlockFailed(String deviceId, String reason) {
        Map<String, Object> params = new HashMap<>();
        if (deviceId != null) {
            params.put("deviceId", deviceId);
        }
        params.put("errMsg", reason);
        fireGlobalEvent("unlockDoneFailed", params);
    }

    /**
     * Events are dropped when there is no SDK instance.
     */
    private void fireGlobalEvent(String eventName, Map<String, Object> params) {
        if (mUniSDKInstance != null) {
            mUniSDKInstance.fireGlobalEventCallback(eventName, params);
        }
    }

    private Context getCurrentContext() {
        if (mUniSDKInstance == null) {
            return null;
        }
        return mUniSDKInstance.getContext();
    }

    /**
     * A non-Activity context gives null, which ensureBlePermissions reports as a denial.
     */
    private Activity getCurrentActivity() {
        Context context = getCurrentContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_BLE_PERMISSION) {
            boolean granted = true;
            if (grantResults == null || grantResults.length == 0) {
                granted = false;
            } else {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            if (granted) {
                executePendingAction();
            } else {
                // The saved action and options are passed on before they are cleared, so the
                // denial names what was asked for.
                handlePermissionDenied(pendingAction, pendingUnlockOptions, "蓝牙权限未授权");
                pendingAction = ACTION_NONE;
                pendingUnlockOptions = null;
            }
            return;
        }
        // Other request codes go to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
