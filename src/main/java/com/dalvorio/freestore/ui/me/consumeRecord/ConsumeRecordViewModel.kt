/*
 * Fetches the consumption record list with a GET request and exposes the outcome through LiveData,
 * so observers receive the parsed response, an error message or a completion flag.
 */
package com.dalvorio.freestore.ui.me.consumeRecord

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

import java.util.HashMap

class ConsumeRecordViewModel : BaseViewModel() {
    val consumeRecordData = MutableLiveData<ConsumeRecordData>()
    fun getConsumeRecordInfo(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {

        // The caller's body map is sent as the request parameters, and lifecycleProvider is passed
        // along with the request.
        BaseGetRequest.get("api/freemall/v1/businessOrderInfo/getBusinessOrderInfoList", body, ConsumeRecordData::class.java, lifecycleProvider)
            .subscribe(object : BaseResponseObserver<ConsumeRecordData>() {

                override fun onSuccess(value: ConsumeRecordData) {
                    // postValue works from any thread, and observers receive the value on the main
                    // thread.
                    consumeRecordData.postValue(value)
                }

                override fun onError(error: String) {
                    super.onError(error)
                    // Errors are shown as a toast here and also posted to errorMessage for
                    // observers.
                    ToastUtil.showToast(App.appContext, error)
                    errorMessage.postValue(error)
                }

                override fun onComplete() {
                    super.onComplete()
                    isComplete().postValue(true)
                }
            })
    }
}
