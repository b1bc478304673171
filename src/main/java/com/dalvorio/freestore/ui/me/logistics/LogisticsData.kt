/*
 * Response model for the logistics request: an optional body holding the tracking number, dispatch
 * time and courier name, each defaulting to null.
 */
package com.dalvorio.freestore.ui.me.logistics

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable

data class LogisticsData(
        val data: Body? = null
) : BaseResponse() {
    data class Body(
            val orderNo: String? = null,
            val time: String? = null,
            val name: String? = null
    ) : Serializable
}
