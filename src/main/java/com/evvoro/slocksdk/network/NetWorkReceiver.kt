/*
 * Listens for connectivity broadcasts and hands the current network state, as a code, to a
 * NetworkChange callback. After onReceive matches CONNECTIVITY_ACTION, getNetWorkState asks
 * ConnectivityManager for the active network. It returns 1 for mobile data, 2 for Wi-Fi, and -1
 * otherwise.
 */
package com.evvoro.slocksdk.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.evvoro.slocksdk.until.LogUtil

class NetWorkReceiver : BroadcastReceiver {
    private var context:Context? = null
    private var change:NetworkChange? = null

    /**
     * Leaves context and change null, so onReceive does nothing and never reaches the context!!
     * call in getNetWorkState.
     */
    constructor():super(){}
    constructor(context: Context, change: NetworkChange) {
        this.context = context
        this.change = change
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent yields a null action, which is unequal to the constant, so nothing is
        // reported.
        if (intent?.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            LogUtil.debug("NetWorkReceiver", "网络状态改变")
            if (change != null) {
                change!!.change(getNetWorkState())
            }
        }
    }

    fun getNetWorkState():Int{
        // Depends on the context given to the two-argument constructor.
        val connectivityManager = context!!.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        val networkInfo:NetworkInfo? = connectivityManager.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected){
            // 获取到网络连接的类型
            when(networkInfo.type){
                ConnectivityManager.TYPE_MOBILE -> return 1//数据流量连接
                ConnectivityManager.TYPE_WIFI-> return 2//Wifi连接
            }
        }
        // Also reached when the device is connected through a type other than mobile or Wi-Fi,
        // such as Ethernet.
        return -1; //没有网络
    }
}
