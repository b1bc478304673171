/*
 * Issues the address screen's network requests and reports their outcomes through LiveData that
 * the activity observes. Each method sends its string map along with a lifecycle provider that
 * binds the call. Its observer posts the parsed result to one LiveData on success, shows a toast
 * with the error on failure, and posts true to isComplete() on completion. Results go out through
 * postValue, which LiveData accepts from any thread.
 */
package com.dalvorio.freestore.ui.shoppingCart.editReceiveAddress

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseDeleteRequest
import com.dalvorio.freestore.network.request.BaseGetRequest
import com.dalvorio.freestore.network.request.BasePostRequest
import com.dalvorio.freestore.ui.main.countryList.CountryData

class EditReceiveAddressViewModel : BaseViewModel(){
    /**
     * Holds the address fetched by dataId; the activity copies its fields into the form.
     */
    val editReceiveAddressData: MutableLiveData<EditReceiveAdreesData> =
        MutableLiveData<EditReceiveAdreesData>()

    /**
     * Child regions for the most recently requested parent code, forwarded to the region dialog.
     */
    val regionListData: MutableLiveData<CountryData> = MutableLiveData<CountryData>()

    /**
     * Set to true after a save succeeds; the activity finishes on any posted value.
     */
    val isAdd: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    /**
     * Set to true after a delete succeeds; observed the same way as isAdd.
     */
    val isDelete: MutableLiveData<Boolean> = MutableLiveData<Boolean>()



    /**
     * 通过dataId获取编辑地址界面
     */
    fun getEditReceiveAddrees(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>){
        // GET with dataId as the only body entry; the response is parsed as EditReceiveAdreesData.
        BaseGetRequest.get(
                "/api/freemall/v1/address/getAddress",
                body,
                EditReceiveAdreesData::class.java,
                lifecycleProvider
        ).subscribe(object : BaseResponseObserver<EditReceiveAdreesData>() {
            override fun onSuccess(value: EditReceiveAdreesData) {
                editReceiveAddressData.postValue(value)
            }

            override fun onError(error: String) {
                super.onError(error)
                // Toasts use the application context, so the view model holds no activity
                // reference.
                ToastUtil.showToast(App.appContext, error)
            }

            override fun onComplete() {
                super.onComplete()
                // Tells the activity to hide the loading indicator.
                isComplete().postValue(true)
            }
        })
    }

    fun getRegionList(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>){
        // The body carries the parent region code under "code"; the reply lists that region's
        // children.
        BaseGetRequest.get(
                "/api/freemall/v1/location/getLocationInfoByCode",
                body,
                CountryData::class.java,
                lifecycleProvider
        ).subscribe(object : BaseResponseObserver<CountryData>() {
            override fun onSuccess(value: CountryData) {
                regionListData.postValue(value)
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

    fun deleteReceiceAddress(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>){
        // A DELETE request; only success matters, so the response is read as a plain BaseResponse.
        BaseDeleteRequest.delete(
                "/api/freemall/v1/address/delAddress",
                body,
                BaseResponse::class.java,
                lifecycleProvider
        ).subscribe(object : BaseResponseObserver<BaseResponse>(){
            override fun onSuccess(value: BaseResponse) {
                isDelete.postValue(true)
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

    fun addReceiveAddress(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>){
        // POST for both new and edited addresses; the presence of dataId in body is the only
        // difference between them.
        BasePostRequest.post(
                "/api/freemall/v1/address/addAddress",
                body,
                BaseResponse::class.java,
                lifecycleProvider
        ).subscribe(object : BaseResponseObserver<BaseResponse>(){
            override fun onSuccess(value: BaseResponse) {
                isAdd.postValue(true)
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
