/*
 * Drives the plug-in's unlock and add-device modules through the Host helper, as the uni-app page
 * would, with Lock objects in range and no server. Each test gets a fresh page and host, Bluetooth
 * is switched on before each, and most tests grant the Bluetooth and location permissions before
 * calling. Results are read from the host's global events. Looper time set by idle decides which
 * timers have fired, which is how the timeout tests pin exact deadlines.
 */
package com.evvoro.unlock

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import org.robolectric.RuntimeEnvironment
import example.ADD_DEVICE
import example.Host
import example.UNLOCK
import example.idle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.lock.Lock

/** The plug-in's jobs, through its two modules as the uni-app host joins them. */
@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val page = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = Host(page)
    private val unlockKey1 = """{"deviceId": "Slock0001", "deviceKey": "key-0001"}"""

    @Before
    fun bluetoothOn() {
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * Grants both the newer Bluetooth permissions and the location pair, so the module finds every
     * permission it might check already held.
     */
    private fun grantPermissions() = shadowOf(page.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @Test
    fun unlockWithTemporaryKeyOpensTheLock() {
        grantPermissions()
        val lock = Lock("Slock0001", "00:00:00:00:00:01", "key-0001", 500).apply { comeIntoRange() }
        // initModule must run before any call; missingFieldsAndMissingStartAreReported shows calls
        // before it fail.
        host.start()
        host.call(UNLOCK, "unlockTheDevice", unlockKey1)
        idle(1000)
        assertEquals(listOf("unlockDoneSucceeded" to mapOf("deviceId" to "Slock0001")), host.events)
        assertTrue(lock.isOpen)

        // Two back-to-back calls each still succeed, so a repeat while one is in progress is not
        // dropped.
        host.call(UNLOCK, "unlockTheDevice", unlockKey1)
        host.call(UNLOCK, "unlockTheDevice", unlockKey1)
        idle(1000)
        assertEquals(listOf("unlockDoneSucceeded", "unlockDoneSucceeded"), host.names())
    }

    @Test
    fun scanReportsEveryLockWithAValidName() {
        grantPermissions()
        Lock("Slock0001", "00:00:00:00:00:01", "key-0001", 500).comeIntoRange()
        Lock("Sk000002", "00:00:00:00:00:02", "key-0002", 500).comeIntoRange()
        // Door0003 has neither accepted prefix, so it is left out of the list.
        Lock("Door0003", "00:00:00:00:00:03", "key-0003", 500).comeIntoRange()
        host.start()
        host.call(UNLOCK, "scanDevice")
        idle(1000)
        assertEquals(listOf("foundDevices"), host.names())
        @Suppress("UNCHECKED_CAST")
        val found = host.events[0].second["deviceList"] as List<JSONObject>
        assertEquals(setOf("Slock0001", "Sk000002"), found.map { it.getString("deviceId") }.toSet())
    }

    @Test
    fun pairingWritesIdAndKeyOnlyToANewLock() {
        grantPermissions()
        // A null key builds a lock in its unpaired state, the only state in which addDevice writes
        // to it.
        val lock = Lock("Slock0003", "00:00:00:00:00:03", null, 500).apply { comeIntoRange() }
        host.start()
        host.call(ADD_DEVICE, "addDevice", """{"deviceId": "Slock0003", "deviceKey": "key-0003"}""")
        idle(1000)
        assertEquals(listOf("addSuccess"), host.names())
        assertEquals(listOf("Slock0003", "key-0003"), listOf("deviceId", "deviceKey").map { host.events[0].second[it] })
        assertEquals(listOf("Slock0003", "key-0003"), listOf(lock.deviceId, lock.heldKey))
        assertFalse(lock.isNew)

        // Advertising for pairing again but no longer new, the lock refuses a second pairing and
        // keeps its first ID.
        lock.advertisesForPairing = true
        host.call(ADD_DEVICE, "addDevice", """{"deviceId": "Slock0004", "deviceKey": "key-0004"}""")
        idle(1000)
        assertEquals(listOf("addSuccess", "addError"), host.names())
        assertEquals("Slock0003", lock.deviceId)
    }

    @Test
    fun missingFieldsAndMissingStartAreReported() {
        grantPermissions()
        // Before start, the scan call raises no event, unlike the other two.
        host.call(UNLOCK, "unlockTheDevice", unlockKey1)
        host.call(ADD_DEVICE, "addDevice", """{"deviceId": "Slock0003", "deviceKey": "key-0003"}""")
        host.call(UNLOCK, "scanDevice")
        assertEquals(listOf("unlockDoneFailed", "addError"), host.names())

        host.start()
        host.call(UNLOCK, "unlockTheDevice", """{"deviceId": "Slock0001", "deviceKey": ""}""")
        // A JSON null in place of the object is refused like missing fields.
        host.call(UNLOCK, "unlockTheDevice", "null")
        host.call(ADD_DEVICE, "addDevice", """{"deviceId": "", "deviceKey": "key-0003"}""")
        assertEquals(listOf("unlockDoneFailed", "addError", "unlockDoneFailed", "unlockDoneFailed", "addError"), host.names())
    }

    @Test
    fun bluetoothOffIsReported() {
        grantPermissions()
        host.start()
        shadowOf(adapter).setEnabled(false)
        host.call(UNLOCK, "unlockTheDevice", unlockKey1)
        host.call(UNLOCK, "scanDevice")
        host.call(ADD_DEVICE, "addDevice", """{"deviceId": "Slock0003", "deviceKey": "key-0003"}""")
        assertEquals(listOf("bleIsNotReady", "bleIsNotReady", "bleIsNotReady"), host.names())

        shadowOf(adapter).setBleScanAlwaysAvailable(false) // so that the off adapter hands out no scanner
        // A host started while off gets no scanner at all, yet scan and add still answer
        // bleIsNotReady.
        val startedWhileOff = Host(page).apply { start() }
        startedWhileOff.call(UNLOCK, "scanDevice")
        startedWhileOff.call(ADD_DEVICE, "addDevice", """{"deviceId": "Slock0003", "deviceKey": "key-0003"}""")
        assertEquals(listOf("bleIsNotReady", "bleIsNotReady"), startedWhileOff.names())
    }

    @Test
    fun noLockInRangeTimesOut() {
        grantPermissions()
        host.start()
        host.call(UNLOCK, "unlockTheDevice", unlockKey1)
        host.call(ADD_DEVICE, "addDevice", """{"deviceId": "Slock0003", "deviceKey": "key-0003"}""")
        // The unlock timeout falls at five seconds: 4800 ms shows no event, and 200 more shows it.
        idle(4800)
        assertEquals(listOf<String>(), host.names())
        idle(200)
        assertEquals(listOf("unlockTimeout"), host.names())
        // Add-device waits longer, fifteen seconds in all: 5000 + 9990 ms show no
        // addDeviceTimeOut, and the last 10 ms do.
        idle(9990)
        assertEquals(listOf("unlockTimeout"), host.names())
        idle(10)
        assertEquals(listOf("unlockTimeout", "addDeviceTimeOut"), host.names())
    }

    @Test
    fun unlockAfterAScanThatFoundNothingOpensTheLock() {
        grantPermissions()
        host.start()
        host.call(UNLOCK, "scanDevice")
        // The scan ends by timeout before the lock appears, and that finished scan must not block
        // the later unlock.
        idle(5000)
        val lock = Lock("SkA1B2C3", "00:00:00:00:00:04", "hunter2", 500).apply { comeIntoRange() }
        host.call(UNLOCK, "unlockTheDevice", """{"deviceId": "SkA1B2C3", "deviceKey": "hunter2"}""")
        idle(1000)
        assertEquals(listOf("unlockTimeout", "unlockDoneSucceeded"), host.names())
        assertTrue(lock.isOpen)
    }

    @Test
    fun grantedDialogResumesThePendingCall() {
        val lock = Lock("Slock0001", "00:00:00:00:00:01", "key-0001", 500).apply { comeIntoRange() }
        // No permissions are granted here, so the unlock waits on the dialog with no event.
        host.start()
        host.call(UNLOCK, "unlockTheDevice", unlockKey1)
        assertEquals(listOf<String>(), host.names())
        // The unlock module's dialog uses request code 10086 and the add-device one 10087, as the
        // denial test confirms.
        assertEquals(10086, host.answerDialog(page, true))
        idle(1000)
        assertEquals(listOf("unlockDoneSucceeded"), host.names())
        assertTrue(lock.isOpen)
    }

    @Test
    fun deniedDialogIsReported() {
        host.start()
        host.call(UNLOCK, "unlockTheDevice", unlockKey1)
        assertEquals(10086, host.answerDialog(page, false))
        host.call(ADD_DEVICE, "addDevice", """{"deviceId": "Slock0003", "deviceKey": "key-0003"}""")
        assertEquals(10087, host.answerDialog(page, false))
        // A denial emits blePermissionDenied naming the action; the unlock also reports
        // unlockDoneFailed, while the add-device denial adds no addError.
        assertEquals(listOf("blePermissionDenied", "unlockDoneFailed", "blePermissionDenied"), host.names())
        assertEquals(listOf("unlock", "addDevice"), host.events.filter { it.first == "blePermissionDenied" }.map { it.second["permissionAction"] })
    }

    @Test
    fun contextThatIsNoActivityIsADenial() {
        // Without an activity there is no dialog to raise, so both calls are denied at once.
        val host = Host(RuntimeEnvironment.getApplication())
        host.start()
        host.call(UNLOCK, "scanDevice")
        host.call(ADD_DEVICE, "addDevice", """{"deviceId": "Slock0003", "deviceKey": "key-0003"}""")
        assertEquals(listOf("blePermissionDenied", "blePermissionDenied"), host.names())
    }
}
