/*
 * Sends order requests through BaseGetRequest.get, each bound to the caller's LifecycleProvider,
 * and hands the results to observers through LiveData fields. getMeOrder, confirmReceive and
 * cancelOrder follow one pattern: an anonymous BaseResponseObserver posts to that request's own
 * LiveData on success and shows the error as a toast on failure. Only getMeOrder tracks which call
 * is newest, through lastSearch, which the call and its callbacks share.
 */
package com.dalvorio.freestore.ui.me.meOrder

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

/**
 * Each request writes to its own LiveData only on success; errors are shown as a toast, and a
 * failed order search is also posted to errorMessage.
 */
class MeOrderViewModel : BaseViewModel() {

    val meOrderData = MutableLiveData<MeOrderData>()
    // The parameters of the newest order search; the answer to an older one is dropped.
    private var lastSearch: HashMap<String, String>? = null

    /**
     * 查询订单
     */
    fun getMeOrder(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        // Saved before the request so the callbacks can compare by reference: two calls with equal
        // but separate maps still count as different searches.
        lastSearch = body
        BaseGetRequest.get(
            "/api/freemall/v1/order/searchOrder", body, MeOrderData::class.java, lifecycleProvider
        ).subscribe(object : BaseResponseObserver<MeOrderData>() {
            override fun onSuccess(value: MeOrderData) {
                // Example: search A starts, then search B; if A answers last, A !== lastSearch
                // (which is B), so A's data is dropped.
                if (body === lastSearch) meOrderData.postValue(value)
            }

            override fun onError(error: String) {
                super.onError(error)
                ToastUtil.showToast(App.appContext, error)
                // The toast still shows for a stale failure; only errorMessage is limited to the
                // newest search.
                if (body === lastSearch) errorMessage.postValue(error)
            }

            override fun onComplete() {
                super.onComplete()
                // isComplete() is one LiveData shared by all three requests, so an observer cannot
                // tell which request finished.
                isComplete().postValue(true)
            }
        })
    }

    /**
     * Only ever receives true; LiveData does not skip equal values, so each successful
     * confirmation notifies observers again.
     */
    val isConfirmReceive = MutableLiveData<Boolean>()

    /**
     * 确认收货
     */
    fun confirmReceive(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get(
            "/api/freemall/v1/order/confirmReceipt", body, BaseResponse::class.java, lifecycleProvider
        ).subscribe(object : BaseResponseObserver<BaseResponse>() {
            override fun onSuccess(value: BaseResponse) {
                isConfirmReceive.postValue(true)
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

    val isCancelOrder = MutableLiveData<Boolean>()

    /**
     * 取消订单
     */
    fun cancelOrder(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get(
            "/api/freemall/v1/order/cancelOrder", body, BaseResponse::class.java, lifecycleProvider
        )
            .subscribe(object : BaseResponseObserver<BaseResponse>() {
                override fun onSuccess(value: BaseResponse) {
                    isCancelOrder.postValue(true)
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
