/*
 * Maps each payment response to one of three outcomes by its status code. Status 300 or 403 shows
 * a login toast, status 0 calls onSuccess, and any other status calls onError with the server
 * message or a fallback string. Subclasses supply onSuccess and may override onError, whose base
 * version here does nothing.
 */
package com.dalvorio.freestore.ui.main.pay

import com.dalvorio.common.network.BaseObserver
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App

abstract class PayShopInfoResponseObserver<T : BasePayData> : BaseObserver<T>()
{
    companion object
    {
        const val CODE_LOGIN_FAILURE = 300
        const val CODE_UNAUTHORIZED = 403
    }

    override var defaultErrorHint : String = App.appContext.getString(R.string.network_unusual)
    override var defaultSocketTimeoutHint : String = App.appContext.getString(R.string.network_time_out)

    override fun onNext(value : T?)
    {
        if ((value != null && CODE_LOGIN_FAILURE == value.status) || (value != null && CODE_UNAUTHORIZED == value.status))
        {
            ToastUtil.showToast(App.appContext, App.appContext.getString(R.string.login_status_error))
            // Returning here skips both onSuccess and onError, so a login failure neither updates
            // data nor reaches the subclass error handling.
            return
        }

        if (value != null && value.status == 0)
        {
            onSuccess(value)
        }
        else
        {
            // A null response, or one still carrying the default status -1, lands here; when msg
            // is missing the app_service_error string is used, so onError always gets text.
            var msg : String? = value?.msg
            if (msg == null)
            {
                msg = App.appContext.getString(R.string.app_service_error)
            }
            onError(msg!!)
        }
    }

    /**
     * 成功回调
     */
    abstract fun onSuccess(value : T)

    override fun onError(error : String)
    {
    }
}
