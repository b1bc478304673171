/*
 * Response model for evaluation submit; data holds optional string payload.
 */
package com.dalvorio.freestore.ui.me.editEvaluateProduct

import com.dalvorio.freestore.network.BaseResponse

data class SubmitEvaluateProductData(
    val data: String? = null
) : BaseResponse()
