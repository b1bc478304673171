/*
 * Fetches the evaluation center's counts and its searched list over GET, and publishes each answer
 * through its own LiveData with postValue, which can be called from any thread. Errors are shown
 * as a toast, and each completed request posts true to isComplete from the base class. The list
 * request ignores answers that arrive out of order by remembering its newest parameter map.
 */
package com.dalvorio.freestore.ui.me.evaluateProductCenter

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class EvaluateProductCenterViewModel : BaseViewModel() {

    val evaluateProductCenterNumData = MutableLiveData<EvaluateProductCenterNumData>()
    @JvmName("getEvaluateProductCenterNumDataKt") fun getEvaluateProductCenterNumData() = evaluateProductCenterNumData
    val evaluateProductCenterListData = MutableLiveData<EvaluateProductCenterListData>()
    @JvmName("getEvaluateProductCenterListDataKt") fun getEvaluateProductCenterListData() = evaluateProductCenterListData
    // The parameters of the newest list request; the answer to an older one is dropped.
    private var lastSearch: HashMap<String, String>? = null

    fun getEvaluateProductCenterNum(lifecycleProvider: LifecycleProvider<*>) {
        // The count endpoint takes no parameters, so an empty map is sent.
        val map: HashMap<String, String> = HashMap()
        BaseGetRequest.get(
            "/api/freemall/v1/assessCenter/getAssessCount",
            map,
            EvaluateProductCenterNumData::class.java,
            lifecycleProvider
        ).subscribe(object : BaseResponseObserver<EvaluateProductCenterNumData>() {
            override fun onSuccess(value: EvaluateProductCenterNumData) {
                evaluateProductCenterNumData.postValue(value)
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

    /**
     * The caller builds the query parameters; they are passed through unchanged. Only the newest
     * request's answer or failure is posted.
     */
    fun getEvaluateProductCenterList(
        body: HashMap<String, String>,
        lifecycleProvider: LifecycleProvider<*>
    ) {
        // Stored before the request starts, so a call made while an earlier one is in flight
        // replaces it. The checks below compare by reference, so callers must pass a new map each
        // time for older answers to be dropped.
        lastSearch = body
        BaseGetRequest.get(
            "/api/freemall/v1/assessCenter/searchAssess",
            body,
            EvaluateProductCenterListData::class.java,
            lifecycleProvider
        ).subscribe(object : BaseResponseObserver<EvaluateProductCenterListData>() {
            override fun onSuccess(value: EvaluateProductCenterListData) {
                if (body === lastSearch) evaluateProductCenterListData.postValue(value)
            }

            override fun onError(error: String) {
                super.onError(error)
                ToastUtil.showToast(App.appContext, error)
                if (body === lastSearch) errorMessage.postValue(error)
            }

            override fun onComplete() {
                // This also runs for stale requests; only the data and error posts are filtered.
                super.onComplete()
                isComplete().postValue(true)
            }
        })
    }

}
