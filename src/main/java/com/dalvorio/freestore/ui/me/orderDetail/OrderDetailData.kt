/*
 * Holds the parsed order-detail response: an optional Body with order-level fields and its goods,
 * the Product rows that OrderDetailAdapter renders. Every field has a default, so a field left
 * unset comes out as null, zero, -1 or an empty list.
 */
package com.dalvorio.freestore.ui.me.orderDetail

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable
import java.math.BigDecimal

data class OrderDetailData(val data: Body? = null): BaseResponse() {
    data class Body(
        val address: String? = null,
        val amount: BigDecimal = BigDecimal.ZERO,
        val area: Int = 0,
        val orderNo: String? = null,
        val payWay: Int = 0,
        val phone: String? = null,
        val receiver: String? = null,
        val sendGift: BigDecimal = BigDecimal.ZERO,
        val time: String? = null,
        val goods: List<Product> = ArrayList(),
        val status: Int = -1,
        val needAssess: Boolean = false,
        val expressCharge: BigDecimal = BigDecimal.ZERO
    ): Serializable

    /**
     * The adapter prints price as it is and sendGift through toPlainString, which keeps it out of
     * exponent form.
     */
    data class Product(
        val icon: String? = null,
        val name: String? = null,
        val num: Int = -1,
        val price: BigDecimal = BigDecimal.ZERO,
        val attrs: List<String> = ArrayList(),
        val sendGift: BigDecimal = BigDecimal.ZERO
    ): Serializable
}
