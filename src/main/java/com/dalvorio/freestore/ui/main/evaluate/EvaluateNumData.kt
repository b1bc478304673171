/*
 * Response wrapper for three review counts; data is null when absent, and each count defaults to
 * zero.
 */
package com.dalvorio.freestore.ui.main.evaluate

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable

data class EvaluateNumData(val data: Body? = null) : BaseResponse() {

    data class Body(
        val allCount: Int = 0,
        val imgCount: Int = 0,
        val lowCount: Int = 0
    ) : Serializable
}
