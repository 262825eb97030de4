/*
 * Sends form POST requests built by RequestBuilder to apiRoot plus the builder's path,
 * asynchronously through one OkHttp client. The companion holds the endpoint paths; the APP_ ones
 * sit under /api/v2.
 */
package com.evvoro.slocksdk.dal

import android.util.Log
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpUtil2(private val apiRoot: String) {
    private val tag = this.javaClass.name
    private val client = OkHttpClient()

    companion object {
        const val APP_FETCH_TOKEN = "/api/v2/app/get_token";

        const val APP_FETCH_DEVICES_AND_KEYS = "/api/v2/user/devices_and_keys";

        const val APP_PUSH_UNLOCK_RECORD = "/api/v2/record/add"

        const val APP_PUSH_HISTORY_UNLOCK_RECORD = "/api/v2/history/push/record"

        const val FETCH_DEVICES_AND_KEYS = "/api/user/devices_and_keys";

        const val UPDATE_DEVICE_BATT = "/update_device_battery"

        const val PUSH_UNLOCK_RECORD = "/push_record"

        const val PUSH_HISTORY_UNLOCK_RECORD = "/history/push/record"
    }


    fun post(requestBuilder: RequestBuilder, cb: Callback) {
        val request = Request.Builder()
            .url(apiRoot + requestBuilder.getPath())
            .post(requestBuilder.getFormBody())
            .build()

        // Logged after getFormBody has run, so the line includes the device fields.
        Log.i(tag, requestBuilder.toString())
        // enqueue returns immediately; cb is invoked later on an OkHttp worker thread.
        client.newCall(request).enqueue(cb)
    }

}
