/*
 * Logs each HTTP exchange through LogUtil: the method and URL before the request moves down the
 * chain, then the status code, URL, elapsed milliseconds and up to 1 MiB of the response body.
 */
package com.dalvorio.common.network

import com.dalvorio.common.utils.LogUtil
import okhttp3.Interceptor
import okhttp3.Response

class RetrofitLogInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        LogUtil.d("--> " + request.method() + " " + request.url())
        val start = System.currentTimeMillis()
        val response = chain.proceed(request)
        // peekBody leaves the body unread for the caller.
        LogUtil.d("<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + "ms) "
                + response.peekBody(1024 * 1024L).string())
        return response
    }
}
