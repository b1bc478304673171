/*
 * Loads the message list with a GET request and hands the outcome to LiveData observers. A parsed
 * MessageData goes to messageData, and an error text goes to errorMessage along with a toast.
 * Completion goes to isComplete(). The request is tied to the given lifecycle provider, and
 * postValue lets results be posted from whichever thread the observer runs on.
 */
package com.dalvorio.freestore.ui.store.message

import android.arch.lifecycle.MutableLiveData
import com.trello.rxlifecycle2.LifecycleProvider
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseViewModel
import com.dalvorio.freestore.network.BaseResponseObserver
import com.dalvorio.freestore.network.request.BaseGetRequest
import java.util.HashMap

class MessageViewModel : BaseViewModel() {
    val messageData = MutableLiveData<MessageData>()

    /**
     * body is passed unchanged as the request parameters.
     */
    fun getMessageList(body: HashMap<String, String>, lifecycleProvider: LifecycleProvider<*>) {
        BaseGetRequest.get("/api/freemall/v1/message/list", body, MessageData::class.java, lifecycleProvider).subscribe(
                object : BaseResponseObserver<MessageData>() {
                    override fun onSuccess(value: MessageData) {
                        messageData.postValue(value)
                    }

                    override fun onError(error: String) {
                        super.onError(error)
                        ToastUtil.showToast(App.appContext, error)
                        errorMessage.postValue(error)
                    }

                    // Signals completion to observers, for example to stop a loading indicator;
                    // the base observer also calls it after an error.
                    override fun onComplete() {
                        super.onComplete()
                        isComplete().postValue(true)
                    }
                }
        )
    }
}
