/*
 * A one-method listener that receives only the type code, never the network itself.
 */
package com.evvoro.slocksdk.network

/**
 * Told by NetWorkReceiver of each network change: -1 disconnected, 1 mobile data, 2 Wi-Fi.
 */
interface NetworkChange {
    fun change(type: Int)
}
