/*
 * Fetches the second-category detail for the main screen with a GET request bound to the caller's
 * LifecycleProvider, and exposes the parsed MainInfoData through LiveData. On success the data is
 * posted, on error the message is shown as a toast, and on completion true is posted to the
 * inherited isComplete() LiveData.
 */
package com.dalvorio.freestore.ui.main.mainTwo

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest
import com.dalvorio.freestore.ui.main.main.MainInfoData

class MainTwoViewModel : BaseViewModel()
{
    val mainInfoData = MutableLiveData<MainInfoData>()

    fun getMainTwoInfo(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>)
    {
        BaseGetRequest.get("api/freemall/v1/businessSecCategory/getBusinessSecCategoryDetail", body, MainInfoData::class.java, lifecycleProvider)
            .subscribe(object : BaseResponseObserver<MainInfoData>()
            {
                override fun onSuccess(value: MainInfoData)
                {
                    // postValue can be called from any thread and delivers on the main thread; if
                    // several values arrive before dispatch, observers see only the latest.
                    mainInfoData.postValue(value)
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
