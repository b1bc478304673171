/*
 * Fetches product search results and publishes them through LiveData for the screen to observe.
 * getProductListData sends the query map as a GET request tied to the caller's lifecycle provider.
 * Success, error and completion are each posted to separate LiveData.
 */
package com.dalvorio.freestore.ui.store.productList

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

import java.util.HashMap

class ProductListViewModel : BaseViewModel() {

    val productListData = MutableLiveData<ProductListData>()
    /**
     * The JvmName keeps this accessor from clashing with the getter the property generates.
     */
    @JvmName("getProductListDataKt") fun getProductListData() = productListData

    fun getProductListData(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/goods/searchGoods", body, ProductListData::class.java, lifecycleProvider)
                .subscribe(object : BaseResponseObserver<ProductListData>() {
                    override fun onSuccess(value: ProductListData) {
                        // postValue is used because it can be called from any thread.
                        productListData.postValue(value)
                    }

                    // The error is shown as a toast and also posted to the inherited errorMessage
                    // for observers.
                    override fun onError(error: String) {
                        super.onError(error)
                        ToastUtil.showToast(App.appContext, error)
                        errorMessage.postValue(error)
                    }

                    // Marks the request finished so the screen can stop its loading state; after an
                    // error the base observer calls it too.
                    override fun onComplete() {
                        super.onComplete()
                        isComplete().postValue(true)
                    }
                })
    }

}
