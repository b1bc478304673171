/*
 * Loads the country list with a GET request tied to the caller's lifecycle. It publishes the
 * parsed CountryData through countryListData, and it marks the end of loading through isComplete()
 * from BaseViewModel. Errors are shown to the user as a toast.
 */
package com.dalvorio.freestore.ui.main.countryList

import android.arch.lifecycle.MutableLiveData

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest

import java.util.HashMap

class CountryListViewModel : BaseViewModel() {
    val countryListData = MutableLiveData<CountryData>()
    fun getCountryListInfo(lifecycleProvider: LifecycleProvider<*>) {
        // The request sends no parameters, so the map stays empty.
        var map = HashMap<String, String>()
        BaseGetRequest.get(
            "api/freemall/v1/location/getLocationInfo",
            map,
            CountryData::class.java,
            lifecycleProvider
        ).subscribe(object : BaseResponseObserver<CountryData>() {
            override fun onSuccess(value: CountryData) {
                // postValue can be called from any thread, and observers receive the value on the
                // main thread. If several values are posted before it runs, only the last one is
                // delivered.
                countryListData.postValue(value)
            }

            override fun onError(error: String) {
                super.onError(error)
                //错误提示
                ToastUtil.showToast(App.appContext, error)
            }

            override fun onComplete() {
                super.onComplete()
                // This flag only ends the loading state. It is set in onComplete and never in
                // onError.
                isComplete().postValue(true)
            }
        })
    }
}
