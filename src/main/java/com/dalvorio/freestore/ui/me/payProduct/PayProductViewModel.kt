/*
 * Sends the payment request for an order as a POST and publishes the parsed PayProductData through
 * the payProduct LiveData. Any error message is shown as a toast, and true is posted to the
 * inherited isComplete() when the stream completes.
 */
package com.dalvorio.freestore.ui.me.payProduct

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BasePostRequest

import java.util.HashMap

class PayProductViewModel : BaseViewModel() {

    val payProduct = MutableLiveData<PayProductData>()

    fun payProduct(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        // Unlike the order detail calls, this uses BasePostRequest. Observers of payProduct must
        // allow for data or its alipay value being null, since both are nullable.
        BasePostRequest.post("/api/freemall/v1/pay/orderPay", body, PayProductData::class.java, lifecycleProvider)
                .subscribe(object : BaseResponseObserver<PayProductData>() {
                    override fun onSuccess(value: PayProductData) {
                        payProduct.postValue(value)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        ToastUtil.showToast(App.appContext, error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        isComplete().postValue(true)
                    }
                })
    }
}
