/*
 * Fetches one page of bounty entries and reports the outcome through LiveData that the activity
 * observes. Success posts the parsed response to bountyData. An error shows a toast and posts the
 * message to errorMessage. Completion posts true to isComplete().
 */
package com.dalvorio.freestore.ui.me.bounty

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class BountyViewModel : BaseViewModel() {
    val bountyData: MutableLiveData<BountyData> = MutableLiveData()
    /**
     * The bountyData property already generates a JVM getter named getBountyData, so this function
     * needs a different JVM name to avoid a signature clash.
     */
    @JvmName("getBountyDataKt") fun getBountyData() = bountyData


    fun getBountyListInfo(bodyData: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("api/freemall/v1/userAssetsDetail/getUserAssetsList", bodyData, BountyData::class.java, lifecycleProvider)
            .subscribe(object : BaseResponseObserver<BountyData>() {
                override fun onSuccess(value: BountyData) {
                    // postValue lets these callbacks deliver from any thread, and observers
                    // receive the value on the main thread.
                    bountyData.postValue(value)
                }

                override fun onError(error: String) {
                    super.onError(error)
                    ToastUtil.showToast(App.appContext, error)
                    errorMessage.postValue(error)
                }

                override fun onComplete() {
                    super.onComplete()
                    isComplete().postValue(true)
                }
            })
    }

}
