/*
 * Fetches two GET endpoints for a goods assessment list and publishes each parsed reply through
 * its own LiveData. Each method passes the caller-built query map and a LifecycleProvider to
 * BaseGetRequest.get and then subscribes a BaseResponseObserver. On success that observer posts
 * the value. On error it runs the base handling and then shows the message as a toast. On
 * completion it posts true to the isComplete LiveData inherited from BaseViewModel. Both requests
 * signal the same isComplete, so an observer of it cannot tell which request finished.
 */
package com.dalvorio.freestore.ui.store.evaluateProductListActivity

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class EvaluateProductListViewModel : BaseViewModel() {
    /**
     * Receives the list reply from getEvaluateProductListData; the count reply goes to the
     * separate field below.
     */
    val evaluateProductListData = MutableLiveData<EvaluateProductListData>()
    val evaluateProductListNumData = MutableLiveData<EvaluateProductListNumData>()

    fun getEvaluateProductListData(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/goods/searchAssess", body, EvaluateProductListData::class.java, lifecycleProvider)
            .subscribe(object : BaseResponseObserver<EvaluateProductListData>() {
                override fun onSuccess(value: EvaluateProductListData) {
                    // postValue may be called from any thread; if several values are posted before
                    // the main thread delivers them, observers receive only the last one.
                    evaluateProductListData.postValue(value)
                }

                override fun onError(error: String) {
                    super.onError(error)
                    ToastUtil.showToast(App.appContext, error)
                }

                override fun onComplete() {
                    super.onComplete()
                    this@EvaluateProductListViewModel.isComplete.postValue(true)
                }
            })
    }

    fun getEvaluateProductListNumData(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/goods/getAssessNum", body, EvaluateProductListNumData::class.java, lifecycleProvider)
            .subscribe(object : BaseResponseObserver<EvaluateProductListNumData>() {
                override fun onSuccess(value: EvaluateProductListNumData) {
                    evaluateProductListNumData.postValue(value)
                }

                override fun onError(error: String) {
                    super.onError(error)
                    ToastUtil.showToast(App.appContext, error)
                }

                override fun onComplete() {
                    super.onComplete()
                    this@EvaluateProductListViewModel.isComplete.postValue(true)
                }
            })
    }
}
