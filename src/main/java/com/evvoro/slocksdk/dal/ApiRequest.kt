/*
 * Builds each lock API request from the fixed app ID, secret and user ID plus per-call values, and
 * sends it through one HttpUtil2 bound to the API root. Every call funnels into post, which turns
 * both a transport failure and a non-2xx status into an empty body. Callers therefore see one kind
 * of failure: an ApiResult from an empty string, whose err KeyRulesTest shows as -999. The two
 * unlock-record calls share one field builder and differ only in path and the extra user field.
 */
package com.evvoro.slocksdk.dal

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * The lock API calls. Each posts its values as form fields and hands its callback the response
 * body as an ApiResult; a call that fails (no connection, an HTTP error) hands it a failed one.
 * The app ("App") calls also name the user, since their token is the app's.
 */
internal class ApiRequest(apiRoot: String, private val appId: String, private val appSecret: String, private val userId: String) {
    private val httpUtil = HttpUtil2(apiRoot)

    fun getAppAccessToken(cb: (ApiResult) -> Unit) {
        // Only this call sends the secret; the token it returns feeds the other App calls.
        post(RequestBuilder(HttpUtil2.APP_FETCH_TOKEN).add("app_id", appId).add("app_secret", appSecret), cb)
    }

    fun getAppDevicesAndKeys(token: String, cb: (ApiResult) -> Unit) {
        post(RequestBuilder(HttpUtil2.APP_FETCH_DEVICES_AND_KEYS).add("token", token).add("user_id", userId), cb)
    }

    fun getDevicesAndKeys(token: String, cb: (ApiResult) -> Unit) {
        post(RequestBuilder(HttpUtil2.FETCH_DEVICES_AND_KEYS).add("token", token), cb)
    }

    fun pushUnlockRecord(token: String, deviceId: String, eventType: Int, unlockSpeed: Double?, appVersion: String, unlockMethod: String, cb: (ApiResult) -> Unit) {
        post(unlockRecord(HttpUtil2.PUSH_UNLOCK_RECORD, token, deviceId, eventType, unlockSpeed, appVersion, unlockMethod), cb)
    }

    fun pushAppUnlockRecord(token: String, deviceId: String, eventType: Int, unlockSpeed: Double?, appVersion: String, unlockMethod: String, cb: (ApiResult) -> Unit) {
        post(unlockRecord(HttpUtil2.APP_PUSH_UNLOCK_RECORD, token, deviceId, eventType, unlockSpeed, appVersion, unlockMethod).add("user_id", userId), cb)
    }

    fun pushHistoryUnlockRecord(token: String, records: String, unlockMethod: String, cb: (ApiResult) -> Unit) {
        post(RequestBuilder(HttpUtil2.PUSH_HISTORY_UNLOCK_RECORD).add("token", token).add("records", records).add("unlock_method", unlockMethod), cb)
    }

    fun pushAppHistoryUnlockRecord(token: String, records: String, unlockMethod: String, cb: (ApiResult) -> Unit) {
        post(RequestBuilder(HttpUtil2.APP_PUSH_HISTORY_UNLOCK_RECORD).add("token", token).add("user_id", userId).add("records", records).add("unlock_method", unlockMethod), cb)
    }

    fun updateDeviceBattery(token: String, deviceId: String, battery: Int, cb: (ApiResult) -> Unit) {
        post(RequestBuilder(HttpUtil2.UPDATE_DEVICE_BATT).add("token", token).add("device_id", deviceId).add("battery", battery), cb)
    }

    private fun unlockRecord(path: String, token: String, deviceId: String, eventType: Int, unlockSpeed: Double?, appVersion: String, unlockMethod: String): RequestBuilder {
        return RequestBuilder(path).add("token", token).add("device_id", deviceId).add("event_type", eventType)
            .add("unlock_speed", unlockSpeed ?: 0.0).add("app_version", appVersion).add("unlock_method", unlockMethod)
    }

    private fun post(requestBuilder: RequestBuilder, cb: (ApiResult) -> Unit) {
        httpUtil.post(requestBuilder, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // The IOException is dropped, so the callback cannot tell a lost connection from
                // an HTTP error.
                cb(ApiResult(""))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response even when reading the body fails; a successful response
                // with no body also yields an empty string.
                val body = response.use { if (it.isSuccessful) it.body()?.string() ?: "" else "" }
                cb(ApiResult(body))
            }
        })
    }
}
