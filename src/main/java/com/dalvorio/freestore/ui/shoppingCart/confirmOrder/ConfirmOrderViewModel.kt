/*
 * Fetches the user's receive addresses and creates orders through GET requests tied to the
 * caller's LifecycleProvider, giving each parsed response its own LiveData. Both calls share one
 * flow: success posts the value, an error shows a toast, and completion posts true to the shared
 * isComplete() signal.
 */
package com.dalvorio.freestore.ui.shoppingCart.confirmOrder

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest
import com.dalvorio.freestore.ui.shoppingCart.selectReceiveAddress.SelectReceiveAdreesListData

class ConfirmOrderViewModel : BaseViewModel() {
    /**
     * Set with postValue, so the response callback may update it from any thread.
     */
    val receiveAddressListData = MutableLiveData<SelectReceiveAdreesListData>()
    val creatOrderData = MutableLiveData<ConfirmOrderData>()
    /**
     * The body map and the target class go to BaseGetRequest.get along with the searchAddress
     * path.
     */
    fun getReceiveAddressList(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get(
            "/api/freemall/v1/address/searchAddress",
            body,
            SelectReceiveAdreesListData::class.java
            , lifecycleProvider
        )
            .subscribe(object : BaseResponseObserver<SelectReceiveAdreesListData>() {
                override fun onSuccess(value: SelectReceiveAdreesListData) {
                    receiveAddressListData.postValue(value)
                }

                override fun onError(error: String) {
                    // The base observer's handling runs before the message is toasted.
                    super.onError(error)
                    ToastUtil.showToast(App.appContext, error)
                }

                override fun onComplete() {
                    super.onComplete()
                    // creatOrder posts this same flag, so observers cannot tell which request
                    // finished.
                    isComplete().postValue(true)
                }
            })
    }

    fun creatOrder(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get(
            "/api/freemall/v1/order/createOrder",
            body,
            ConfirmOrderData::class.java
            , lifecycleProvider
        )
            .subscribe(object : BaseResponseObserver<ConfirmOrderData>() {
                override fun onSuccess(value: ConfirmOrderData) {
                    // Posted even when data is null, so observers must check it before reading
                    // orderId.
                    creatOrderData.postValue(value)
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
