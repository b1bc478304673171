/*
 * Exposes the cart screen's four server calls (list, delete, settle and quantity update) as
 * LiveData. Each method subscribes to one request and, on success, posts either the parsed result
 * or a true flag. On completion every call posts the inherited isComplete flag, so a single
 * observer can end a loading state for any of them. Delete, settle and quantity update also show
 * their error text as a toast.
 */
package com.dalvorio.freestore.ui.shoppingCart.shoppingCart

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseDeleteRequest
import com.dalvorio.freestore.network.request.BaseGetRequest

class ShoppingCartViewModel : BaseViewModel() {
    /**
     * Each successful fetch replaces the whole value, and postValue hands it to the main thread
     * from the observer's thread.
     */
    val shoppingCartListData = MutableLiveData<ShoppingCartListData>()
    val cartSettleProductListData = MutableLiveData<CartSettleProductListData>()
    /**
     * Only ever posted true, so observers react to the emission itself rather than its value, and
     * nothing here resets it.
     */
    val isDelete = MutableLiveData<Boolean>()
    val isUpdateCartNum = MutableLiveData<Boolean>()


    /**
     * With no onError override, a failed list fetch keeps BaseResponseObserver's default handling
     * and shows no toast here.
     */
    fun getSHoppingCartList(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/cart/searchCart", body, ShoppingCartListData::class.java, lifecycleProvider)
            .subscribe(object : BaseResponseObserver<ShoppingCartListData>() {
                override fun onSuccess(value: ShoppingCartListData) {
                    shoppingCartListData.postValue(value)
                }

                override fun onComplete() {
                    super.onComplete()
                    // isComplete is shared by all four calls, so it cannot tell which request
                    // finished.
                    isComplete.postValue(true)
                }
            })

    }

    fun deleteShoppingCart(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseDeleteRequest.delete("/api/freemall/v1/cart/delCart", body, BaseResponse::class.java, lifecycleProvider)
            .subscribe(object : BaseResponseObserver<BaseResponse>() {
                override fun onSuccess(value: BaseResponse) {
                    // The response body is ignored; only the fact of success is signalled.
                    isDelete.postValue(true)
                }

                override fun onError(error: String) {
                    // super.onError runs before the toast, so the base observer's handling still
                    // takes place.
                    super.onError(error)
                    // Uses the application context because the ViewModel holds no Activity.
                    ToastUtil.showToast(App.appContext, error)
                }

                override fun onComplete() {
                    super.onComplete()
                    isComplete.postValue(true)
                }
            })
    }

    fun cartSettle(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/cart/cartSettle", body, CartSettleProductListData::class.java, lifecycleProvider)
            .subscribe(object : BaseResponseObserver<CartSettleProductListData>() {
                override fun onSuccess(value: CartSettleProductListData) {
                    // Kept in its own LiveData, so a settle result never overwrites the displayed
                    // cart list.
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

    fun updateCartNum(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/cart/updateCartNum", body, BaseResponse::class.java, lifecycleProvider)
            .subscribe(object : BaseResponseObserver<BaseResponse>() {
                override fun onSuccess(value: BaseResponse) {
                    // Only a flag is posted; the new quantity is not read back from the response.
                    isUpdateCartNum.postValue(true)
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
