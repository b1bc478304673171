/*
 * The parsed reply of the payment request, carrying an optional alipay string inside a nullable
 * body.
 */
package com.dalvorio.freestore.ui.me.payProduct

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable

data class PayProductData(
        val data: Body? = null
) : BaseResponse() {

    data class Body(
            val alipay: String? = null
    ) : Serializable

}
