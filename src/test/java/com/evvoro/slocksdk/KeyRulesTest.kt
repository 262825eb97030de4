/*
 * Pins the DeviceKey and ApiResult rules without any server or lock. Keys come from one helper
 * whose default window opens far in the past and closes far in the future, so each time case moves
 * only the bound it tests and leaves the other open.
 */
package com.evvoro.slocksdk

import com.evvoro.slocksdk.dal.ApiResult
import com.evvoro.slocksdk.model.DeviceKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.ParseException

/** The key and response rules that unlocking rests on. */
@RunWith(RobolectricTestRunner::class)
class KeyRulesTest {
    private fun key(start: String = "1111-01-01 00:00:00", expire: String = "9999-01-01 00:00:00") =
        DeviceKey().apply { startTime = start; expireTime = expire }

    @Test
    fun lockNamesNeedPrefixAndSixCharacters() {
        assertTrue(DeviceKey.isValidEvvoroDevice("Sk1234"))
        assertTrue(DeviceKey.isValidEvvoroDevice("Slock01"))
        // Slock alone has the prefix but only five characters, and Door1234 has enough characters
        // but neither prefix.
        assertFalse(DeviceKey.isValidEvvoroDevice("Slock"))
        assertFalse(DeviceKey.isValidEvvoroDevice("Door1234"))
    }

    @Test
    fun effectTimes() {
        assertFalse(key().isEKeyBeforeEffectTime())
        assertFalse(key().isEKeyAfterEffectTime())
        assertTrue(key(start = "2999-01-01 00:00:00").isEKeyBeforeEffectTime())
        assertFalse(key(start = "2000-01-01 00:00:00").isEKeyBeforeEffectTime())
        assertTrue(key(expire = "2000-01-01 00:00:00").isEKeyAfterEffectTime())
        assertFalse(key(expire = "2999-01-01 00:00:00").isEKeyAfterEffectTime())
        // An unparsable time surfaces as ParseException rather than counting as expired.
        try {
            key(expire = "soon").isEKeyAfterEffectTime()
            throw AssertionError("an unreadable time must throw")
        } catch (expected: ParseException) {
        }
    }

    @Test
    fun usePermissionIsTheSecondFlag() {
        // The middle character is the use flag: 010 grants use, 101 withholds it.
        assertTrue(DeviceKey().apply { keyTypes = "010" }.isEkeyHasUsePermission())
        assertFalse(DeviceKey().apply { keyTypes = "101" }.isEkeyHasUsePermission())
    }

    @Test
    fun bindInfoIsComparedOnlyWhenBound() {
        val bound = DeviceKey().apply {
            needBindImsi = true; bindImsi = "imsi1"; needBindPhone = true; bindPhone = "phone1"
        }
        // Until useNeedReceive is set the bind fields are ignored, so any phone and IMSI match;
        // after it both must match.
        assertTrue(bound.isBindInfoMatch("other", "other"))
        bound.useNeedReceive = true
        assertTrue(bound.isBindInfoMatch("phone1", "imsi1"))
        assertFalse(bound.isBindInfoMatch("phone1", "imsi2"))
        assertFalse(bound.isBindInfoMatch("phone2", "imsi1"))
    }

    @Test
    fun apiResults() {
        val failed = ApiResult("""{"err": 3, "msg": "no such user"}""")
        assertEquals(3, failed.err)
        assertEquals("no such user", failed.msg)
        assertFalse(failed.isSuccess())
        // Anything that is not JSON, including an empty body, reads as err -999, the value
        // ApiRequest's failures produce.
        assertEquals(-999, ApiResult("<html>").err)
        assertEquals(-999, ApiResult("").err)
        // A key marked unavailable is still parsed into the list, with available false.
        val ok = ApiResult("""{"err": 0, "token": "t1", "devices": [{"device_id": "Slock01", "device_name": "Door",
            "type_code": "0601", "device_key": "k1", "key_types": "010", "available": false}]}""")
        assertTrue(ok.isSuccess())
        assertEquals("t1", ok.toAppAccessToken().token)
        val key = ok.toDeviceKeyList().single()
        assertEquals(listOf("Slock01", "Door", "0601", "k1", "010"), listOf(key.deviceId, key.deviceName, key.typeCode, key.deviceKey, key.keyTypes))
        assertFalse(key.available)
    }
}
