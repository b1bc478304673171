/*
 * Requests Alipay payment parameters for a recharge by posting the caller's body to the
 * order-creation endpoint, then passes the parsed result to observers through LiveData. Errors are
 * shown as a toast, and completion is signalled through the base view model's isComplete value.
 */
package com.dalvorio.freestore.ui.main.recharge

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.request.BasePostRequest
import com.dalvorio.freestore.ui.main.pay.PayShopInfoResponseObserver
import java.util.HashMap

class RechargeViewModel : BaseViewModel() {
    /**
     * Holds each successfully parsed order response; postValue lets the observer callback update
     * it off the main thread.
     */
    val payOrderData = MutableLiveData<PayOrderData>()

    /**
     * 获取支付参数
     */
    fun getPayOrderInfo(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        // The lifecycle provider ties the request to the caller's lifecycle, and the response body
        // is parsed as PayOrderData.
        BasePostRequest.post("api/freemall/v1/alipay/createUserOrder", body, PayOrderData::class.java, lifecycleProvider)
            .subscribe(object : PayShopInfoResponseObserver<PayOrderData>() {
                override fun onSuccess(value: PayOrderData) {
                    payOrderData.postValue(value)
                }

                override fun onError(error: String) {
                    super.onError(error)
                    ToastUtil.showToast(App.appContext, error)
                }

                override fun onComplete() {
                    super.onComplete()
                    // Posted when the observer completes, so the UI can react to the request
                    // finishing.
                    isComplete.postValue(true)
                }
            })
    }
}
