/*
 * Runs the page's two network calls: a POST that asks for an SMS code and a PUT that sets the new
 * payment password. Each call is subscribed with a BaseResponseObserver tied to the caller's
 * lifecycle provider. On success it posts true to the matching LiveData; on error it shows the
 * error text as a toast. On completion it posts true to isComplete, which the activity uses to
 * hide its loading dialog.
 */
package com.dalvorio.freestore.ui.me.modifyPayPwd

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BasePostRequest
import com.dalvorio.freestore.network.request.BasePutRequest

/**
 * @Description:    重置支付密码页面
 */
class ModifyPayPwdViewModel : BaseViewModel() {
    /**
     * Only true is ever posted here, and only on success; the activity reacts to any emitted
     * value.
     */
    val isModifyPassword: MutableLiveData<Boolean> = MutableLiveData()
    val isSmsCodeSend: MutableLiveData<Boolean> = MutableLiveData()

    fun modifyPassword(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BasePutRequest.put("api/freemall/v1/user/SetPayPassword", body, BaseResponse::class.java, lifecycleProvider)
            .subscribe(
                object : BaseResponseObserver<BaseResponse>() {
                    override fun onSuccess(value: BaseResponse) {
                        // postValue hands the value to the main thread, where the activity's
                        // observer runs.
                        isModifyPassword.postValue(true)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        // No value is posted to isModifyPassword here, so the activity stays open
                        // after showing the message.
                        ToastUtil.showToast(App.appContext, error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // Both requests share this completion signal, so one observer in the
                        // activity covers both.
                        isComplete().postValue(true)
                    }
                }
            )
    }

    fun getSmsCode(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BasePostRequest.post("api/freemall/v1/user/getSMSCode", body, BaseResponse::class.java, lifecycleProvider)
            .subscribe(
                object : BaseResponseObserver<BaseResponse>() {
                    override fun onSuccess(value: BaseResponse) {
                        // This emission starts the activity's countdown, which blocks further
                        // sends until it finishes.
                        isSmsCodeSend.postValue(true)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        ToastUtil.showToast(App.appContext, error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        isComplete().postValue(true)
                    }
                }
            )
    }
}
