/*
 * Fetches wallet detail from the server and exposes it through LiveData for the UI to observe.
 * getWalletDetailInfo sends a GET with the caller's query map, tied to the caller's lifecycle. On
 * success it posts the response to walletDetailData; on failure it shows a toast and posts the
 * message to errorMessage. On completion it posts true to isComplete().
 */
package com.dalvorio.freestore.ui.me.walletDetail

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest
import java.util.HashMap

class WalletDetailViewModel : BaseViewModel() {
    val walletDetailData = MutableLiveData<WalletDetailData>()
    /**
     * The property already generates a JVM getter named getWalletDetailData, so this function
     * needs another JVM name to avoid a signature clash.
     */
    @JvmName("getWalletDetailDataKt") fun getWalletDetailData() = walletDetailData

    fun getWalletDetailInfo(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("api/freemall/v1/userAssetsDetail/getUserAssetsDetailExtend", body,WalletDetailData::class.java,lifecycleProvider)
            .subscribe(object : BaseResponseObserver<WalletDetailData>(){
                override fun onSuccess(value: WalletDetailData) {
                    // postValue hands the value to the main thread, so this callback may run on
                    // any thread.
                    walletDetailData.postValue(value)
                }

                override fun onError(error: String) {
                    super.onError(error)
                    ToastUtil.showToast(App.appContext,error)
                    errorMessage.postValue(error)
                }

                override fun onComplete() {
                    super.onComplete()
                    isComplete().postValue(true)
                }

            })
    }
}
