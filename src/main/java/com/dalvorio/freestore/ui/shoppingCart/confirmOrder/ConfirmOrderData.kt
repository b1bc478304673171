/*
 * Models the create-order response: an optional body carrying the new order id and an amount
 * defaulting to zero.
 */
package com.dalvorio.freestore.ui.shoppingCart.confirmOrder

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable
import java.math.BigDecimal

data class ConfirmOrderData(val data: Body? = null) : BaseResponse() {
    data class Body(
        val orderId: String? = null,
        val amount: BigDecimal = BigDecimal.ZERO
    ) : Serializable
}
