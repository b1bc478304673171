/*
 * Sends the settings screen's logout request to the server without reporting any result back.
 */
package com.dalvorio.freestore.ui.me.setting

import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BasePostRequest

import java.util.HashMap

class SettingViewModel : BaseViewModel() {

    /**
     * The body is an empty map and the success body is discarded; outcomes other than success are
     * handled by BaseResponseObserver's own methods.
     */
    fun logout(lifecycleProvider: LifecycleProvider<*>) {
        val param = HashMap<String, String>()
        BasePostRequest
                .post("api/freemall/v1/user/logout", param, BaseResponse::class.java, lifecycleProvider)
                .subscribe(object : BaseResponseObserver<BaseResponse>() {
                    override fun onSuccess(value: BaseResponse) {
                    }
                })
    }
}
