/*
 * Builds a new OkHttpClient on every call, with RetrofitLogInterceptor added and 30-second connect
 * and read timeouts.
 */
package com.dalvorio.common.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

object OkHttpClientUtil {

    fun init(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(RetrofitLogInterceptor())
            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .build()

    }

}
