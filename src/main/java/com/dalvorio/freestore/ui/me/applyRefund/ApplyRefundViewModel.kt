/*
 * Drives the refund request screen with three network calls, each posting its result to its own
 * LiveData and toasting any error message. getOrderDetail loads the order details,
 * upLoadMultiImage sends multipart file parts and returns the upload result, and applyRefund
 * submits the request. Every call posts true to the same completion flag, so that flag alone does
 * not show which call finished.
 */
package com.dalvorio.freestore.ui.me.applyRefund

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest
import com.dalvorio.freestore.network.request.BaseUploadMultiRequest
import com.dalvorio.freestore.ui.main.editEvaluate.PhotosData
import com.dalvorio.freestore.ui.me.orderDetail.OrderDetailData
import okhttp3.MultipartBody

class ApplyRefundViewModel:BaseViewModel(){
    /**
     * These fields hold the last value posted, and postValue lets the callbacks run off the main
     * thread while delivering the value on it.
     */
    val orderDetailData = MutableLiveData<OrderDetailData>()
    val applyRefundData = MutableLiveData<Boolean>()
    val photosData = MutableLiveData<PhotosData>()
    //获取订单详情
    fun getOrderDetail(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>){
        BaseGetRequest.get("/api/freemall/v1/order/getDetails",body, OrderDetailData::class.java,lifecycleProvider)
                .subscribe(object : BaseResponseObserver<OrderDetailData>(){
                    override fun onSuccess(value: OrderDetailData) {
                        orderDetailData.postValue(value)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        ToastUtil.showToast(App.appContext,error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        isComplete().postValue(true)
                    }
                })
    }

    /**
     * The token is sent as a cookie header alongside the parts, and Constant.appToken is read at
     * call time, so it must be set before the upload starts.
     */
    fun upLoadMultiImage(files: List<MultipartBody.Part>,lifecycleProvider: LifecycleProvider<*>) {
        BaseUploadMultiRequest.uploadFiles("api/freemall/v1/user/uploadIdentity",files, mapOf("cookie" to "v_zwsk=${Constant.appToken}"),PhotosData::class.java,lifecycleProvider)
                .subscribe(object : BaseResponseObserver<PhotosData>() {
                    override fun onSuccess(value: PhotosData) {
                        photosData.postValue(value)
                    }

                    // The base observer handles the error first, then the toast uses the app
                    // context because the ViewModel holds no activity.
                    override fun onError(error: String) {
                        super.onError(error)
                        ToastUtil.showToast(App.appContext,error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        isComplete().postValue(true)
                    }
                })
    }

    //提交售后请求
    fun applyRefund(body:HashMap<String,String>,lifecycleProvider: LifecycleProvider<*>){
        BaseGetRequest.get("/api/freemall/v1/order/drawBack",body, BaseResponse::class.java, lifecycleProvider)
                .subscribe(object : BaseResponseObserver<BaseResponse>() {
                    // The response is ignored on success, so observers of applyRefundData only
                    // ever receive true.
                    override fun onSuccess(value: BaseResponse) {
                        applyRefundData.postValue(true)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        ToastUtil.showToast(App.appContext,error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        isComplete().postValue(true)
                    }
                })
    }
}
