/*
 * Backs the product-evaluation edit screen by sending two kinds of request and publishing each
 * parsed result through its own LiveData, submitData or photosData. upLoadMultiImage posts
 * multipart image parts with a cookie header, and submitEvaluateProduct sends the caller's
 * key/value map to the assessment endpoint. Both requests are bound to the given LifecycleProvider
 * and handle their callbacks the same way. A success posts the parsed result, an error shows the
 * message as a toast, and completion posts true to the LiveData returned by isComplete().
 * postValue is used throughout, so the result reaches observers on the main thread whichever
 * thread delivers the callback.
 */
package com.dalvorio.freestore.ui.me.editEvaluateProduct

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest
import com.dalvorio.freestore.network.request.BaseUploadMultiRequest
import com.dalvorio.freestore.ui.main.editEvaluate.PhotosData
import okhttp3.MultipartBody

class EditEvaluateProductViewModel : BaseViewModel() {
    val submitData: MutableLiveData<SubmitEvaluateProductData> = MutableLiveData<SubmitEvaluateProductData>()

    val photosData: MutableLiveData<PhotosData> = MutableLiveData<PhotosData>()

    /**
     * 上传图片
     */
    fun upLoadMultiImage(
        files: List<MultipartBody.Part>,
        lifecycleProvider: LifecycleProvider<*>
    ) {
        // The token goes out as a cookie on the upload only; submitEvaluateProduct passes no
        // header map.
        val mHeaders = mapOf<String, String>(
            "cookie" to "v_zwsk=${Constant.appToken}"
        )

        BaseUploadMultiRequest.uploadFiles(
            "api/freemall/v1/user/uploadIdentity",
            files,
            mHeaders,
            PhotosData::class.java,
            lifecycleProvider
        ).subscribe(object : BaseResponseObserver<PhotosData>() {
            override fun onSuccess(value: PhotosData) {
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

    /**
     * 提交评价
     * @param lifecycleProvider LifecycleProvider<*>
     */
    fun submitEvaluateProduct(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        // The whole body map is handed over as the request parameters, so the caller must fill in
        // every field the endpoint expects.
        BaseGetRequest.get(
            "/api/freemall/v1/assessCenter/submitAssess",
            body,
            SubmitEvaluateProductData::class.java,
            lifecycleProvider
        ).subscribe(object : BaseResponseObserver<SubmitEvaluateProductData>() {
            override fun onSuccess(value: SubmitEvaluateProductData) {
                submitData.postValue(value)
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
