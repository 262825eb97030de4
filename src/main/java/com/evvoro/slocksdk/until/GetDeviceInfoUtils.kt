/*
 * Reads phone and app facts straight from Build and the package manager on every call, caching
 * nothing.
 */
package com.evvoro.slocksdk.until

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * The phone fields sent with every request and kept in offline unlock records.
 */
object GetDeviceInfoUtils {
    fun getDeviceBrand(): String = Build.BRAND

    fun getDeviceModel(): String = Build.MODEL

    fun getDeviceAndroidVersion(): String = Build.VERSION.RELEASE

    /**
     * The app's version name, or "" when the package has none.
     */
    fun getAppVersion(context: Context): String {
        // A missing version name and a lookup failure both fall back to an empty string, so
        // callers never get null.
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
