/*
 * Response type that adds a list of review entries, empty by default, to BaseResponse.
 */
package com.dalvorio.freestore.ui.store.evaluateProductListActivity

import com.dalvorio.freestore.network.BaseResponse

data class EvaluateProductListData(
    val data: List<EvaluateProductListBodyData> = mutableListOf()
) : BaseResponse()
