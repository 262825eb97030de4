/*
 * Gathers form fields for one API path. add calls chain, and getFormBody appends the device fields
 * before building the body. toString renders the path followed by the encoded name=value pairs.
 */
package com.evvoro.slocksdk.dal

import com.evvoro.slocksdk.until.GetDeviceInfoUtils
import okhttp3.FormBody

class RequestBuilder(private val apiPath: String) {
    private val formBody = FormBody.Builder()

    /**
     * The value is stored as its toString, so 3.5 becomes "3.5".
     */
    fun add(name: String, value: Any): RequestBuilder {
        formBody.add(name, value.toString())
        return this
    }

    fun getFormBody(): FormBody {
        // The device fields are appended on every call, so call this once per request.
        addCommonParams()
        return formBody.build()
    }

    private fun addCommonParams() {
        formBody.add("phone_brand", GetDeviceInfoUtils.getDeviceBrand())
        formBody.add("phone_model", GetDeviceInfoUtils.getDeviceModel())
        formBody.add("phone_platform", "android")
        formBody.add("phone_system", GetDeviceInfoUtils.getDeviceAndroidVersion())
    }

    fun getPath(): String{
        return apiPath
    }


    override fun toString(): String {
        val builder = StringBuilder()
        var body = formBody.build()
        for (i in 0 until body.size()){
            builder.append("${body.encodedName(i)}=${body.encodedValue(i)},")
        }
        // Drops the trailing comma, turning "a=1,b=2," into "a=1,b=2".
        builder.delete(builder.length-1, builder.length)
        return "$apiPath $builder"
    }
}
