// The uni-app host's part, as the example and the plug-in's tests play it: it loads the modules by
// the names that package.json registers, attaches the page through the stand-in instance, calls
// their JS methods with JSON and answers the permission dialog. Every global event is printed and
// kept.
package example

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.google.gson.JsonParser
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.common.UniModule
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * These names must match the module names package.json registers, since modules is keyed by them.
 */
const val UNLOCK = "Evvoro-UnlockModule"
const val ADD_DEVICE = "Evvoro-AddDeviceModule"

class Host(page: Context) {
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    val modules: Map<String, UniModule>

    init {
        // Reads the plug-in list from package.json in the working directory, so tests must run
        // from the folder that holds it.
        val plugins = JsonParser.parseString(File("package.json").readText()).asJsonObject
            .getAsJsonObject("_dp_nativeplugin").getAsJsonObject("android").getAsJsonArray("plugins")
        // Only entries of type module are built; each class is loaded by name and made with its
        // no-argument constructor.
        modules = plugins.map { it.asJsonObject }.filter { it["type"].asString == "module" }.associate {
            val module = Class.forName(it["class"].asString).getDeclaredConstructor().newInstance() as UniModule
            // Each module gets an instance over the page whose event sink prints and records every
            // global event here.
            module.mUniSDKInstance = UniSDKInstance(page) { name, params ->
                println("  event $name $params")
                events.add(name to params)
            }
            it["name"].asString to module
        }
    }

    /** What the host does once the page is up. */
    fun start() = modules.keys.forEach { call(it, "initModule") }

    /** Calls a JS method; [json] is its one argument, as JS passes it. */
    fun call(module: String, method: String, json: String? = null) {
        val target = modules.getValue(module)
        // single throws unless exactly one public annotated method has that name, so overloads or
        // a typo fail loudly.
        val jsMethod = target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(UniJSMethod::class.java) }
        // With no JSON the method is invoked without arguments; otherwise fastjson parses the text
        // into the single argument.
        if (json == null) jsMethod.invoke(target) else jsMethod.invoke(target, JSON.parseObject(json))
    }

    /** Answers the page's last permission dialog and hands the answer to every module. */
    fun answerDialog(page: Activity, grant: Boolean): Int {
        // Reads the latest request the page made, so it must follow the call that raised the
        // dialog.
        val request = shadowOf(page).lastRequestedPermission
        if (grant) shadowOf(page.application).grantPermissions(*request.requestedPermissions)
        val answer = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        println("  dialog ${request.requestCode} ${request.requestedPermissions.toList()}: ${if (grant) "granted" else "denied"}")
        // Every module hears every answer, each with one result per requested permission, all the
        // same value.
        modules.values.forEach { it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer }) }
        return request.requestCode
    }

    fun names() = events.map { it.first }
}

/** Lets the main looper run its timers for [millis]. */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
