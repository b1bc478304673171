/*
 * Fetches the address list with a GET request tied to the caller's lifecycle, then publishes the
 * parsed response and a completion flag through LiveData for the activity to observe.
 */
package com.dalvorio.freestore.ui.shoppingCart.selectReceiveAddress

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class SelectReceiveAddressViewModel : BaseViewModel() {
    val receiveAddressListData: MutableLiveData<SelectReceiveAdreesListData> = MutableLiveData()

    /**
     * 获取收货地址列表
     */
    fun getReceiveAddressList(
            body: HashMap<String, String>,
            lifecycleProvider: LifecycleProvider<*>
    ) {
        BaseGetRequest.get(
                "/api/freemall/v1/address/searchAddress",
                body,
                SelectReceiveAdreesListData::class.java,
                lifecycleProvider
        ).subscribe(object : BaseResponseObserver<SelectReceiveAdreesListData>() {
            override fun onSuccess(value: SelectReceiveAdreesListData) {
                // postValue lets this run off the main thread; observers receive the value on the
                // main thread.
                receiveAddressListData.postValue(value)
            }

            override fun onError(error: String) {
                super.onError(error)
                // After the base handling, the error text is also shown to the user as a toast.
                ToastUtil.showToast(App.appContext, error)
            }

            override fun onComplete() {
                super.onComplete()
                // The activity uses this signal to hide loading, toggle the empty view and end the
                // refresh animation.
                isComplete().postValue(true)
            }
        })
    }

}
