package com.dalvorio.freestore.ui.store.message

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable

data class MessageData(val data: List<Body> = arrayListOf()) : BaseResponse() {
    /**
     * Defaults of -1 mark fields absent from the response; type -1 is none of the adapter's
     * message types.
     */
    data class Body(
            val content: String? = null,
            val dataId: String? = null,
            val time: String? = null,
            val isRead: Int = -1,
            val sourceId: Int = -1,
            // 1 为发货成功，2 为申请售后，3 为售后成功
            val type: Int = -1
    ) : Serializable
}
