/*
 * Response model for the evaluation center's count request, holding two integers that default to
 * zero.
 */
package com.dalvorio.freestore.ui.me.evaluateProductCenter

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable

data class EvaluateProductCenterNumData(val data: Body? = null) : BaseResponse() {

    data class Body(val count: Int = 0, val num: Int = 0) : Serializable

}
