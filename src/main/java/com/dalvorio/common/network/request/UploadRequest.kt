/*
 * Retrofit service that POSTs one ready-built MultipartBody.Part as a multipart request to a
 * caller-supplied URL. It can add headers, and it emits the response as a String.
 */
package com.dalvorio.common.network.request

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface UploadRequest {
    /** 单文件上传 */
    @POST
    @Multipart
    fun uploadFile(@Url url: String, @Part file: MultipartBody.Part): Observable<String>

    /** 单文件上传 */
    @POST
    @Multipart
    fun uploadFile(@Url url: String, @Part file: MultipartBody.Part, @HeaderMap map: Map<String, String>): Observable<String>
}
