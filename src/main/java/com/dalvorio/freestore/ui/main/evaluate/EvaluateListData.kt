/*
 * Response wrapper holding a list of review entries, empty by default.
 */
package com.dalvorio.freestore.ui.main.evaluate

import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.ui.main.evaluateDetail.EvaluateDetailData

data class EvaluateListData(val data: MutableList<EvaluateDetailData> = mutableListOf()) :
    BaseResponse()
