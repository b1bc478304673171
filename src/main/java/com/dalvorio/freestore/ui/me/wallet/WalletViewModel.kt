/*
 * Loads the user's wallet figures with a GET request and exposes them as LiveData. getWalletInfo
 * ties the request to the given lifecycle provider, posts a successful WalletData into walletData,
 * toasts any error message, and signals the end through isComplete.
 */
package com.dalvorio.freestore.ui.me.wallet

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

import java.util.HashMap

class WalletViewModel : BaseViewModel() {

    val walletData = MutableLiveData<WalletData>()
    @JvmName("getWalletDataKt") fun getWalletData() = walletData

    fun getWalletInfo(lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get(
                "api/freemall/v1/userAssetsMoney/getUserAssetsMoneyInfo",
                HashMap<String, String>(),
                WalletData::class.java,
                lifecycleProvider
        ).subscribe(object : BaseResponseObserver<WalletData>() {
            override fun onSuccess(value: WalletData) {
                // postValue lets the callback deliver from any thread; observers receive the value
                // on the main thread.
                walletData.postValue(value)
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
