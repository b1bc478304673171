/*
 * Fetches the store list over GET and hands it to the UI through LiveData. getShopList subscribes
 * under the given lifecycle provider: a successful response posts the parsed ShopListData, an
 * error message is toasted, and completion posts true to the completion flag from BaseViewModel.
 */
package com.dalvorio.freestore.ui.main.shopList

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class ShopListViewModel:BaseViewModel(){
    val shopListData = MutableLiveData<ShopListData>()
    /**
     * This needs its own JVM name because the property already generates a getShopListData()
     * method, and the two signatures would clash without the rename.
     */
    @JvmName("getShopListDataKt") fun getShopListData() = shopListData

    fun  getShopList(body: HashMap<String,String>,lifecycleProvider: LifecycleProvider<*>){
        BaseGetRequest.get("api/freemall/v1/business/list",body,ShopListData::class.java,lifecycleProvider)
                .subscribe(object :BaseResponseObserver<ShopListData>(){
                    override fun onSuccess(value: ShopListData) {
                        shopListData.postValue(value)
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
