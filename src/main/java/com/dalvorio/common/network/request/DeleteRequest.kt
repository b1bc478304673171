/*
 * Retrofit service for DELETE calls whose full address comes per call through @Url. The overloads
 * can add per-request headers, query parameters, or both, and each emits the response converted to
 * a String.
 */
package com.dalvorio.common.network.request

import io.reactivex.Observable

import retrofit2.http.DELETE
import retrofit2.http.HeaderMap
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface DeleteRequest {

    @DELETE
    fun delete(@Url url: String): Observable<String>

    @DELETE
    fun delete(@Url url: String, @QueryMap body: HashMap<String, String>): Observable<String>

    @DELETE
    fun delete(@Url url: String, @HeaderMap headerMap: Map<String, String>): Observable<String>

    @DELETE
    fun delete(@Url url: String, @HeaderMap headerMap: Map<String, String>, @QueryMap body: HashMap<String, String>): Observable<String>
}
