/*
 * Holds one electronic key record whose fields map to JSON through Gson names, and answers whether
 * the key can be used now. The two time checks parse the start and expire strings with the
 * device's default time zone and compare them with the current clock. Each time check treats one
 * fixed string as "no limit". The permission and binding checks only read flag fields, and the
 * companion check screens device identifiers by length and prefix.
 */
package com.evvoro.slocksdk.model

import com.google.gson.annotations.SerializedName
import com.evvoro.slocksdk.until.LogUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class DeviceKey {
    @SerializedName("device_id")
    var deviceId: String = ""
    @SerializedName("device_name")
    var deviceName: String = ""
    @SerializedName("type_code")
    var typeCode:String = ""
    @SerializedName("device_key")
    var deviceKey:String = ""
    @SerializedName("category")
    var category:String? = null
    @SerializedName("key_type")
    var keyType:String = ""
    @SerializedName("key_types")
    var keyTypes:String = ""
    @SerializedName("face_device")
    var faceDevice:String? = null
    @SerializedName("is_apply_need_approval")
    var isApplyNeedApproval:Boolean = false
    @SerializedName("start_time")
    var startTime: String = ""
    @SerializedName("expire_time")
    var expireTime: String = ""
    @SerializedName("available")
    var available: Boolean = true
    @SerializedName("needBindPhone")
    var needBindPhone: Boolean = false      //是否需要绑定手机位置
    @SerializedName("needBindImsi")
    var needBindImsi: Boolean = false       //是否需要绑定手机SIM卡IMSI
    @SerializedName("useNeedReceive")
    var useNeedReceive: Boolean = false     //是否需要双绑（手机位置、手机SIM卡IMSI）
    @SerializedName("bindImsi")
    var bindImsi: String = ""
    @SerializedName("bindPhone")
    var bindPhone: String = ""


    @Throws(ParseException::class)
    fun isEKeyBeforeEffectTime() : Boolean{
        // This exact start string means the key has no start limit, so it is never parsed.
        if (startTime == "1111-01-01 00:00:00") return false
        // A new formatter is built on every call; it reads the text as local time in the device's
        // default zone.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val eKeyStartTime: Date
        try {
            eKeyStartTime = simpleDateFormat.parse(startTime)
            if (System.currentTimeMillis() < eKeyStartTime.time) return true
        } catch (e:ParseException){
            LogUtil.debug("DeviceKey", e.printStackTrace())
            // Rethrown after logging so that callers can tell a malformed date apart from "not yet
            // active".
            throw e
        }
        return false
    }

    @Throws(ParseException::class)
    fun isEKeyAfterEffectTime() : Boolean{
        // This exact expiry string means the key never expires, so it is never parsed.
        if (expireTime == "9999-01-01 00:00:00") return false
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val eKeyEndTime: Date
        try {
            eKeyEndTime = simpleDateFormat.parse(expireTime)
            if (eKeyEndTime.time < System.currentTimeMillis()) return true
        } catch (e: ParseException){
            LogUtil.debug("DeviceKey", e.printStackTrace())
            throw e
        }
        return false
    }

    fun isEkeyHasUsePermission(): Boolean {
        // Reads only the second character of keyTypes, so keyTypes needs at least two characters
        // or indexing throws; for example "01" gives true and "10" gives false.
        return this.keyTypes[1] == '1'
    }

    fun isBindInfoMatch(phoneId:String, phoneImsi: String): Boolean {
        // Binding is enforced only when useNeedReceive is set. For example, with needBindImsi true
        // and bindImsi "A", a phoneImsi of "B" fails, but it passes if useNeedReceive is false.
        if (this.useNeedReceive){
            if (this.needBindImsi && this.bindImsi != phoneImsi){
                return false
            }
            if (this.needBindPhone && this.bindPhone != phoneId){
                return false
            }
            return true
        }
        return true
    }

    companion object {
        fun isValidEvvoroDevice(deviceId: String): Boolean {
            // "Sk1234" passes, while "Slock" fails because it has only five characters, even
            // though its prefix matches.
            if (deviceId.length >= 6) {
                if (deviceId.startsWith("Slock") || deviceId.startsWith("Sk")) {
                    return true
                }
                return false
            } else {
                return false
            }
        }
    }
}
