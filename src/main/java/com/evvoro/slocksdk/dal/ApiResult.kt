/*
 * Wraps one JSON response string: init parses it once for the err code and msg text, and converts
 * any parse or lookup failure to err -999 with a fixed message. isSuccess reads only err. The
 * converters deserialize with Gson, either the whole raw string or the parsed "devices" member.
 */
package com.evvoro.slocksdk.dal

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.evvoro.slocksdk.model.AppAccessToken
import com.evvoro.slocksdk.model.DeviceKey

import java.lang.reflect.Type

@Suppress("MemberVisibilityCanBePrivate")
internal class ApiResult(private val jsonStr: String) {
    var jsonNode: JsonObject? = null
    var err = 0
    var msg: String? = null

    init {
        // 响应中可能包含令牌和设备密钥，只记录长度
        Log.i("ApiResult", "jsonStr length=${jsonStr.length}")
        val jp = JsonParser()
        try {
            jsonNode = jp.parse(jsonStr).asJsonObject
            // A missing "err" yields null, and the exception it throws here is caught and becomes
            // -999.
            err = jsonNode!!["err"].asInt
            val jsonElement = jsonNode!!["msg"]
            msg = jsonElement?.asString
        } catch (e: Exception) {
            err = -999
            msg = "网络请求数据异常"
        }
    }

    fun isSuccess(): Boolean = err == 0

    fun toAppAccessToken(): AppAccessToken {
        val gson = Gson()
        val type: Type = object : TypeToken<AppAccessToken>() {}.type
        // This maps the whole response, not a member of it.
        return gson.fromJson(jsonStr, type)
    }

    fun toDeviceKeyList(): List<DeviceKey> {
        val gson = Gson()
        val type: Type = object : TypeToken<List<DeviceKey>>() {}.type
        // This needs a parsed jsonNode, which isSuccess() returning true guarantees.
        return gson.fromJson(jsonNode!!["devices"], type)
    }
}
