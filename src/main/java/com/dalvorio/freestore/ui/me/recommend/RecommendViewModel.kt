/*
 * Fetches the recommendation list with a GET request tied to the caller's lifecycle and publishes
 * the results through LiveData. A success posts the response to recommendData, an error shows a
 * toast, and completion posts true to the inherited isComplete.
 */
package com.dalvorio.freestore.ui.me.recommend

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

import java.util.HashMap

class RecommendViewModel : BaseViewModel() {

    val recommendData = MutableLiveData<RecommendData>()

    //获取我的推荐列表数据
    fun getRecommendListInfo(lifecycleProvider: LifecycleProvider<*>) {
        // No query parameters are sent, so the map stays empty.
        val map: MutableMap<String, String> = HashMap()
        BaseGetRequest.get(
            "api/freemall/v1/myRecommendation/getMyRecommendationList",
            map,
            RecommendData::class.java,
            lifecycleProvider
        ).subscribe(object : BaseResponseObserver<RecommendData>() {
            override fun onSuccess(value: RecommendData) {
                // postValue lets the result be delivered from any thread, and observers receive it
                // on the main thread.
                recommendData.postValue(value)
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
