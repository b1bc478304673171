/*
 * Holds the parsed reply of the assessment-detail GET request; its optional body carries the
 * reviewer, review text, images, score, sku lines and product shown on the detail screen.
 */
package com.dalvorio.freestore.ui.me.evaluateProductDetail

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable

data class EvaluateProductDetailData(val data: Body? = null) : BaseResponse() {
    /**
     * Every field has a default, so a Body can be built with no arguments: strings null, lists
     * empty, score 0.
     */
    data class Body(
            val face: String? = null,
            val nick: String? = null,
            val time: String? = null,
            val imgs: List<String> = arrayListOf(),
            val score: Float = 0F,
            val content: String? = null,
            val dataID: String? = null,
            val sku: List<String> = arrayListOf(),
            val icon: String? = null,
            val name: String? = null
    ) : Serializable
}
