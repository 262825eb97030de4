// The example: plays the uni-app host over the plug-in, with stand-in locks in range. Run it with
// the command in the README.
package example

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.lock.Lock

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = Host(page)
        host.start()
        val front = Lock("Slock0001", "00:11:22:33:44:01", "key-0001", 500).apply { comeIntoRange() }
        Lock("Sk000002", "00:11:22:33:44:02", "key-0002", 450).comeIntoRange()

        println("JS scanDevice(), before the permissions are held")
        host.call(UNLOCK, "scanDevice")
        host.answerDialog(page, true)
        shadowOf(page.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        idle(1000)

        println("JS unlockTheDevice({deviceId: Slock0001, deviceKey: key-0001})")
        host.call(UNLOCK, "unlockTheDevice", """{"deviceId": "Slock0001", "deviceKey": "key-0001"}""")
        idle(1000)
        println("  lock Slock0001 opened: ${front.isOpen}")

        val newLock = Lock("Slock0003", "00:11:22:33:44:03", null, 500).apply { comeIntoRange() }
        println("JS addDevice({deviceId: Slock0003, deviceKey: key-0003})")
        host.call(ADD_DEVICE, "addDevice", """{"deviceId": "Slock0003", "deviceKey": "key-0003"}""")
        idle(1000)
        println("  lock Slock0003 now holds ID ${newLock.deviceId} and key ${newLock.heldKey}")

        println("JS unlockTheDevice({deviceId: Slock0001, deviceKey: \"\"})")
        host.call(UNLOCK, "unlockTheDevice", """{"deviceId": "Slock0001", "deviceKey": ""}""")
        idle(1000)
    }
}
