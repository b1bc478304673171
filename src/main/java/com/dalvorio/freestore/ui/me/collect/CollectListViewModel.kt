/*
 * Fetches one page of collected goods and reports the outcome through LiveData for the activity to
 * observe. Each call sends a GET with the caller's query map, bound to the given lifecycle
 * provider. Success posts to productListData, an error shows a toast and posts to errorMessage,
 * and completion posts true to isComplete(). postValue is used, so observers receive each result
 * on the main thread whichever thread the callback runs on.
 */
package com.dalvorio.freestore.ui.me.collect

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest
import com.dalvorio.freestore.ui.store.productList.ProductListData
import java.util.HashMap

class CollectListViewModel : BaseViewModel() {

    //商品列表数据
    val productListData = MutableLiveData<ProductListData>()

    /**
     * Each call starts a new request, and there is no check for one already running.
     */
    fun getCollectListData(body: HashMap<String, String>,lifecycleProvider:LifecycleProvider<*>) {
        BaseGetRequest.get(
            "/api/freemall/v1/goods/collection/list",
            body,
            ProductListData::class.java,
            lifecycleProvider
        )
            .subscribe(object : BaseResponseObserver<ProductListData>() {
                override fun onSuccess(value: ProductListData) {
                    productListData.postValue(value)
                }

                override fun onError(error: String) {
                    super.onError(error)
                    // Errors toast and go to errorMessage; productListData is not updated, so the
                    // list keeps its previous rows.
                    ToastUtil.showToast(App.appContext,error)
                    errorMessage.postValue(error)
                }

                override fun onComplete() {
                    super.onComplete()
                    // It posts true on every completion; LiveData notifies observers again even
                    // when the value is unchanged, so the activity reacts to each request.
                    isComplete().postValue(true)
                }
            })
    }

}
