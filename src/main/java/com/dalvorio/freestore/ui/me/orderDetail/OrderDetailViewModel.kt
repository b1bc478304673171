/*
 * Backs the order detail screen with three GET calls: load the order, confirm receipt, and cancel
 * it. Each call subscribes an anonymous BaseResponseObserver that publishes its result to a
 * LiveData the view observes. Errors are shown as a toast. Each onComplete posts true to the
 * inherited isComplete(), so that flag alone does not tell which request finished.
 */
package com.dalvorio.freestore.ui.me.orderDetail

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

import java.util.HashMap

class OrderDetailViewModel : BaseViewModel() {

    /**
     * Stays empty until getOrderDetail first succeeds; a failed call leaves the previous value in
     * place.
     */
    val orderDetailData = MutableLiveData<OrderDetailData>()
    /**
     * Only ever set to true, and nothing here resets it, so an observer that attaches later still
     * receives the stored true.
     */
    val isConfirmReceive = MutableLiveData<Boolean>()
    /**
     * Returns the same object as the property. The JvmName rename avoids a JVM clash with the
     * getter Kotlin already generates for this is-prefixed property, which is also named
     * isConfirmReceive().
     */
    @JvmName("isConfirmReceiveKt") fun isConfirmReceive() = isConfirmReceive
    val isCancelOrder = MutableLiveData<Boolean>()
    /**
     * Renamed for the same getter clash as isConfirmReceiveKt.
     */
    @JvmName("isCancelOrderKt") fun isCancelOrder() = isCancelOrder

    /**
     * The body map is passed as the request parameters, along with the class used to parse the
     * reply.
     */
    fun getOrderDetail(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/order/getDetails", body, OrderDetailData::class.java, lifecycleProvider)
                .subscribe(
                        object : BaseResponseObserver<OrderDetailData>() {
                            override fun onSuccess(value: OrderDetailData) {
                                // postValue hands the value to the main thread, so it works
                                // whichever thread the callback runs on.
                                orderDetailData.postValue(value)
                            }

                            override fun onError(error: String) {
                                super.onError(error)
                                ToastUtil.showToast(App.appContext, error)
                            }

                            override fun onComplete() {
                                super.onComplete()
                                isComplete().postValue(true)
                            }
                        }
                )
    }

    fun confirmReceive(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        // The reply's contents are not read; success alone sets the flag.
        BaseGetRequest.get("/api/freemall/v1/order/confirmReceipt", body, BaseResponse::class.java, lifecycleProvider)
                .subscribe(
                        object : BaseResponseObserver<BaseResponse>() {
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
                        }
                )
    }

    fun cancelOrder(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        // Same shape as confirmReceive, but it targets the cancel endpoint and publishes to
        // isCancelOrder.
        BaseGetRequest.get("/api/freemall/v1/order/cancelOrder", body, BaseResponse::class.java, lifecycleProvider)
                .subscribe(
                        object : BaseResponseObserver<BaseResponse>() {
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
                        }
                )
    }
}
