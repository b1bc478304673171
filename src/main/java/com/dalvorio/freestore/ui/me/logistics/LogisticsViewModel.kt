/*
 * Fetches the logistics record for an order and publishes the outcome through LiveData for
 * LogisticsActivity to observe.
 */
package com.dalvorio.freestore.ui.me.logistics

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class LogisticsViewModel : BaseViewModel() {

    /**
     * Holds the latest successful response. postValue lets the network callback update it without
     * being on the main thread.
     */
    val logisticsData: MutableLiveData<LogisticsData> = MutableLiveData()

    fun getLogistics(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/order/getLogistics", body, LogisticsData::class.java, lifecycleProvider)
                .subscribe(object : BaseResponseObserver<LogisticsData>() {
                    override fun onSuccess(value: LogisticsData) {
                        logisticsData.postValue(value)
                    }

                    // After the base handler runs, the error text is shown as a toast, and
                    // logisticsData keeps its previous value.
                    override fun onError(error: String) {
                        super.onError(error)
                        ToastUtil.showToast(App.appContext, error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // Posting true is the signal LogisticsActivity uses to hide its loading
                        // indicator.
                        isComplete().postValue(true)
                    }
                })
    }
}
