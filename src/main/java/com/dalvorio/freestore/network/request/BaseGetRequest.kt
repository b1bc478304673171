/*
 * Builds GET calls on RetrofitHelper's shared Retrofit, which must be initialised first, and
 * passes each raw string reply through toResponse. The overloads differ only in what they add: no
 * parameters, the caller's parameters, or extra headers merged over RequestUtil's header.
 */
package com.dalvorio.freestore.network.request

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.network.RetrofitHelper
import com.dalvorio.common.network.request.GetRequest
import com.dalvorio.freestore.network.RequestUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Every call carries RequestUtil's header and the language and token parameters of RequestUtil.getBody.
 */
object BaseGetRequest {

    /**
     * Delegates with an empty map, so the request carries only what RequestUtil.getBody adds.
     */
    operator fun <T> get(url: String, clazz: Class<T>, lifecycleProvider: LifecycleProvider<*>): Observable<T> =
            get(url, HashMap(), clazz, lifecycleProvider)

    /**
     * A HashMap argument resolves to this overload rather than the headers overload below, because
     * HashMap is the more specific type. To add headers, pass a plain Map.
     */
    operator fun <T> get(url: String, params: HashMap<String, String>,
                         clazz: Class<T>,
                         lifecycleProvider: LifecycleProvider<*>): Observable<T> =
            RetrofitHelper.instanse().create(GetRequest::class.java)
                    .get(url, RequestUtil.getHeader(), RequestUtil.getBody(params))
                    .toResponse(clazz, lifecycleProvider)

    /**
     * putAll runs after getHeader, so a key in headerMap replaces the default header of the same
     * name.
     */
    operator fun <T> get(url: String, headerMap: Map<String, String>,
                         respCls: Class<T>,
                         lifecycleProvider: LifecycleProvider<*>): Observable<T> =
            RetrofitHelper.instanse().create(GetRequest::class.java)
                    .get(url, RequestUtil.getHeader().apply { putAll(headerMap) }, RequestUtil.getBody(HashMap()))
                    .toResponse(respCls, lifecycleProvider)
}

/**
 * The parsing in map runs on the io thread because observeOn comes after it. Only the observer is
 * called on the main thread. The lifecycle composer is applied with the caller's provider.
 */
internal fun <T> Observable<String>.toResponse(clazz: Class<T>, lifecycleProvider: LifecycleProvider<*>): Observable<T> =
        subscribeOn(Schedulers.io())
                .map(RequestUtil.responseFormat(clazz))
                .compose(RequestUtil.getLifecycleComposer(lifecycleProvider))
                .observeOn(AndroidSchedulers.mainThread())
