/*
 * Connects a uni-app page to AddDeviceTool so JavaScript can add a lock by id and key. initModule
 * must run first to build the tool. addDevice then checks Bluetooth runtime permissions. If they
 * are missing, it stores the request, asks the user on the UI thread and resumes the request from
 * onRequestPermissionsResult. Every outcome reaches JavaScript only as a global event.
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
import com.evvoro.slocksdk.ble.AddDeviceTool;
import com.evvoro.slocksdk.ble.AddDeviceToolCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class AddDeviceModule extends UniModule {
    private AddDeviceTool addDeviceTool;
    /**
     * This differs from UnlockModule's 10086, so each module resumes only its own permission
     * requests.
     */
    private static final int REQUEST_CODE_BLE_PERMISSION = 10087;
    /**
     * These hold the arguments of an add that is waiting on the permission dialog. A second add
     * made while the dialog is open overwrites them, so only the latest add resumes.
     */
    private String pendingDeviceId;
    private String pendingDeviceKey;
    /**
     * The add that the tool runs now, for the addSuccess event.
     */
    private String addingDeviceId;
    private String addingDeviceKey;
    String TAG = "UnlockModule";

    /**
     * Builds the tool only once, and later calls keep the first tool. Each callback method turns a
     * tool result into a global event of the same name.
     */
    @UniJSMethod(uiThread = false)
    public void initModule() {
        if (addDeviceTool == null) {

            addDeviceTool = new AddDeviceTool(mUniSDKInstance.getContext(),  new AddDeviceToolCallback() {
                @Override
                public void addSuccess() {
                    // addSuccess receives no arguments, so the id and key come from the fields
                    // that startAddDeviceInternal set.
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceId", addingDeviceId);
                    params.put("deviceKey", addingDeviceKey);
                    params.put("errMsg", "请先调用 初始化代码");
                    fireGlobalEvent("addSuccess",params);
                }

                @Override
                public void bleIsNotReady() {
                    Map<String, Object> params = new HashMap<>();
                    params.put("errMsg", "蓝牙未打开");
                    fireGlobalEvent("bleIsNotReady", params);
                }

                @Override
                public void addError(String deviceId, String errMsg) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("deviceId", deviceId);
                    params.put("errMsg", errMsg);
                    fireGlobalEvent("addError", params);
                }

                @Override
                public void addDeviceTimeOut() {
                    Map<String, Object> params = new HashMap<>();
                    params.put("errMsg", "找不到设备");
                    fireGlobalEvent("addDeviceTimeOut", params);
                }
            });
        }
    }

    @UniJSMethod(uiThread = false)
    public void addDevice(JSONObject config) {
        Log.d("AddDevice","deviceId:"+config.getString("deviceId"));
        if (!ensureBlePermissions(
                config.getString("deviceId"),
                config.getString("deviceKey")
        )) {
            return;
        }
        startAddDeviceInternal(
                config.getString("deviceId"),
                config.getString("deviceKey")
        );
    }

    /**
     * Stores the id and key before calling the tool so that addSuccess can report them. If
     * initModule has not run, the failure goes out as an addError event instead.
     */
    private void startAddDeviceInternal(String deviceId, String deviceKey) {
        if (addDeviceTool != null) {
            addingDeviceId = deviceId;
            addingDeviceKey = deviceKey;
            addDeviceTool.addDevice(deviceId, deviceKey);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("errMsg", "请先调用 初始化代码");
        fireGlobalEvent("addError", params);
    }

    /**
     * Returns true only when a context exists and holds the permissions. Otherwise it returns
     * false. With no Activity it fires blePermissionDenied; with an Activity it saves the request
     * and asks the user.
     */
    private boolean ensureBlePermissions(String deviceId, String deviceKey) {
        Context context = getCurrentContext();
        if (context != null && hasBlePermissions(context)) {
            return true;
        }

        Activity activity = getCurrentActivity();
        if (activity == null) {
            handlePermissionDenied(deviceId, "无法获取页面上下文，请在页面环境中调用");
            return false;
        }

        pendingDeviceId = deviceId;
        pendingDeviceKey = deviceKey;

        // Posted to the Activity's UI thread, because addDevice is declared with uiThread = false.
        activity.runOnUiThread(() -> {
            String[] permissions = getBlePermissionsToRequest();
            if (permissions.length == 0) {
                executePendingAdd();
                return;
            }
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_BLE_PERMISSION);
        });
        return false;
    }

    /**
     * Takes and clears the saved request before starting it, so a later permission result cannot
     * replay the same add.
     */
    private void executePendingAdd() {
        String deviceId = pendingDeviceId;
        String deviceKey = pendingDeviceKey;
        pendingDeviceId = null;
        pendingDeviceKey = null;
        startAddDeviceInternal(deviceId, deviceKey);
    }

    /**
     * Below API 23 it returns true. From API 31 both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are
     * needed, and in between only ACCESS_FINE_LOCATION is checked. For example, on API 30 a
     * granted location permission is enough.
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
     * Must name the same permissions that hasBlePermissions checks at each API level.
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
     * UnlockModule uses the same event name, so permissionAction set to addDevice lets the page
     * tell the two apart.
     */
    private void handlePermissionDenied(String deviceId, String reason) {
        Map<String, Object> params = new HashMap<>();
        if (deviceId != null) {
            params.put("deviceId", deviceId);
        }
        params.put("errMsg", reason);
        params.put("permissionAction", "addDevice");
        fireGlobalEvent("blePermissionDenied", params);
    }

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
                executePendingAdd();
            } else {
                handlePermissionDenied(pendingDeviceId, "蓝牙权限未授权");
                pendingDeviceId = null;
                pendingDeviceKey = null;
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
