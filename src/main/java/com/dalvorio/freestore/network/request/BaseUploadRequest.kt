/*
 * Builds Retrofit upload calls that send a multipart file part and turn the raw response into the
 * caller's type. Each overload creates an UploadRequest service from RetrofitHelper and runs the
 * request on the IO scheduler. It then maps the response through RequestUtil.responseFormat with
 * the given class, ties the stream to the lifecycle provider and delivers results on the Android
 * main thread. The second overload also sends a map of string fields with the file.
 */
package com.dalvorio.freestore.network.request

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.network.RetrofitHelper
import com.dalvorio.common.network.request.UploadRequest
import com.dalvorio.freestore.network.RequestUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MultipartBody

object BaseUploadRequest {

    /**
     * Because observeOn comes last, the responseFormat mapping and the lifecycle composer run on
     * the IO thread, and only the subscriber's callbacks run on the main thread.
     */
    fun <T> uploadFile(url: String, file: MultipartBody.Part,
                       responseClazz: Class<T>,
                       lifecycleProvider: LifecycleProvider<*>): Observable<T> =
            RetrofitHelper.instanse().create(UploadRequest::class.java)
                    .uploadFile(url, file)
                    .subscribeOn(Schedulers.io())
                    .map(RequestUtil.responseFormat(responseClazz))
                    .compose(RequestUtil.getLifecycleComposer(lifecycleProvider))
                    .observeOn(AndroidSchedulers.mainThread())

    /**
     * Same chain as the overload above, except that the map is passed to UploadRequest.uploadFile
     * together with the file part.
     */
    fun <T> uploadFile(url: String,
                       file: MultipartBody.Part,
                       map: Map<String, String>,
                       responseClazz: Class<T>,
                       lifecycleProvider: LifecycleProvider<*>): Observable<T> =
            RetrofitHelper.instanse().create(UploadRequest::class.java)
                    .uploadFile(url, file, map)
                    .subscribeOn(Schedulers.io())
                    .map(RequestUtil.responseFormat(responseClazz))
                    .compose(RequestUtil.getLifecycleComposer(lifecycleProvider))
                    .observeOn(AndroidSchedulers.mainThread())

}
