/*
 * Fetches the goods-class data for this store screen and publishes it through LiveData.
 * getStoreTwoData sends a GET request with the caller's query map, tied to lifecycleProvider. On
 * success the parsed StoreTwoData is posted to storeTwoData, on error a toast is shown, and on
 * completion true is posted to the inherited isComplete.
 */
package com.dalvorio.freestore.ui.store.storeTwo

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class StoreTwoViewModel : BaseViewModel() {

    val storeTwoData = MutableLiveData<StoreTwoData>()

    fun getStoreTwoData(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {

        BaseGetRequest.get("/api/freemall/v1/goods/getGoodsClass", body, StoreTwoData::class.java, lifecycleProvider)
            .subscribe(object : BaseResponseObserver<StoreTwoData>() {
                override fun onSuccess(value: StoreTwoData) {
                    // postValue can be called from any thread, but observers receive only the
                    // latest value if several are posted before delivery.
                    storeTwoData.postValue(value)
                }

                override fun onError(error: String) {
                    super.onError(error)
                    ToastUtil.showToast(App.appContext, error)
                }

                override fun onComplete() {
                    super.onComplete()
                    isComplete.postValue(true)
                }
            })
    }
}
