/*
 * Runs UnlockTool2 against a local lock API server loaded from test resources and Lock objects
 * brought into range, recording every callback by name. Bluetooth and location are granted in init
 * before the tool is built, and the server stops after each test. Server-side effects are polled
 * with await because HTTP replies arrive on other threads.
 */
package com.evvoro.slocksdk

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.ConnectivityManager
import com.evvoro.slocksdk.ble.UnlockTool2
import example.await
import example.idle
import example.kept
import example.printingCallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.lock.Lock
import stubs.server.LockApiServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The SDK's jobs against the lock API server, through UnlockTool2 as an app calls it. */
@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = LockApiServer(File("src/test/resources/api-data.json")).apply { start() }
    private val outcomes = mutableListOf<Pair<String, List<Any?>>>()
    private val tool: UnlockTool2
    private val getToken = "/api/v2/app/get_token"

    init {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        tool = UnlockTool2(app, printingCallback(outcomes))
    }

    @After
    fun stopServer() {
        server.stop()
    }

    private fun register(appId: String, appSecret: String, userId: String) {
        val loaded = CountDownLatch(1)
        // The trailing lambda is the RequestCallback; the assertion fails the test if keys never
        // load within ten seconds.
        tool.registerApp(server.apiRoot, appId, appSecret, userId) { loaded.countDown() }
        assertTrue(loaded.await(10, TimeUnit.SECONDS))
    }

    private fun lock(deviceId: String, battery: Int = 500) =
        Lock(deviceId, "00:00:00:00:00:" + deviceId.takeLast(2), "key-" + deviceId.takeLast(4), battery).apply { comeIntoRange() }

    private fun unlock(deviceId: String) {
        tool.startUnlocking(deviceId)
        idle(1000)
    }

    private fun names() = outcomes.map { it.first }

    @Test
    fun serverKeysOpenTheLockAndPushTheRecord() {
        val front = lock("Slock0001")
        // A temporary key with a specific ID opens before any registration, which is why two
        // successes appear.
        tool.startUnlocking("Slock0001", "key-0001")
        idle(1000)
        register("", "", "user-1")
        assertTrue(kept(app, "evvoro-devices").contains("Slock0015"))
        // An empty ID with a single keyed lock in range opens it without a foundDevices step.
        unlock("")
        assertEquals(listOf("unlockDoneSucceeded", "unlockDoneSucceeded"), names())
        assertTrue(front.isOpen)
        // The record push runs on an HTTP thread, so the test polls for it instead of relying on
        // looper time.
        await { server.unlockRecords.isNotEmpty() }
        val record = server.unlockRecords.single()
        assertEquals(listOf("/push_record", "user-1", "Slock0001", "1", "人脸"),
            listOf("path", "user", "device_id", "event_type", "unlock_method").map { record[it] })
    }

    @Test
    fun appModeKeepsItsTokenUntilClearData() {
        tool.registerApp(server.apiRoot, "app-1", "secret-1", "user-2")
        await { kept(app, "evvoro-devices").contains("Slock0005") }
        // Counts token requests so far; re-registering with the same app must reuse the kept token
        // and request none.
        val tokens = server.requests.count { it == getToken }
        register("app-1", "secret-1", "user-2")
        assertEquals(tokens, server.requests.count { it == getToken })
        val office = lock("Slock0005")
        unlock("")
        await { server.unlockRecords.isNotEmpty() }
        assertTrue(office.isOpen)
        assertEquals(listOf("/api/v2/record/add", "user-2", "人脸"), listOf("path", "user", "unlock_method").map { server.unlockRecords[0][it] })

        tool.clearData()
        assertEquals(listOf("", ""), listOf(kept(app, "evvoro-APP_TOKEN"), kept(app, "evvoro-devices")))
    }

    @Test
    fun wrongSecretLoadsNoKeys() {
        tool.registerApp(server.apiRoot, "app-1", "secret-2", "user-2")
        // The wait ends on the second token request; by then the rejected secret has left nothing
        // kept.
        await { server.requests.count { it == getToken } == 2 }
        assertEquals(listOf("", ""), listOf(kept(app, "evvoro-APP_TOKEN"), kept(app, "evvoro-devices")))
    }

    @Test
    fun severalLocksAreOfferedAndTheChosenOneOpens() {
        register("", "", "user-1")
        val front = lock("Slock0001")
        val shed = lock("Slock0002")
        unlock("")
        // Two keyed locks yield only foundDevices; nothing opens until one is chosen.
        assertEquals(listOf("foundDevices"), names())
        tool.unlockTheDevice("Slock0002")
        idle(1000)
        assertEquals("unlockDoneSucceeded" to listOf("Slock0002", "Shed", 0.0), outcomes[1])
        assertTrue(shed.isOpen)
        assertFalse(front.isOpen)
    }

    @Test
    fun eachKeyCheckStopsTheUnlock() {
        register("", "", "user-1")
        val locks = listOf("Slock0011", "Slock0012", "Slock0013", "Slock0014").map { lock(it) }
        // initMatchInfo sets the phone and IMSI that bound keys are compared against; imsi-2 fails
        // Slock0013's bind check.
        tool.initMatchInfo("phone-1", "imsi-2")
        locks.forEach { unlock(it.name) }
        assertEquals(listOf("ekeyIsBeforeEffectTime", "ekeyIsUnavailable", "infoMatchErr", "ekeyIsAfterEffectTime"), names())
        assertTrue(locks.none { it.isOpen })

        // With the matching IMSI the same bound key now opens Slock0013.
        tool.initMatchInfo("phone-1", "imsi-1")
        unlock("Slock0013")
        assertEquals("unlockDoneSucceeded", names().last())
    }

    @Test
    fun locksWithoutAUsableKeyAreNotOffered() {
        register("", "", "user-1")
        lock("Slock0015")
        lock("Slock0099")
        // Neither Slock0015 nor an unknown Slock0099 is offered, so the run ends only by timeout.
        unlock("")
        idle(4000)
        assertEquals(listOf("unlockTimeout"), names())
    }

    @Test
    fun batteryIsPushedAndAlertsUnder420() {
        register("", "", "user-1")
        // 419 and 420 sit on either side of the alert threshold: only the lower one raises
        // batteryLowAlert, and both levels are pushed.
        lock("Slock0002", battery = 419)
        lock("Slock0003", battery = 420)
        unlock("Slock0002")
        unlock("Slock0003")
        assertEquals(listOf("unlockDoneSucceeded", "batteryLowAlert", "unlockDoneSucceeded"), names())
        await { server.batteryLevels.size == 2 }
        assertEquals(mapOf("Slock0002" to 419, "Slock0003" to 420), server.batteryLevels)
    }

    @Test
    fun aFailedBatteryReadLeavesTheNextUnlockWorking() {
        register("", "", "user-1")
        // The failing read reports unlockDoneFailed after that unlock's success; the point is that
        // the next unlock on the same lock succeeds.
        val shed = lock("Slock0002").apply { failsBatteryRead = true }
        unlock("Slock0002")
        shed.failsBatteryRead = false
        unlock("Slock0002")
        assertEquals(listOf("unlockDoneSucceeded", "unlockDoneFailed", "unlockDoneSucceeded"), names())
    }

    @Test
    fun recordsTheServerMissedArePushedWhenTheNetworkComesBack() {
        register("", "", "user-1")
        lock("Slock0001")
        // With the server down, the record push fails and the record is kept under unlock-record
        // as comma-separated key:value fields.
        server.stop()
        unlock("")
        await { kept(app, "unlock-record").contains("device_id:Slock0001") }
        Thread.sleep(300) // the backlog's own retry fails at once while the server is down
        server.start()
        // The connectivity broadcast triggers the backlog push; the kept record is cleared once
        // the server takes it.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle(100)
        await { kept(app, "unlock-record") == "" }
        assertEquals(1, server.history.size)
        assertTrue(server.history[0].startsWith("event_type:1,device_id:Slock0001,"))

        // A second broadcast with an empty backlog sends nothing, and the record never reaches the
        // single-record push.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle(100)
        assertEquals(listOf("/history/push/record"), server.requests.filter { it.contains("history") })
        assertTrue(server.unlockRecords.isEmpty())
    }
}
