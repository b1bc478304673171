/*
 * Holds the recommendation list response: a mutable list of entries, each with an optional phone
 * and uid.
 */
package com.dalvorio.freestore.ui.me.recommend

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable

data class RecommendData(val data: MutableList<Body> = mutableListOf()) : BaseResponse() {
    data class Body(
        val phone: String? = null,
        val uid: String? = null
    ) : Serializable
}
