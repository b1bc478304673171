/*
 * Uploads all the given multipart parts in one request to url. The headers are merged over
 * RequestUtil's header, so same-named keys win. Unlike the other requests, no getBody parameters
 * are sent. The reply is parsed through toResponse.
 */
package com.dalvorio.freestore.network.request

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.network.RetrofitHelper
import com.dalvorio.common.network.request.UploadMultiRequest
import com.dalvorio.freestore.network.RequestUtil
import io.reactivex.Observable
import okhttp3.MultipartBody

object BaseUploadMultiRequest {

    fun <T> uploadFiles(url: String,
                        files: List<MultipartBody.Part>,
                        headers: Map<String, String>,
                        clazz: Class<T>,
                        lifecycleProvider: LifecycleProvider<*>): Observable<T> =
            RetrofitHelper.instanse().create(UploadMultiRequest::class.java)
                    .uploadFiles(url, files, RequestUtil.getHeader().apply { putAll(headers) })
                    .toResponse(clazz, lifecycleProvider)
}
