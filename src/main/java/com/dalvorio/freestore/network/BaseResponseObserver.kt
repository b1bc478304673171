/*
 * Sends each decoded response to onSuccess or onError, and intercepts login-status codes. Status
 * is checked first: 300 or 403 shows a login-status toast, and neither callback runs. Otherwise a
 * response with success true goes to onSuccess. Anything else, including null, goes to onError
 * with the server message or a generic service-error string.
 */
package com.dalvorio.freestore.network

import com.dalvorio.common.network.BaseObserver
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App

abstract class BaseResponseObserver<T : BaseResponse> : BaseObserver<T>() {

    companion object {
        const val CODE_UNAUTHORIZED = 403
        const val CODE_LOGIN_FAILURE = 300
    }

    override var defaultErrorHint: String = App.appContext.getString(R.string.network_unusual)
    override var defaultSocketTimeoutHint: String =
            App.appContext.getString(R.string.network_time_out)

    override fun onNext(value: T?) {
        // Because status is checked before success, a response with success true but status 403
        // still only shows the toast.
        if (value != null && CODE_LOGIN_FAILURE == value.status || value != null && CODE_UNAUTHORIZED == value.status) {
            ToastUtil.showToast(App.appContext, App.appContext.getString(R.string.login_status_error))
        } else if (value != null && value.success) {
            this.onSuccess(value)
        } else {
            this.onError(value?.message ?: App.appContext.getString(R.string.app_service_error))
        }
    }

    abstract fun onSuccess(value: T)
    override fun onError(error: String) {
        //todo 哪些错误需要弹出Toast提示 哪些不需要
    }
}
