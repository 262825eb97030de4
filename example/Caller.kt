// The SDK caller's part of the example, which the SDK's tests share: a callback that prints and
// keeps each outcome, what the SDK keeps on the phone, and a wait for what other threads do.
package example

import android.content.Context
import com.evvoro.slocksdk.ble.UnlockToolCallback
import java.lang.reflect.Proxy

/**
 * Every interface method lands in this one handler, so the list gains one (method name, arguments)
 * pair per callback, in call order.
 */
fun printingCallback(outcomes: MutableList<Pair<String, List<Any?>>>): UnlockToolCallback =
    Proxy.newProxyInstance(UnlockToolCallback::class.java.classLoader, arrayOf(UnlockToolCallback::class.java)) { _, method, args ->
        val arguments = args?.toList() ?: listOf()
        println("  callback ${method.name} $arguments")
        outcomes.add(method.name to arguments)
        // All the interface's methods are void, so null is a fitting return.
        null
    } as UnlockToolCallback

/** What the SDK keeps on the phone under [key]. */
fun kept(context: Context, key: String): String =
    context.getSharedPreferences("evvoro-slocksdk", Context.MODE_PRIVATE).getString(key, "")!!

/** Waits up to 10 s for [done]. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // A condition already true returns at once; one still false after the deadline makes check
        // throw IllegalStateException with the message shown.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
