/*
 * Retrofit service for POST calls to a caller-supplied @Url. Entries of the map named body are
 * sent as URL query parameters, not as a request body. Optional headers are added per request.
 */
package com.dalvorio.common.network.request

import io.reactivex.Observable

import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface PostRequest {

    @POST
    fun post(@Url url: String): Observable<String>

    @POST
    fun post(@Url url: String, @QueryMap body: HashMap<String, String>): Observable<String>

    @POST
    fun post(@Url url: String, @HeaderMap headerMap: Map<String, String>): Observable<String>

    @POST
    fun post(@Url url: String, @HeaderMap headerMap: Map<String, String>, @QueryMap body: HashMap<String, String>): Observable<String>
}
