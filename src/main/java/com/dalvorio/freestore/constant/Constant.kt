/*
 * Holds cache keys and mutable app-wide state. App.onCreate may replace appToken with a cached
 * value. The other var fields are public globals with defaults, and location values are stored as
 * strings.
 */
package com.dalvorio.freestore.constant

import com.dalvorio.freestore.ui.main.main.UpdateAppData

object Constant {

    const val APP_TOKEN_CACHE_NAME = "appTokenCacheName"
    const val APP_NOTIFICATION_CACHE_NAME = "appNotificationCacheName"
    const val APP_TOKEN_KEY = "appToken"
    const val APP_NOTIFICATION_KEY = "appNotification"
    const val APP_SEARCH_PRODUCT_KEY = "appSearch"
    var appToken = ""
    var locationCity = ""//定位城市
    var useLocationCity = ""//使用的城市
    var locationLatitude = "0"//定位纬度
    var locationLongitude = "0"//定位经度
    var language = "zh_CN"//语言
    const val PAGE_SIZE = 10//每页大小
    const val PAGE_START = 1//开始
    var updateAppData: UpdateAppData? = null
}
