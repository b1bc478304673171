/*
 * Holds a parsed list reply: data defaults to an empty list, and each Serializable Body has
 * nullable strings, an attr list that defaults to empty, and num defaulting to 0.
 */
package com.dalvorio.freestore.ui.me.evaluateProductCenter

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable

data class EvaluateProductCenterListData(
        val data: List<Body> = java.util.ArrayList()
) : BaseResponse() {

    data class Body(
            val icon: String? = null,
            val name: String? = null,
            val attr: List<String> = ArrayList(),
            val dataId: String? = null,
            val orderDetailsId: String? = null,
            val num: Int = 0
    ) : Serializable
}
