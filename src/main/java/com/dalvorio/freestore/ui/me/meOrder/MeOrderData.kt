/*
 * Models the reply to an order search: a list of Body orders, each holding its own Product lines.
 * Every field has a default, so each class can also be built with no arguments. Both nested types
 * are Serializable.
 */
package com.dalvorio.freestore.ui.me.meOrder

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable
import java.math.BigDecimal

data class MeOrderData(
    val data: List<Body> = arrayListOf()
) : BaseResponse() {
    /**
     * One order; because it is Serializable, it can be passed whole in a Bundle.
     */
    data class Body(
        val status: Int = -1,
        val dataId: Int = -1,
        val total: BigDecimal = BigDecimal.ZERO,
        val num: Int = 0,
        val goods: List<Product> = arrayListOf(),
        val needAssess: Boolean = false
    ) : Serializable

    data class Product(
        val icon: String? = null,
        val name: String? = null,
        val num: Int = -1,
        val price: BigDecimal = BigDecimal.ZERO,
        val attrs: List<String> = arrayListOf(),
        val sendGift: BigDecimal = BigDecimal.ZERO,
        val total: BigDecimal = BigDecimal.ZERO,
        val totalNum: Int = 0,
        val dataId: Int = -1,
        val status: Int = -1,
        val needAssess: Boolean = false
    ) : Serializable
}
