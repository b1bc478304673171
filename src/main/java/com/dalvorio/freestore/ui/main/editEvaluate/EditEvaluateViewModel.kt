/*
 * Sends the evaluation editor's two network calls and reports their outcome through LiveData.
 * upLoadMultiImage posts the returned image list to photosData, and upLoadEvaluate sets isEvaluate
 * to true when the server accepts the submission. In both calls an error is shown as a toast, and
 * completion posts true to the isComplete() LiveData inherited from BaseViewModel, which a screen
 * can observe to end its loading state. Each request is bound to the given lifecycleProvider.
 */
package com.dalvorio.freestore.ui.main.editEvaluate

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BasePostRequest
import com.dalvorio.freestore.network.request.BaseUploadMultiRequest
import okhttp3.MultipartBody

class EditEvaluateViewModel : BaseViewModel() {

    val photosData : MutableLiveData<PhotosData> = MutableLiveData()

    val isEvaluate : MutableLiveData<Boolean> = MutableLiveData()
    /**
     * The property isEvaluate already has the JVM getter isEvaluate(), so this function gets a
     * different JVM name to avoid a clashing signature; Kotlin callers still write isEvaluate().
     */
    @JvmName("isEvaluateKt") fun isEvaluate() = isEvaluate

    fun upLoadMultiImage(files : List<MultipartBody.Part>, lifecycleProvider : LifecycleProvider<*>){
        // The app token goes into a cookie header on the upload.
        BaseUploadMultiRequest.uploadFiles("api/freemall/v1/user/uploadIdentity", files, mapOf(Pair("cookie", "v_zwsk=${Constant.appToken}")), PhotosData::class.java, lifecycleProvider).subscribe(object : BaseResponseObserver<PhotosData>(){
            override fun onSuccess(value : PhotosData) {
                photosData.postValue(value)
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

    fun upLoadEvaluate(body : HashMap<String, String>, lifecycleProvider : LifecycleProvider<*>){
        BasePostRequest.post("api/freemall/v1/business/saveBusinessAssessInfo", body, BaseResponse::class.java, lifecycleProvider).subscribe(object : BaseResponseObserver<BaseResponse>(){
            override fun onSuccess(value : BaseResponse) {
                isEvaluate.postValue(true)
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
