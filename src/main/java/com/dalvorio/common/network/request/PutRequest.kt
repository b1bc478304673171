/*
 * Retrofit service for PUT calls to a caller-supplied @Url. The map named body is sent as query
 * parameters, and optional headers are added per request; the response is emitted as a String.
 */
package com.dalvorio.common.network.request

import io.reactivex.Observable

import retrofit2.http.HeaderMap
import retrofit2.http.PUT
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface PutRequest {

    @PUT
    fun put(@Url url: String): Observable<String>

    @PUT
    fun put(@Url url: String, @QueryMap body: HashMap<String, String>): Observable<String>

    @PUT
    fun put(@Url url: String, @HeaderMap headerMap: Map<String, String>): Observable<String>

    @PUT
    fun put(@Url url: String, @HeaderMap headerMap: Map<String, String>, @QueryMap body: HashMap<String, String>): Observable<String>
}
