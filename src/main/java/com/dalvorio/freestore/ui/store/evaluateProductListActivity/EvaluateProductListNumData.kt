/*
 * Wraps the getAssessNum reply: a BaseResponse subclass whose nullable Body holds four nullable
 * string figures and is Serializable.
 */
package com.dalvorio.freestore.ui.store.evaluateProductListActivity

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable

data class EvaluateProductListNumData(val data: Body? = null) : BaseResponse() {
    data class Body(
        val imgNum: String? = null,
        val lowNum: String? = null,
        val rate: String? = null,
        val total: String? = null
    ) : Serializable
}
