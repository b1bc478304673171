/*
 * Answers connectivity questions about the active network that ConnectivityManager reports. Each
 * public check looks up the active NetworkInfo again. Each one returns false when the service or
 * an active network is missing, so having no connection reads as unavailable, not Wi-Fi and not
 * mobile.
 */
package com.dalvorio.common.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

object NetworkUtil {
    fun isNetworkAvailable(context: Context): Boolean {
        val info = getNetworkInfo(context)
        return info != null && info.isAvailable
    }

    fun isWifi(context: Context): Boolean {
        val info = getNetworkInfo(context)
        return info != null && info.type == ConnectivityManager.TYPE_WIFI
    }

    fun isMobile(context: Context): Boolean {
        val info = getNetworkInfo(context)
        return info != null && info.type == ConnectivityManager.TYPE_MOBILE
    }

    private fun getNetworkInfo(context: Context): NetworkInfo? {
        val manager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo
    }
}
