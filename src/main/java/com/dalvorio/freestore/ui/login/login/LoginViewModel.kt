/*
 * Fetches the login captcha and posts the login form, exposing the results to the login screen
 * through LiveData. Each request subscribes a BaseResponseObserver. Its onSuccess posts to
 * imageCodeData or loginData, and its onComplete posts true to isComplete, which the screen uses
 * to hide loading. postValue lets these values be set from any thread; observers receive them on
 * the main thread.
 */
package com.dalvorio.freestore.ui.login.login

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest
import com.dalvorio.freestore.network.request.BasePostRequest
import com.dalvorio.freestore.ui.login.register.ImageCodeData

class LoginViewModel : BaseViewModel() {

    companion object {
        /**
         * Marker posted as both imgCode and key when no captcha could be loaded, so observers can
         * tell a failure apart from a real image.
         */
        const val ERROR_IMAGE_CODE = "errorImageCode"
    }

    val imageCodeData = MutableLiveData<ImageCodeData>()
    val loginData = MutableLiveData<LoginData>()

    fun getImageCode(lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("verifyCode/base64", ImageCodeData::class.java, lifecycleProvider)
                .subscribe(object : BaseResponseObserver<ImageCodeData>() {
                    // onNext checks the captcha itself. A reply counts as success only if both
                    // imgCode and key are present. Anything else goes through onError with the
                    // load_image_code_fail message.
                    override fun onNext(value: ImageCodeData?) {
                        if (value?.imgCode != null && value.key != null) {
                            onSuccess(value)
                        } else {
                            onError(App.appContext.getString(R.string.load_image_code_fail))
                        }
                    }

                    override fun onSuccess(value: ImageCodeData) {
                        imageCodeData.postValue(value)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        // Posts the marker instead of leaving imageCodeData unchanged, so the
                        // observer is notified and can keep its last image.
                        imageCodeData.postValue(ImageCodeData(ERROR_IMAGE_CODE, ERROR_IMAGE_CODE))
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // Tells the screen the request has finished, so the loading dialog can
                        // close.
                        isComplete().postValue(true)
                    }
                })
    }

    fun login(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        // The path is resolved against the base URL given to RetrofitHelper.init.
        BasePostRequest.post("api/freemall/v1/user/login", body, LoginData::class.java, lifecycleProvider)
                .subscribe(object : BaseResponseObserver<LoginData>() {
                    override fun onSuccess(value: LoginData) {
                        loginData.postValue(value)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        // The error text is also shown to the user as a toast.
                        ToastUtil.showToast(App.appContext, error)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        isComplete().postValue(true)
                    }
                })
    }
}
