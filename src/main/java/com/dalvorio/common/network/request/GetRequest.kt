/*
 * Retrofit service for GET calls to a caller-supplied @Url. The overloads can add per-request
 * headers, query parameters, or both, and each emits the response converted to a String.
 */
package com.dalvorio.common.network.request

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface GetRequest {
    @GET
    fun get(@Url url: String): Observable<String>

    @GET
    fun get(@Url url: String, @QueryMap body: HashMap<String, String>): Observable<String>

    @GET
    fun get(@Url url: String, @HeaderMap headerMap: Map<String, String>): Observable<String>

    @GET
    fun get(@Url url: String, @HeaderMap headerMap: Map<String, String>, @QueryMap body: HashMap<String, String>): Observable<String>
}
