/*
 * Retrofit service that POSTs a multipart request to a caller-supplied URL with a list of
 * ready-built MultipartBody.Part files. It can add headers, and it emits the response as a String.
 */
package com.dalvorio.common.network.request

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface UploadMultiRequest {

    /** 文件上传 */
    @POST
    @Multipart
    fun uploadFiles(@Url url: String, @Part files: List<MultipartBody.Part>): Observable<String>

    /** 文件上传 */
    @POST
    @Multipart
    fun uploadFiles(@Url url: String, @Part files: List<MultipartBody.Part>, @HeaderMap map: Map<String, String>): Observable<String>

}
