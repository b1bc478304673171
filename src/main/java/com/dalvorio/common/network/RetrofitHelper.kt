package com.dalvorio.common.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object RetrofitHelper {

    /**
     * Only init sets this. Calling instanse() before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var retrofit: Retrofit

    /**
     * Shared Gson for callers. The Retrofit instance never uses it, because only the scalars
     * converter is registered.
     */
    private val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()

    /**
     * Request interfaces return the raw body as Observable<String>, so a scalars converter and the
     * RxJava2 call adapter are registered.
     */
    fun init(baseUrl: String, client: OkHttpClient) {
        retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    fun instanse(): Retrofit = retrofit

    fun getFormatGson(): Gson = gson
}
