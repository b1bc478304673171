/*
 * Gathers helpers for RxJava requests: thread scheduling, JSON-to-type conversion, lifecycle
 * binding, and shared header and body fields. Each one returns a transformer, a mapping function
 * or a map for the caller to use. responseFormat parses with the shared gson, and getBody writes
 * into the map it is given.
 */
package com.dalvorio.freestore.network

import com.trello.rxlifecycle2.LifecycleProvider
import com.trello.rxlifecycle2.android.FragmentEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.components.support.RxFragment
import com.dalvorio.common.network.RetrofitHelper
import com.dalvorio.freestore.constant.Constant
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

object RequestUtil {

    var gson = RetrofitHelper.getFormatGson()

    /// 事件调度
    fun <T> schedulers(): ObservableTransformer<T, T> {
        // Work subscribes on the IO scheduler, and results are delivered on the Android main
        // thread.
        return ObservableTransformer { upstream ->
            upstream
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }

    // 返回状态预处理
    fun <T> responseFormat(clazz: Class<T>): Function<String, T> {
        return Function { s ->
            if (String::class.java == clazz) {
                // A String target receives the raw body without any parsing.
                clazz.cast(s) as T
            } else {
                val json = JSONObject(s)
                // When success is false, data is removed before Gson parses the body. This lets a
                // failed response map even when its data does not match clazz's data field. For
                // example, {success:false,data:[],message:"x"} parses into clazz with only success
                // and message set.
                if (json.has("success") && json.has("data") && !json.getBoolean("success")) {
                    json.remove("data")
                    gson.fromJson(json.toString(), clazz)
                } else {
                    gson.fromJson(s, clazz)
                }
            }
        }
    }

    // 调用页面生命周期管理
    fun <T> getLifecycleComposer(lifecycleProvider: LifecycleProvider<*>): ObservableTransformer<T, T> {
        // Fragments stop emitting at DESTROY_VIEW, and activities stop at the lifecycle event that
        // matches the one they subscribed in. Any other provider passes the stream through
        // unchanged.
        return if (lifecycleProvider is RxFragment) {
            lifecycleProvider.bindUntilEvent(FragmentEvent.DESTROY_VIEW)
        } else if (lifecycleProvider is RxAppCompatActivity) {
            lifecycleProvider.bindToLifecycle()
        } else {
            ObservableTransformer { it }
        }
    }

    /**
     * Fake Header User-Agent
     *
     * @return Header Map
     */
    fun getHeader(): MutableMap<String, String> {
        return mutableMapOf(Pair("User-Agent", "Android"))
    }

    /**
     * Fake App Info body
     *
     * @param body Body Map
     * @return Body Map
     */
    fun getBody(body: HashMap<String, String>): HashMap<String, String> {
        // The fields are added in place and the same map is returned, overwriting any existing
        // language or v_zwsk entries.
        body["language"] = Constant.language
        body["v_zwsk"] = Constant.appToken
        return body
    }

}
