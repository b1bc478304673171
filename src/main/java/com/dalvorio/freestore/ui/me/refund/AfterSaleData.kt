/*
 * Holds the after-sale list response. Each Body in data is one record with its order number,
 * reason, status, detail id and goods; any field the response leaves out falls back to null, -1 or
 * zero.
 */
package com.dalvorio.freestore.ui.me.refund

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable
import java.math.BigDecimal

/**
 * 售后数据
 * @property data MutableList<Body>
 */
data class AfterSaleData(
    val data: MutableList<Body> = mutableListOf()
) : BaseResponse() {
    data class Body(
        val orderNo: String? = null,//订单编号
        val reason: String? = null,//售后原因
        val status: Int? = -1,//状态
        val dataId: Int = -1,//详情id
        val goods: MutableList<Product> = mutableListOf()
    ) : Serializable

    /**
     * Product repeats orderNo, status and dataId so that one flattened good can carry the fields
     * of its record.
     */
    data class Product(
        val icon: String? = null,//图片
        val name: String? = null,
        val num: Int = -1,
        val price: BigDecimal = BigDecimal.ZERO,
        val attrs: MutableList<String> = mutableListOf(),//属性
        val orderNo:String? = null,//订单编号
        val status: Int? = -1,//状态
        val dataId: Int = -1//详情id
    ) : Serializable

}
