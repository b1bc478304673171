/*
 * Loads the review list and the review counts through two GET requests and exposes each result as
 * LiveData for observers. Each request subscribes with the caller's lifecycle provider and posts
 * the parsed response on success. On failure it shows the error text as a toast, and when the
 * stream completes it posts true to isComplete() from BaseViewModel.
 */
package com.dalvorio.freestore.ui.main.evaluate

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class EvaluateListViewModel : BaseViewModel() {

    val evaluateListData = MutableLiveData<EvaluateListData>()

    val evaluateNumData = MutableLiveData<EvaluateNumData>()

    /**
     * The path and the body map go to BaseGetRequest.get, which parses the reply into
     * EvaluateListData.
     */
    fun getEvaluateList(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get(
            "api/freemall/v1/business/assess",
            body,
            EvaluateListData::class.java,
            lifecycleProvider
        ).subscribe(object : BaseResponseObserver<EvaluateListData>() {
            override fun onSuccess(value: EvaluateListData) {
                // postValue can be called off the main thread and delivers the value on it later.
                evaluateListData.postValue(value)
            }

            override fun onError(error: String) {
                super.onError(error)
                ToastUtil.showToast(App.appContext, error)
            }

            override fun onComplete() {
                super.onComplete()
                // Both requests share this completion flag, so an observer cannot tell which one
                // finished.
                isComplete().postValue(true)
            }
        })
    }

    fun getEvaluateNum(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get(
            "api/freemall/v1/business/getAssessNum",
            body,
            EvaluateNumData::class.java,
            lifecycleProvider
        ).subscribe(object : BaseResponseObserver<EvaluateNumData>() {
            override fun onSuccess(value: EvaluateNumData) {
                evaluateNumData.postValue(value)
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
