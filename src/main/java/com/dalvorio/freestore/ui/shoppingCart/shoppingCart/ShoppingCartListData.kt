/*
 * Models the shopping-cart list response as a BaseResponse holding one Serializable Body per cart
 * line, with every field defaulted so missing values still parse.
 */
package com.dalvorio.freestore.ui.shoppingCart.shoppingCart

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable
import java.math.BigDecimal

data class ShoppingCartListData(
    val data: MutableList<Body> = mutableListOf()
) : BaseResponse() {

    data class Body(
        val cartId: String? = null,
        val name: String? = null,
        val num: Int = 0,
        val price: BigDecimal = BigDecimal.ZERO,
        val area: Int = 0,
        val skuAttr: MutableList<String> = mutableListOf(),
        val icon: String? = null,
        val goodsId: String? = null,
        var isSelect: Boolean = false
    ) : Serializable
}
