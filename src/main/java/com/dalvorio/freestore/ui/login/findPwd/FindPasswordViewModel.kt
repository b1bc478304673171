/*
 * Backs the forgotten-password screen with three network calls: a base64 image captcha fetched by
 * GET, an SMS code requested by POST, and the password reset sent by PUT. Each call subscribes
 * with an observer bound to the caller's LifecycleProvider and reports its outcome by posting to
 * one of the LiveData fields. Each observer also posts true to the shared isComplete() signal when
 * its stream completes, which a screen can use to drop a loading indicator. The caller builds the
 * request bodies and they are passed on unchanged.
 */
package com.dalvorio.freestore.ui.login.findPwd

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
import com.dalvorio.freestore.network.request.BasePutRequest
import com.dalvorio.freestore.ui.login.register.ImageCodeData

class FindPasswordViewModel:BaseViewModel() {

    companion object {
        /**
         * Written into both fields of the ImageCodeData posted on failure, so an observer can tell
         * a failed load from a real image by comparing imgCode with this value.
         */
        const val ERROR_IMAGE_CODE = "errorImageCode"
    }

    /**
     * Receives either a captcha whose imgCode and key were both checked as non-null in onNext, or
     * the error marker object.
     */
    val imageCodeData = MutableLiveData<ImageCodeData>()
    /**
     * This field and isFindPassword are only ever posted true here; a failure shows a toast
     * instead of posting false.
     */
    val isSmsCodeSend = MutableLiveData<Boolean>()
    val isFindPassword = MutableLiveData<Boolean>()

    fun getImageCode(lifecycleProvider:LifecycleProvider<*>): Unit {
        BaseGetRequest.get("verifyCode/base64", ImageCodeData::class.java, lifecycleProvider)
                .subscribe(object :BaseResponseObserver<ImageCodeData>(){
                    override fun onNext(response: ImageCodeData?) {
                        // A response missing either the image or the key it must be sent back with
                        // counts as a failure, e.g. imgCode present but key null goes to onError.
                        if (response?.imgCode != null && response.key != null) {
                            onSuccess(response)
                        } else {
                            onError(App.appContext.getString(R.string.load_image_code_fail))
                        }
                    }

                    override fun onSuccess(response: ImageCodeData) {
                        imageCodeData.postValue(response)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        // Posting the marker lets observers learn of the failure through the same
                        // LiveData they already watch for images.
                        imageCodeData.postValue(ImageCodeData(ERROR_IMAGE_CODE, ERROR_IMAGE_CODE))
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // postValue hands the value to the main thread, so it may be called from
                        // whatever thread the response arrives on; the value means only that the
                        // request finished.
                        isComplete().postValue(true)
                    }
                })
    }

    fun getSmsCode(body:HashMap<String,String>,lifecycleProvider:LifecycleProvider<*>): Unit {
        BasePostRequest.post("api/freemall/v1/user/getSMSCode", body, BaseResponse::class.java,
                lifecycleProvider)
                .subscribe(object :BaseResponseObserver<BaseResponse>() {
                    override fun onSuccess(response: BaseResponse) {
                        isSmsCodeSend.postValue(true)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        // The error text is shown as it is, and isSmsCodeSend is left unchanged.
                        ToastUtil.showToast(App.appContext, error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        isComplete().postValue(true)
                    }
                })
    }

    //忘记密码
    fun findPassword(body:HashMap<String,String>,lifecycleProvider:LifecycleProvider<*>): Unit {
        // A PUT to the reset endpoint; which fields the body carries is up to the screen that
        // builds it.
        BasePutRequest.put("api/freemall/v1/user/forgetPassword", body, BaseResponse::class.java,
                lifecycleProvider)
                .subscribe(object :BaseResponseObserver<BaseResponse>() {
                    override fun onSuccess(response: BaseResponse) {
                        isFindPassword.postValue(true)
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
