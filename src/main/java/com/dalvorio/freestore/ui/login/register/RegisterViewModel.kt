/*
 * Drives a registration screen through three network calls: fetching an image verification code,
 * requesting an SMS code, and submitting the registration. Each call subscribes a
 * BaseResponseObserver tied to the caller's lifecycle provider. Successes post to their own
 * LiveData. Every completion posts true to the inherited isComplete. An image-code failure posts a
 * sentinel value, while SMS and register failures show the error as a toast.
 */
package com.dalvorio.freestore.ui.login.register

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest
import com.dalvorio.freestore.network.request.BasePostRequest
import java.util.HashMap

class RegisterViewModel : BaseViewModel() {
    val imageCodeData = MutableLiveData<ImageCodeData>()
    /**
     * The property already produces a JVM getter named getImageCodeData, so this function needs a
     * different JVM name to avoid a signature clash; the two accessors below are renamed for the
     * same reason.
     */
    @JvmName("getImageCodeDataKt") fun getImageCodeData() = imageCodeData
    val isSmsCodeSend = MutableLiveData<Boolean>()
    @JvmName("isSmsCodeSendKt") fun isSmsCodeSend() = isSmsCodeSend
    val isRegister = MutableLiveData<Boolean>()
    @JvmName("isRegisterKt") fun isRegister() = isRegister

    fun getImageCode(lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get(
            "verifyCode/base64", ImageCodeData::class.java, lifecycleProvider
        )
            .subscribe(object : BaseResponseObserver<ImageCodeData>() {
                // Validates the payload before it reaches onSuccess, so a response that lacks
                // either imgCode or key is treated as a failure.
                override fun onNext(value: ImageCodeData?) {
                    // Both fields must be non-null; a null value or a missing field sends the
                    // localized load-failure message to onError instead.
                    if (value?.imgCode == null || value.key == null) {
                        onError(App.appContext.getString(R.string.load_image_code_fail))
                    } else {
                        onSuccess(value)
                    }
                }

                override fun onSuccess(t: ImageCodeData) {
                    imageCodeData.postValue(t)
                }

                override fun onError(error: String) {
                    super.onError(error)
                    // Posts an object whose fields both hold ERROR_IMAGE_CODE, so observers still
                    // get a value and can detect the failure by comparing against the constant.
                    imageCodeData.postValue(ImageCodeData(ERROR_IMAGE_CODE, ERROR_IMAGE_CODE))
                }

                override fun onComplete() {
                    super.onComplete()
                    isComplete.postValue(true)
                }
            })
    }

    /**
     * The body map is sent as-is; on success only true is posted, and the response content is not
     * read.
     */
    fun getSmsCode(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BasePostRequest.post(
            "api/freemall/v1/user/getSMSCode",
            body, BaseResponse::class.java, lifecycleProvider
        ).subscribe(object : BaseResponseObserver<BaseResponse>() {
            override fun onSuccess(t: BaseResponse) {
                isSmsCodeSend.postValue(true)
            }

            override fun onError(error: String) {
                super.onError(error)
                ToastUtil.showToast(App.appContext, error)
            }

            override fun onComplete() {
                super.onComplete()
                isComplete.postValue(true)
            }
        })
    }

    /**
     * Like getSmsCode, but a success sets isRegister.
     */
    fun register(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BasePostRequest.post(
            "api/freemall/v1/user/register", body, BaseResponse::class.java, lifecycleProvider
        )
            .subscribe(object : BaseResponseObserver<BaseResponse>() {
                override fun onSuccess(t: BaseResponse) {
                    isRegister.postValue(true)
                }

                override fun onError(error: String) {
                    super.onError(error)
                    ToastUtil.showToast(App.appContext, error)
                }

                override fun onComplete() {
                    super.onComplete()
                    isComplete.postValue(true)
                }
            })
    }

    companion object {
        /**
         * Sentinel placed in both fields of ImageCodeData when the image code cannot be loaded.
         */
        const val ERROR_IMAGE_CODE = "errorImageCode"
    }


}
