/*
 * Loads a shop's payment info over GET and creates a payment order over POST, publishing each
 * parsed result to its own LiveData. Both calls handle responses through
 * PayShopInfoResponseObserver. Only status 0 reaches the LiveData, other statuses are shown as
 * toasts, and login failures show only the login toast. When either request completes, true is
 * posted to the inherited isComplete().
 */
package com.dalvorio.freestore.ui.main.pay

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.request.BaseGetRequest
import com.dalvorio.freestore.network.request.BasePostRequest
import com.dalvorio.freestore.ui.main.recharge.PayOrderData

class PayViewModel : BaseViewModel()
{
    val payShopInfoData = MutableLiveData<PayShopData>()
    /**
     * The property already compiles to a JVM getter named getPayShopInfoData, so this function
     * gets a different JVM name to avoid a clashing signature; both return the same LiveData.
     */
    @JvmName("getPayShopInfoDataKt") fun getPayShopInfoData() = payShopInfoData
    val payOrderData = MutableLiveData<PayOrderData>()
    @JvmName("getPayOrderDataKt") fun getPayOrderData() = payOrderData

    fun getPayShopInfo(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>)
    {
        BaseGetRequest.get("api/freemall/v1/business/getBusinessUserInfoExtend", body, PayShopData::class.java, lifecycleProvider)
            .subscribe(object : PayShopInfoResponseObserver<PayShopData>()
            {
                override fun onSuccess(value: PayShopData)
                {
                    payShopInfoData.postValue(value)
                }

                override fun onError(error: String)
                {
                    // The base onError is empty, so the toast below is the only visible effect of
                    // an error.
                    super.onError(error)
                    ToastUtil.showToast(App.appContext, error)
                }

                override fun onComplete()
                {
                    super.onComplete()
                    isComplete().postValue(true)
                }
            })
    }

    fun getPayOrderInfo(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>)
    {
        BasePostRequest.post("api/freemall/v1/alipay/payBusinessOrderInfo", body, PayOrderData::class.java, lifecycleProvider)
            .subscribe(object : PayShopInfoResponseObserver<PayOrderData>()
            {
                override fun onSuccess(value: PayOrderData)
                {
                    payOrderData.postValue(value)
                }

                override fun onError(error: String)
                {
                    super.onError(error)
                    ToastUtil.showToast(App.appContext, error)
                }

                override fun onComplete()
                {
                    super.onComplete()
                    isComplete().postValue(true)
                }
            })
    }
}
