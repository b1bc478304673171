/*
 * Fetches one assessment detail from the server and exposes it as LiveData for a screen to
 * observe. The caller passes the query parameters and a lifecycle provider, and the reply is
 * parsed into EvaluateProductDetailData. On success the result is posted, on error a toast is
 * shown, and completion is signalled through the inherited isComplete.
 */
package com.dalvorio.freestore.ui.me.evaluateProductDetail

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class EvaluateProductDetailViewModel : BaseViewModel() {
    val evaluateProductDetailData = MutableLiveData<EvaluateProductDetailData>()

    fun getEvaluateProductDetailData(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {

        BaseGetRequest.get<EvaluateProductDetailData>("/api/freemall/v1/goods/getAssessDetail", body, EvaluateProductDetailData::class.java, lifecycleProvider)
                .subscribe(object : BaseResponseObserver<EvaluateProductDetailData>() {
                    override fun onSuccess(value: EvaluateProductDetailData) {
                        // postValue hands the value over to be set on the main thread, so it works
                        // from whatever thread the observer is called on.
                        evaluateProductDetailData.postValue(value)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        // The error text is shown using the application context, so no activity
                        // reference is needed.
                        ToastUtil.showToast(App.appContext, error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        isComplete.postValue(true)
                    }
                })
    }
}
