/*
 * Keeps one user's lock keys and unlock records. It picks a token by mode, fetches device keys
 * through ApiRequest, caches them as JSON in LocalStorage, and puts temporary keys added at
 * runtime ahead of the fetched ones when looking a device up. An unlock push that fails is
 * appended to a semicolon-separated cache under "unlock-record". pushHistoryRecord re-sends that
 * cache and deletes it on success. In app mode, a missing token or a failed key fetch runs
 * getAppToken, which stores a fresh token and reloads server data. Call initData before
 * findByDeviceId so the fetched keys are present.
 */
package com.evvoro.slocksdk.dal

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.until.GetDeviceInfoUtils
import com.evvoro.slocksdk.until.LogUtil

class DataStore2(
    private val context: Context, apiRoot: String, appId: String, appSecret: String, userId: String
) {
    private val apiRequest = ApiRequest(apiRoot, appId, appSecret, userId)
    private val localStorage = LocalStorage.init(context)
    /**
     * An empty appId selects EvvoRo mode. In that mode userId is used directly as the token, and
     * the non-"App" API calls are used throughout.
     */
    private val isEvvoRo = appId == ""
    /**
     * Set by init or getAppToken; loadLocalData and loadServerData(cb) do nothing while it is
     * empty.
     */
    private var token: String = ""
    /**
     * Sent with every unlock and history push; it starts as the Bluetooth label and initData(cb)
     * switches it to the face label.
     */
    var unlockMethod = "蓝牙"
    /**
     * Replaced as a whole by saveDeviceKeys or loadLocalData, never changed in place.
     */
    private var deviceKeys: List<DeviceKey> = mutableListOf()
    /**
     * Looked up before deviceKeys in findByDeviceId, so a temporary key overrides a fetched key
     * with the same deviceId.
     */
    private var tempDeviceKeys = mutableListOf<DeviceKey>()

    /**
     * In app mode a stored token is reused; only when none is stored does getAppToken run,
     * asynchronously, so token can still be empty right after construction.
     */
    init {
        if (isEvvoRo) {
            token = userId
        } else {
            token = localStorage.getItem("evvoro-APP_TOKEN")
            if (token == "") {
                getAppToken()
            }
        }

    }

    /**
     * 添加临时授权码
     **/
    fun addTempDeviceKey(deviceId: String, deviceKey: String) {
        //如果找到重复的id就不理它了
        if (tempDeviceKeys.find { it.deviceId == deviceId } == null) {
            // A temporary key is an admin key marked available, with a validity window from year
            // 1111 to 9999 so its time checks always pass.
            val tempDeviceKey = DeviceKey()
            tempDeviceKey.deviceId = deviceId
            tempDeviceKey.deviceName = deviceId
            tempDeviceKey.deviceKey = deviceKey
            tempDeviceKey.keyType = "admin"
            tempDeviceKey.keyTypes = "111"
            tempDeviceKey.available = true
            tempDeviceKey.startTime = "1111-01-01 00:00:00"
            tempDeviceKey.expireTime = "9999-01-01 00:00:00"
            tempDeviceKeys.add(tempDeviceKey)
        }
    }

    /**
     * 清空临时授权码
     **/
    fun clearTempDeviceKey() {
        tempDeviceKeys.clear()
    }

    /**
     *加载本地存储的授权码
     */
    private fun loadLocalData() {
        if (token == "") return
        // Holds the JSON list written by saveDeviceKeys.
        val localData = localStorage.getItem("evvoro-devices")
        LogUtil.debug("loadLocalData", "${localData.length}")
        try {
            val gson = Gson()
            // If Gson throws on malformed data, the catch below leaves deviceKeys unchanged.
            deviceKeys = gson.fromJson(localData, object : TypeToken<List<DeviceKey>>() {}.type)
            for (i in deviceKeys) {
                println("${i.isEKeyAfterEffectTime()}:${i.isEKeyBeforeEffectTime()}")
            }

        } catch (e: Exception) {
            LogUtil.debug("loadLocalData", "本地数据转化异常")
        }
    }

    /**
     *加载服务器的授权码
     */
    private fun loadServerData(cb: () -> Unit) {
        // Returns without calling cb when there is no token.
        if (token == "") return
        if (isEvvoRo) {
            apiRequest.getDevicesAndKeys(token) {
                if (it.isSuccess()) {
                    System.out.println("getDevicesAndKeys succeeds")
                    val devices = it.toDeviceKeyList()
                    println(">>>>>>" + devices.size)
                    saveDeviceKeys(devices)
                } else {
                    println("getDevicesAndKeys failed")

                }
                // cb runs after both success and failure; on success the keys are already saved by
                // then.
                cb()
            }
        } else {
            apiRequest.getAppDevicesAndKeys(token) {
                if (it.isSuccess()) {
                    System.out.println("getDevicesAndKeys succeeds")
                    val devices = it.toDeviceKeyList()
                    println(">>>>>>" + devices.size)
                    saveDeviceKeys(devices)
                } else {
                    println("getDevicesAndKeys failed")
                    // A failed fetch in app mode is treated as a stale token; getAppToken reloads
                    // through the callback-less loadServerData, so cb below fires before that
                    // reload finishes.
                    getAppToken()
                }
                cb()
            }
        }
    }

    /**
     * Loads cached keys first so lookups work before the network answers; the server reply then
     * replaces them.
     */
    fun initData() {
        Log.i("DataStore", "initData")
        loadLocalData()
        loadServerData()
    }

    /**
     * 更新到最新状态
     */
    fun initData(cb: () -> Unit) {
        // Skips the local cache; unlockMethod changes right away, before the server replies.
        loadServerData(cb)
        unlockMethod = "人脸"
    }

    /**
     * Same flow as loadServerData(cb), but with no callback and no empty-token check.
     */
    private fun loadServerData() {
        if (isEvvoRo) {
            apiRequest.getDevicesAndKeys(token) {
                if (it.isSuccess()) {
                    System.out.println("getDevicesAndKeys succeeds")
                    val devices = it.toDeviceKeyList()
                    println(">>>>>>" + devices.size)
                    saveDeviceKeys(devices)
                } else {
                    println("getDevicesAndKeys failed")
                }
            }
        } else {
            apiRequest.getAppDevicesAndKeys(token) {
                if (it.isSuccess()) {
                    System.out.println("getDevicesAndKeys succeeds")
                    val devices = it.toDeviceKeyList()
                    println(">>>>>>" + devices.size)
                    saveDeviceKeys(devices)
                } else {
                    println("getDevicesAndKeys failed")
                    getAppToken()
                }
            }
        }
    }

    /**
     * On failure the token stays as it was and nothing is retried here.
     */
    private fun getAppToken() {
        apiRequest.getAppAccessToken() {
            if (it.isSuccess()) {
                token = it.toAppAccessToken().token
                // The token is persisted before the reload, so a later construction reuses it
                // instead of fetching again.
                localStorage.saveItem("evvoro-APP_TOKEN", token)
                loadServerData()
            }

        }
    }

    private fun saveDeviceKeys(deviceKeys: List<DeviceKey>) {
        // Memory is updated before serializing, so lookups see the new keys even if saving fails.
        this.deviceKeys = deviceKeys
        val gson = Gson()
        try {
            val json = gson.toJson(deviceKeys)
            localStorage.saveItem("evvoro-devices", json)
            LogUtil.debug("saveDeviceKeys", "${deviceKeys.size}")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Clears only the persisted token and keys; the in-memory token and deviceKeys stay until a
     * new instance is made.
     */
    fun clearUserKeys() {
        localStorage.removeItem("evvoro-APP_TOKEN")
        localStorage.removeItem("evvoro-devices")
    }

    fun findByDeviceId(deviceId: String): DeviceKey? {
        val temp = tempDeviceKeys.find { it.deviceId == deviceId }
        if (temp != null) {
            return temp
        }
        return deviceKeys.find { it.deviceId == deviceId }
    }

    //开锁，记录推送
    fun pushRecord(deviceId: String, eventType: Int, unlockSpeed: Double?) {
        //有临时授权码时不记录
        if (tempDeviceKeys.isNotEmpty()) return
        clearTempDeviceKey()
        if (isEvvoRo) {
            apiRequest.pushUnlockRecord(token, deviceId, eventType, unlockSpeed, GetDeviceInfoUtils.getAppVersion(context), unlockMethod) {
                if (it.isSuccess()) {
                    System.out.println("pushRecord succeeds")
                } else {
                    println("pushRecord failed")
                    //缓存的记录以;分隔
                    val unlockRecord = "event_type:${eventType},device_id:${deviceId},date:${System.currentTimeMillis()},phoneModel:${GetDeviceInfoUtils.getDeviceModel()},phonePlatform:android,phoneSystem:${GetDeviceInfoUtils.getDeviceAndroidVersion()},phoneBrand:${GetDeviceInfoUtils.getDeviceBrand()},appVersion:${GetDeviceInfoUtils.getAppVersion(context)}"
                    val oldUnlockRecord = localStorage.getItem("unlock-record")
                    println("缓存得开锁记录: $oldUnlockRecord")

                    // Example: a cache of "A" plus a new record "B" gives "A;B"; with an empty
                    // cache only "B" is stored.
                    val newUnlockRecord = if (oldUnlockRecord != "") "$oldUnlockRecord;$unlockRecord" else unlockRecord
                    localStorage.saveItem("unlock-record", newUnlockRecord)
                    // Tries at once to send the whole cache, including the record just added.
                    pushHistoryRecord()
                }
            }
        } else {
            apiRequest.pushAppUnlockRecord(token, deviceId, eventType, unlockSpeed, GetDeviceInfoUtils.getAppVersion(context), unlockMethod) {
                if (it.isSuccess()) {
                    System.out.println("pushRecord succeeds")
                } else {
                    println("pushRecord failed")
                    //缓存的记录以;分隔
                    val unlockRecord = "event_type:${eventType},device_id:${deviceId},date:${System.currentTimeMillis()},phoneModel:${GetDeviceInfoUtils.getDeviceModel()},phonePlatform:android,phoneSystem:${GetDeviceInfoUtils.getDeviceAndroidVersion()},phoneBrand:${GetDeviceInfoUtils.getDeviceBrand()},appVersion:${GetDeviceInfoUtils.getAppVersion(context)}"
                    val oldUnlockRecord = localStorage.getItem("unlock-record")
                    println("缓存得开锁记录: $oldUnlockRecord")

                    val newUnlockRecord = if (oldUnlockRecord != "") "$oldUnlockRecord;$unlockRecord" else unlockRecord
                    localStorage.saveItem("unlock-record", newUnlockRecord)
                    pushHistoryRecord()
                }
            }
        }
    }

    /**
     * Battery level is pushed only in EvvoRo mode. In app mode this does nothing, and failures are
     * not retried.
     */
    fun pushBatteryLevel(deviceId: String, battery: Int) {
        if (isEvvoRo) {
            apiRequest.updateDeviceBattery(token, deviceId, battery) {
                if (it.isSuccess()) {
                    System.out.println("pushBatteryLevel succeeds")
                }
            }
        }
    }

    fun pushHistoryRecord() {
        // The whole cached string goes out in one request and is deleted only when the server
        // reports success.
        val oldUnlockRecord = localStorage.getItem("unlock-record")
        if (isEvvoRo) {
            if (oldUnlockRecord != "") {
                apiRequest.pushHistoryUnlockRecord(token, oldUnlockRecord, unlockMethod) {
                    if (it.isSuccess()) {
                        System.out.println("pushHistoryRecord succeeds")
                        localStorage.removeItem("unlock-record")
                    }
                }

            }
        } else {
            if (oldUnlockRecord != "") {
                apiRequest.pushAppHistoryUnlockRecord(token, oldUnlockRecord, unlockMethod) {
                    if (it.isSuccess()) {
                        System.out.println("pushHistoryRecord succeeds")
                        localStorage.removeItem("unlock-record")
                    }
                }

            }
        }
    }

}
