/*
 * Fetches a shop's details by GET and publishes the result through LiveData for the screen to
 * observe. Success posts the parsed response, failure shows the error as a toast, and completion
 * posts true to the base model's completion signal.
 */
package com.dalvorio.freestore.ui.main.shopDetail

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class ShopDetailViewModel : BaseViewModel() {
    val shopDetailData = MutableLiveData<ShopDetailData>()

    fun getShopDetail(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        // The body map becomes the request parameters; the lifecycle provider is passed so the
        // request is tied to the caller's lifecycle.
        BaseGetRequest.get("api/freemall/v1/business/details", body, ShopDetailData::class.java, lifecycleProvider)
                .subscribe(object : BaseResponseObserver<ShopDetailData>() {
                    override fun onSuccess(value: ShopDetailData) {
                        // postValue is used because LiveData accepts it from any thread.
                        shopDetailData.postValue(value)
                    }

                    override fun onError(error: String) {
                        // The base handling runs before the toast, so the toast adds to it rather
                        // than replacing it.
                        super.onError(error)
                        ToastUtil.showToast(App.appContext, error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // Completion is signalled separately from data, so observers learn loading
                        // ended even when onSuccess never ran.
                        isComplete().postValue(true)
                    }
                })
    }
}
