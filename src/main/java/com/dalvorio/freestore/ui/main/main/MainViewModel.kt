/*
 * Fetches the home page data and the newest app version through GET requests bound to a caller's
 * lifecycle provider, and publishes each parsed response into its own LiveData. Both requests post
 * true to the inherited isComplete() flag when they complete.
 */
package com.dalvorio.freestore.ui.main.main

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

import java.util.HashMap

class MainViewModel : BaseViewModel() {
    val mainInfoData = MutableLiveData<MainInfoData>()
    val updateAppData = MutableLiveData<UpdateAppData>()

    fun getMainInfo(lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get(
            "api/freemall/v1/businessTopCategory/getHomePageInfo",
            HashMap<String, String>(),
            MainInfoData::class.java,
            lifecycleProvider
        )
            .subscribe(object : BaseResponseObserver<MainInfoData>() {
                override fun onSuccess(value: MainInfoData) {
                    // postValue lets this callback run on any thread, and observers still receive
                    // the value on the main thread.
                    mainInfoData.postValue(value)
                }

                override fun onError(error: String) {
                    // The base handling runs first, then the message is shown as a toast;
                    // mainInfoData keeps its old value.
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
     * Errors get no toast here, only the base observer's handling.
     */
    fun updateApp(lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get(
            "api/freemall/v1/user/getNewFreemallVersion",
            HashMap<String, String>(),
            UpdateAppData::class.java,
            lifecycleProvider
        ).subscribe(object : BaseResponseObserver<UpdateAppData>() {
            override fun onSuccess(value: UpdateAppData) {
                updateAppData.postValue(value)
            }

            override fun onComplete() {
                super.onComplete()
                isComplete().postValue(true)
            }
        })
    }
}
