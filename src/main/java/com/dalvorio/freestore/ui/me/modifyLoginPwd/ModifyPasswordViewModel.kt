/*
 * Sends a password change as a PUT request and reports the result through LiveData. On success it
 * posts true to isModifyPassword, and on error it shows the message as a toast. On completion it
 * posts true to isComplete, which comes from BaseViewModel.
 */
package com.dalvorio.freestore.ui.me.modifyLoginPwd

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BasePutRequest

class ModifyPasswordViewModel : BaseViewModel() {

    val isModifyPassword = MutableLiveData<Boolean>()

    fun modifyPassword(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        // The body map is sent as given, and lifecycleProvider goes to BasePutRequest.put together
        // with the endpoint path.
        val request = BasePutRequest.put("api/freemall/v1/user/modifyPassword", body, BaseResponse::class.java, lifecycleProvider)
        request.subscribe(object : BaseResponseObserver<BaseResponse>() {
            override fun onSuccess(value: BaseResponse) {
                // postValue can be called from any thread, and it delivers the value to observers
                // on the main thread.
                isModifyPassword.postValue(true)
            }

            override fun onError(error: String) {
                // The base class handling runs first, and only then is the error text shown to the
                // user.
                super.onError(error)
                ToastUtil.showToast(App.appContext, error)
            }

            override fun onComplete() {
                super.onComplete()
                isComplete.postValue(true)
            }
        })
    }
}
