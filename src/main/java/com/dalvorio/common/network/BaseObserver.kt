/*
 * Base RxJava observer that keeps the subscription's Disposable and turns any stream error into a
 * short user-facing hint string. onSubscribe stores the Disposable. onError(Throwable) ignores
 * errors for disposed subscriptions, picks a hint by exception type, and passes it to the
 * overridable onError(String). It then calls onComplete, so subclasses run their completion logic
 * after a failure as well.
 */
package com.dalvorio.common.network

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.net.ConnectException
import java.net.SocketTimeoutException

import retrofit2.HttpException

abstract class BaseObserver<T> : Observer<T> {
    var disposable: Disposable? = null

    protected open var defaultErrorHint = ERROR_DEFAULT_HINT

    protected open var defaultSocketTimeoutHint = ERROR_DEFAULT_SOCKET_TIMEOUT_HINT

    override fun onSubscribe(d: Disposable) {
        disposable = d
    }

    protected open fun onError(error: String) {

    }

    override fun onComplete() {

    }

    override fun onError(e: Throwable?) {
        if(disposable != null && disposable!!.isDisposed()) return

        var msg = defaultErrorHint
        if (e is HttpException) {
            if (e.code() > 0) {
                // A positive status code is put in front of the constant hint, e.g. code 500
                // yields "[500]" followed by ERROR_DEFAULT_HINT.
                msg = "[" + e.code() + "]" + ERROR_DEFAULT_HINT
            }
        } else if (e is ConnectException || e is SocketTimeoutException) {
            msg = defaultSocketTimeoutHint
        }
        onError(msg)
        onComplete()
    }

    companion object {

        /** 网络错误  */
        const val ERROR_DEFAULT_HINT = "网络异常，请稍后重试"
        /** 请求超时  */
        const val ERROR_DEFAULT_SOCKET_TIMEOUT_HINT = "网络链接超时，请稍后重试"
    }
}
