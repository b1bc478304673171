/*
 * Fetches one page of after-sale records with a GET request and passes the result on through
 * LiveData. A success posts the parsed AfterSaleData to afterSaleData, a failure posts its message
 * to errorMessage, and completion posts true to isComplete(). The request is bound to the caller's
 * lifecycleProvider.
 */
package com.dalvorio.freestore.ui.me.refund

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

import java.util.HashMap

class AfterSaleViewModel : BaseViewModel() {
    val afterSaleData = MutableLiveData<AfterSaleData>()
    /**
     * The body map is sent as the query parameters, such as the page number and page size that
     * RefundActivity builds.
     */
    fun getAfterSale(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        val request = BaseGetRequest.get(
            url = "/api/freemall/v1/customer/searchCustomer",
            params = body,
            clazz = AfterSaleData::class.java,
            lifecycleProvider = lifecycleProvider
        )
        request.subscribe(
            object : BaseResponseObserver<AfterSaleData>() {
                override fun onSuccess(value: AfterSaleData) {
                    // postValue can be called from a background thread, and observers then receive
                    // the value on the main thread.
                    afterSaleData.postValue(value)
                }

                override fun onError(error: String) {
                    super.onError(error)
                    // The error is shown as a toast here; errorMessage tells the screen the call failed.
                    ToastUtil.showToast(App.appContext, error)
                    errorMessage.postValue(error)
                }

                override fun onComplete() {
                    super.onComplete()
                    isComplete().postValue(true)
                }
            }
        )
    }
}
