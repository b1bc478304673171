/*
 * Fetches three kinds of store page content (home navigation info, activity data and goods)
 * through GET requests tied to the caller's lifecycle provider, and publishes each parsed response
 * into its own LiveData for the screen to observe. All three methods share one pattern. Success
 * posts the value, an error shows its message as a toast after the base handling, and completion
 * posts true to isComplete() from the base class. A screen can therefore hide a loading indicator
 * from isComplete() while reading the content from the per-request LiveData.
 */
package com.dalvorio.freestore.ui.store.store

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class StoreViewModel : BaseViewModel() {

    /**
     * Holds the latest navigation response, written only by getNavigation's success callback.
     */
    val navigationData = MutableLiveData<StoreNavigationData>()
    fun getNavigation(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/mall/getHomeInfo",
            body, StoreNavigationData::class.java, lifecycleProvider)
            .subscribe(object : BaseResponseObserver<StoreNavigationData>() {
                override fun onSuccess(value: StoreNavigationData) {
                    // postValue can be called from any thread and delivers on the main thread; if
                    // several values are posted before delivery, observers see only the last one.
                    navigationData.postValue(value)
                }

                override fun onError(error: String) {
                    // The base handling runs first, then the message reaches the user as a toast
                    // using the application context, so no activity reference is held.
                    super.onError(error)
                    ToastUtil.showToast(App.appContext, error)
                }

                override fun onComplete() {
                    super.onComplete()
                    // Completion is reported separately from the data, so an observer of
                    // isComplete() gets a signal that does not depend on whether the success
                    // callback ran.
                    isComplete().postValue(true)
                }
            })
    }

    /**
     * Same flow as getNavigation, but for the getActivity endpoint and its own LiveData.
     */
    val specialData = MutableLiveData<StoreSpecialData>()
    fun getSpecail(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/mall/getActivity",
            body, StoreSpecialData::class.java,lifecycleProvider)
            .subscribe(object : BaseResponseObserver<StoreSpecialData>() {
                override fun onSuccess(value: StoreSpecialData) {
                    specialData.postValue(value)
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
     * Same flow again for the getGoods endpoint; the body map is sent unchanged.
     */
    val recommendData = MutableLiveData<StoreRecommendData>()
    fun getRecommend(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/mall/getGoods",
            body, StoreRecommendData::class.java,lifecycleProvider)
            .subscribe(object : BaseResponseObserver<StoreRecommendData>() {
                override fun onSuccess(value: StoreRecommendData) {
                    recommendData.postValue(value)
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
