/*
 * Sends a DELETE to url with RequestUtil's header and RequestUtil.getBody(params), then parses the
 * raw string reply into clazz through toResponse. RetrofitHelper.init must have run first.
 */
package com.dalvorio.freestore.network.request

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.network.RetrofitHelper
import com.dalvorio.common.network.request.DeleteRequest
import com.dalvorio.freestore.network.RequestUtil
import io.reactivex.Observable

object BaseDeleteRequest {

    fun <T> delete(url: String, params: HashMap<String, String>, clazz: Class<T>,
                lifecycleProvider: LifecycleProvider<*>): Observable<T> =
            RetrofitHelper.instanse().create(DeleteRequest::class.java)
                    .delete(url, RequestUtil.getHeader(), RequestUtil.getBody(params))
                    .toResponse(clazz, lifecycleProvider)
}
