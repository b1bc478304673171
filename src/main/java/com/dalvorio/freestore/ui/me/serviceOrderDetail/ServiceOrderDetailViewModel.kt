/*
 * Fetches one service order detail with a GET request and exposes it as LiveData.
 * getServiceOrderDetail sends the caller's map, parses the reply into ServiceOrderDetailData and
 * ties the request to the given lifecycle provider. Success posts to serviceOrderDetailData, an
 * error shows a toast, and completion posts true to isComplete.
 */
package com.dalvorio.freestore.ui.me.serviceOrderDetail

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class ServiceOrderDetailViewModel : BaseViewModel() {

    val serviceOrderDetailData = MutableLiveData<ServiceOrderDetailData>()

    fun getServiceOrderDetail(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/customer/getDetail",
                body, ServiceOrderDetailData::class.java,
                lifecycleProvider)
                .subscribe(object : BaseResponseObserver<ServiceOrderDetailData>() {
                    override fun onSuccess(value: ServiceOrderDetailData) {
                        // postValue works from any thread, so it does not matter which thread runs
                        // this callback.
                        serviceOrderDetailData.postValue(value)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        ToastUtil.showToast(App.getAppContext(), error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        isComplete().postValue(true)
                    }
                })
    }

}
