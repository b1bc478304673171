/*
 * Models a checkout settlement response: an optional Body holds the product list, total price,
 * postage and an optional delivery address, each nested type being Serializable.
 */
package com.dalvorio.freestore.ui.shoppingCart.shoppingCart

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable
import java.math.BigDecimal

/**
 * data stays null when no body is given, so readers must null-check it before use.
 */
data class CartSettleProductListData (
    val data: Body? = null
):BaseResponse() {

    /**
     * Amounts use BigDecimal and default to zero, and goods defaults to an empty mutable list.
     */
    data class Body(
        val total: BigDecimal = BigDecimal.ZERO,  // 商品总价
        val goods: MutableList<Product> = mutableListOf(),  // 商品列表
        val address: Address? = null,  // 地址
        val expressCharge: BigDecimal = BigDecimal.ZERO  // 邮费
    ):Serializable

    data class Address(
        val dataId: String? = null,
        val receiver: String? = null,
        val phone: String? = null,
        val address: String? = null,
        val area: String? = null
    ):Serializable

    /**
     * num defaults to -1 rather than 0 when no quantity is supplied.
     */
    data class Product(
        val icon: String? = null,
        val name: String? = null,
        val num: Int = -1,
        val price: BigDecimal = BigDecimal.ZERO,
        val attrs: MutableList<String> = mutableListOf(),
    ):Serializable
}
