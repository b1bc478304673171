/*
 * Fetches and changes the state of a product page over the network, publishing each result through
 * LiveData fields that the screen observes. Each public method sends one request to a fixed API
 * path, with the caller's map as parameters and the caller's LifecycleProvider bound to the
 * stream, then subscribes a BaseResponseObserver. On success it posts the parsed body, or true for
 * the calls typed as bare BaseResponse, to that method's own LiveData field. Most methods toast
 * error messages, and each onComplete posts true to the inherited isComplete, which all requests
 * share. Because postValue is used, results can come from a background thread, and observers only
 * receive the latest value still waiting for each field.
 */
package com.dalvorio.freestore.ui.store.productDetail

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest
import com.dalvorio.freestore.network.request.BasePostRequest
import com.dalvorio.freestore.ui.shoppingCart.shoppingCart.CartSettleProductListData

class ProductDetailViewModel : BaseViewModel() {

    /**
     * Stays null until getProductDetail first succeeds, since MutableLiveData() starts with no
     * value.
     */
    val productDetail: MutableLiveData<ProductDetailData> = MutableLiveData()
    /**
     * Set to true by addCart on success and never reset here, so each later success notifies
     * observers with true again.
     */
    val isAdd: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * A Kotlin property named isAdd already compiles to a JVM getter called isAdd(), so this
     * function is renamed isAddKt on the JVM to avoid clashing signatures; from Kotlin it returns
     * the same LiveData as the property.
     */
    @JvmName("isAddKt") fun isAdd() = isAdd
    val buyNowData: MutableLiveData<BuyNowData> = MutableLiveData()
    val cartSettleProductListData: MutableLiveData<CartSettleProductListData> = MutableLiveData()
    /**
     * Like isAdd, this flag and isDeleteCollect are only ever posted true, on a successful add or
     * delete.
     */
    val isAddCollect: MutableLiveData<Boolean> = MutableLiveData()
    val isDeleteCollect: MutableLiveData<Boolean> = MutableLiveData()
    val serviceNumData: MutableLiveData<ServiceNumberData> = MutableLiveData()


    fun getProductDetail(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/goods/getDetails", body, ProductDetailData::class.java, lifecycleProvider).subscribe(object : BaseResponseObserver<ProductDetailData>() {
            override fun onSuccess(value: ProductDetailData) {
                productDetail.postValue(value)
            }

            override fun onError(error: String) {
                // The base observer's onError runs before the toast, so its own handling is kept.
                super.onError(error)
                ToastUtil.showToast(App.appContext, error)
            }

            override fun onComplete() {
                super.onComplete()
                // Every request here posts to the same isComplete, so an observer cannot tell from
                // it which call finished.
                isComplete.postValue(true)
            }
        })
    }

    fun addCart(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BasePostRequest.post("/api/freemall/v1/cart/addCart", body, BaseResponse::class.java, lifecycleProvider).subscribe(object : BaseResponseObserver<BaseResponse>() {
            override fun onSuccess(value: BaseResponse) {
                // The response body is never read; reaching onSuccess is itself the result.
                isAdd.postValue(true)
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

    fun buyNow(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BasePostRequest.post("/api/freemall/v1/cart/buyNow", body, BuyNowData::class.java, lifecycleProvider).subscribe(object : BaseResponseObserver<BuyNowData>() {
            override fun onSuccess(value: BuyNowData) {
                buyNowData.postValue(value)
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

    fun cartSettle(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/cart/cartSettle", body, CartSettleProductListData::class.java, lifecycleProvider).subscribe(object : BaseResponseObserver<CartSettleProductListData>() {
            override fun onSuccess(value: CartSettleProductListData) {
                cartSettleProductListData.postValue(value)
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

    fun addCollect(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BasePostRequest.post("/api/freemall/v1/goods/collection/add", body, BaseResponse::class.java, lifecycleProvider).subscribe(object : BaseResponseObserver<BaseResponse>() {
            override fun onSuccess(value: BaseResponse) {
                isAddCollect.postValue(true)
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

    fun delectCollect(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        // Unlike addCollect, this removal goes through BaseGetRequest; success posts true to
        // isDeleteCollect.
        BaseGetRequest.get("/api/freemall/v1/goods/collection/delete", body, BaseResponse::class.java, lifecycleProvider).subscribe(object : BaseResponseObserver<BaseResponse>() {
            override fun onSuccess(value: BaseResponse) {
                isDeleteCollect.postValue(true)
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

    fun getServiceNumber(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        // There is no onError override here, so a failed settings lookup gets only
        // BaseResponseObserver's default handling and no toast from this class.
        BaseGetRequest.get("/api/freemall/v1/mall/getSettings", body, ServiceNumberData::class.java, lifecycleProvider).subscribe(object : BaseResponseObserver<ServiceNumberData>() {
            override fun onSuccess(value: ServiceNumberData) {
                // ServiceNumberData.data may be null, so observers must handle a missing value.
                serviceNumData.postValue(value)
            }

            override fun onComplete() {
                super.onComplete()
                isComplete.postValue(true)
            }
        })
    }
}
