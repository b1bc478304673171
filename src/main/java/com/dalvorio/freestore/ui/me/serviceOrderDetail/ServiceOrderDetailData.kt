/*
 * Models the after-sales service order detail response: a BaseResponse wrapper whose optional Body
 * holds the order fields and a list of Product lines.
 */
package com.dalvorio.freestore.ui.me.serviceOrderDetail

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable
import java.math.BigDecimal

/**
 * @description 售后服务单详情
 */
data class ServiceOrderDetailData(
        val data: Body? = null
) : BaseResponse() {

    /**
     * Status defaults to -1, amount to zero and goods to an empty list, and Serializable allows
     * Java serialization.
     */
    data class Body(
            //订单编号
            val orderNo: String? = null,
            //原因
            val reason: String? = null,
            val status: Int? = -1,
            val time: String? = null,
            val amount: BigDecimal = BigDecimal.ZERO,
            val goods: MutableList<Product> = mutableListOf()
    ) : Serializable

    /**
     * num defaults to -1 and price to zero, and attrs is an empty list of strings by default.
     */
    data class Product(
            val icon: String? = null,
            val name: String? = null,
            val num: Int = -1,
            val price: BigDecimal = BigDecimal.ZERO,
            val attrs: MutableList<String> = mutableListOf()
    ) : Serializable

}
