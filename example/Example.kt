// The example: plays the uni-app host over the plug-in, then the SDK's caller against the lock API
// server stand-in, with stand-in locks in range. Run it with the command in the README.
package example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.ConnectivityManager
import com.evvoro.slocksdk.ble.RequestCallback
import com.evvoro.slocksdk.ble.UnlockTool2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.lock.Lock
import stubs.server.LockApiServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun plugIn() {
        // With the adapter off every module call answers bleIsNotReady instead of scanning, as
        // PluginTest shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = Host(page)
        host.start()
        // Both names pass the lock-name rule, one by each prefix, so the scan below reports both
        // locks.
        val front = Lock("Slock0001", "00:11:22:33:44:01", "key-0001", 500).apply { comeIntoRange() }
        Lock("Sk000002", "00:11:22:33:44:02", "key-0002", 450).comeIntoRange()

        println("JS scanDevice(), before the permissions are held")
        // No permission is held yet, so the call raises the dialog and waits for its answer.
        host.call(UNLOCK, "scanDevice")
        host.answerDialog(page, true)
        shadowOf(page.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // A second of looper time lets the scan report the locks in range.
        idle(1000)

        println("JS unlockTheDevice({deviceId: Slock0001, deviceKey: key-0001})")
        host.call(UNLOCK, "unlockTheDevice", """{"deviceId": "Slock0001", "deviceKey": "key-0001"}""")
        idle(1000)
        println("  lock Slock0001 opened: ${front.isOpen}")

        // Built with no key, like PluginTest's unpaired lock, so addDevice writes the ID and key
        // into it.
        val newLock = Lock("Slock0003", "00:11:22:33:44:03", null, 500).apply { comeIntoRange() }
        println("JS addDevice({deviceId: Slock0003, deviceKey: key-0003})")
        host.call(ADD_DEVICE, "addDevice", """{"deviceId": "Slock0003", "deviceKey": "key-0003"}""")
        idle(1000)
        println("  lock Slock0003 now holds ID ${newLock.deviceId} and key ${newLock.heldKey}")

        println("JS unlockTheDevice({deviceId: Slock0001, deviceKey: \"\"})")
        // An empty key is refused at once with unlockDoneFailed, as PluginTest's missing-fields
        // case expects.
        host.call(UNLOCK, "unlockTheDevice", """{"deviceId": "Slock0001", "deviceKey": ""}""")
        idle(1000)
    }

    @Test
    fun sdk() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val server = LockApiServer(File("example/api-data.json")).apply { start() }
        val tool = UnlockTool2(app, printingCallback(mutableListOf()))
        // Keeps the printable fields of the newest record; last throws on an empty list, so it
        // runs only after a record is awaited.
        fun stored() = server.unlockRecords.last().filterKeys { it in setOf("path", "user", "device_id", "unlock_method") }
        // idle drives the unlock's main-looper work, then await polls for what other threads do,
        // such as the server storing a record.
        fun startUnlocking(inRange: String, done: () -> Boolean) {
            println("startUnlocking(\"\") with $inRange in range")
            tool.startUnlocking("")
            idle(1000)
            await(done)
        }

        println("registerApp(${server.apiRoot}, \"\", \"\", user-1, cb)")
        val loaded = CountDownLatch(1)
        // Empty app ID and secret lead to the non-app record push, as SdkTest's first case shows
        // by its path.
        tool.registerApp(server.apiRoot, "", "", "user-1", RequestCallback { println("  cb onSuccess"); loaded.countDown() })
        loaded.await(10, TimeUnit.SECONDS)

        val front = Lock("Slock0001", "00:11:22:33:44:01", "key-0001", 500).apply { comeIntoRange() }
        // One keyed lock in range is opened directly, which pushes one unlock record.
        startUnlocking("Slock0001") { server.unlockRecords.size == 1 }
        println("  lock Slock0001 opened: ${front.isOpen}; the server stored ${stored()}")

        val garage = Lock("Sk000002", "00:11:22:33:44:02", "key-0002", 500).apply { comeIntoRange() }
        // Two keyed locks make the SDK report foundDevices and wait for a choice, so there is
        // nothing to await.
        startUnlocking("Slock0001 and Sk000002") { true }
        println("unlockTheDevice(Sk000002)")
        tool.unlockTheDevice("Sk000002")
        idle(1000)
        await { server.unlockRecords.size == 2 }
        println("  lock Sk000002 opened: ${garage.isOpen}; the server stored ${stored()}")
        front.leaveRange()
        garage.leaveRange()

        // A level of 380 is under 420, so beside the pushed level the callback also gets
        // batteryLowAlert.
        val shed = Lock("Slock0004", "00:11:22:33:44:04", "key-0004", 380).apply { comeIntoRange() }
        startUnlocking("Slock0004 (type code 0601, battery 380)") { server.batteryLevels.isNotEmpty() && server.unlockRecords.size == 3 }
        println("  the server stored battery levels ${server.batteryLevels}")
        shed.leaveRange()

        println("server down")
        server.stop()
        front.comeIntoRange()
        // With the server down the push fails and the record is kept on the phone under
        // unlock-record.
        startUnlocking("Slock0001") { kept(app, "unlock-record") != "" }
        Thread.sleep(300) // the backlog's own retry fails at once while the server is down
        println("  kept on the phone: ${kept(app, "unlock-record")}")
        println("server up, and a connectivity broadcast")
        server.start()
        // The connectivity broadcast makes the SDK push the kept backlog as history once the
        // server is back.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle(100)
        await { server.history.isNotEmpty() }
        println("  the server stored history ${server.history}")
        front.leaveRange()

        println("registerApp(${server.apiRoot}, app-1, secret-1, user-2)")
        // Here no callback is passed, so the wait below watches the stored key list for this
        // user's lock instead.
        tool.registerApp(server.apiRoot, "app-1", "secret-1", "user-2")
        await { kept(app, "evvoro-devices").contains("Slock0005") }
        val office = Lock("Slock0005", "00:11:22:33:44:05", "key-0005", 500).apply { comeIntoRange() }
        startUnlocking("Slock0005") { server.unlockRecords.size == 4 }
        println("  lock Slock0005 opened: ${office.isOpen}; the server stored ${stored()}")
        server.stop()
    }
}
