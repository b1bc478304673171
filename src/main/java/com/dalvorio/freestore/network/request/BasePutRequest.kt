/*
 * PUTs to url with RequestUtil's header and RequestUtil.getBody(params). toResponse parses the raw
 * string reply into clazz off the main thread and delivers it on the main thread.
 */
package com.dalvorio.freestore.network.request

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.network.RetrofitHelper
import com.dalvorio.common.network.request.PutRequest
import com.dalvorio.freestore.network.RequestUtil
import io.reactivex.Observable

object BasePutRequest {

    fun <T> put(url: String, params: HashMap<String, String>, clazz: Class<T>,
                lifecycleProvider: LifecycleProvider<*>): Observable<T> =
            RetrofitHelper.instanse().create(PutRequest::class.java)
                    .put(url, RequestUtil.getHeader(), RequestUtil.getBody(params))
                    .toResponse(clazz, lifecycleProvider)
}
