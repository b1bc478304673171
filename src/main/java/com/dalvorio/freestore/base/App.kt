/*
 * Sets up process-wide state when the app starts. onCreate first stores the application context in
 * the companion, then restores a cached token into Constant, then initializes networking,
 * location, analytics and crash reporting in that order. The companion fields are lateinit, so
 * reading them before onCreate has run throws.
 */
package com.dalvorio.freestore.base

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import com.tencent.bugly.crashreport.CrashReport
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.dalvorio.common.network.OkHttpClientUtil
import com.dalvorio.common.network.RetrofitHelper
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.hepler.LocationService
import com.dalvorio.freestore.utils.SharedPreferencesUtil

class App : Application() {
    companion object {
        lateinit var appContext: Context
        /**
         * Reads the lateinit field, so it throws if called before onCreate assigns it. The JvmName
         * keeps it from clashing with the property's own generated getter on the JVM.
         */
        @JvmName("getAppContextKt") fun getAppContext() = appContext

        lateinit var locationService: LocationService
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installed in attachBaseContext so that classes in secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        // 仅在缓存中有非空 token 时才覆盖
        val token = SharedPreferencesUtil.getStr(appContext, Constant.APP_TOKEN_CACHE_NAME, Constant.APP_TOKEN_KEY)
        // Runs before every init call below, so they all see the restored token.
        if (token != null && token.isNotEmpty()) {
            Constant.appToken = token
        }

        initRetrofit()
        initBaiDuLocation()
        initUmeng()
        CrashReport.initCrashReport(appContext, "YOUR_BUGLY_APP_ID", false)
    }

    /**
     * 网络请求框架初始化（服务器地址可由系统属性 freestore.server 指定）
     */
    private fun initRetrofit() {
        RetrofitHelper.init(System.getProperty("freestore.server", "http://api.shop.example/"), OkHttpClientUtil.init())
    }

    /**
     * 初始化百度定位
     */
    private fun initBaiDuLocation() {
        locationService = LocationService(applicationContext)
    }

    private fun initUmeng(){
        UMConfigure.init(appContext, UMConfigure.DEVICE_TYPE_PHONE,  null)
        //友盟基础组件采集页面、事件、错误信息参数配置如下：
        MobclickAgent.setScenarioType(appContext, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }
}
