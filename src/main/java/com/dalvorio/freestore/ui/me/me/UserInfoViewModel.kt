/*
 * Fetches the user's info with a GET request bound to the caller's lifecycle and publishes the
 * result through userData; errors become a toast and completion sets the base isComplete flag.
 */
package com.dalvorio.freestore.ui.me.me

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

class UserInfoViewModel : BaseViewModel() {
    val userData = MutableLiveData<UserInfoData>()
    /**
     * JvmName avoids a JVM signature clash with the generated userData getter.
     */
    @JvmName("getUserDataKt") fun getUserData() = userData

    fun getUserInfo(lifecycleProvider: LifecycleProvider<*>) {
        // No extra headers are supplied here.
        BaseGetRequest.get(url = "api/freemall/v1/user/getUserInfo", headerMap = HashMap<String, String>(), respCls = UserInfoData::class.java, lifecycleProvider = lifecycleProvider)
            .subscribe(object : BaseResponseObserver<UserInfoData>() {
                override fun onSuccess(value: UserInfoData) {
                    // postValue is usable from a background thread; observers receive it on the
                    // main thread.
                    userData.postValue(value)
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
