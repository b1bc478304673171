package com.dalvorio.freestore.hepler

import android.content.Context
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.LocationClient

/**
 * The app's one location client (kept in App): listeners registered here are told each location
 * that start() takes.
 */
class LocationService(context: Context) {
    private val client = LocationClient(context)

    fun registerListener(listener: BDAbstractLocationListener) {
        // Every registered listener gets each location. This class offers no way to remove one.
        client.registerLocationListener(listener)
    }

    fun start() {
        client.start()
    }
}
