/*
 * Models a product-detail response as a BaseResponse subclass whose optional Data payload carries
 * prices, image lists, assessments and two SKU lists. Defaults of empty strings, empty lists and
 * zero amounts leave every non-null field filled when a value is absent, and the nested classes
 * are Serializable.
 */
package com.dalvorio.freestore.ui.store.productDetail

import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.ui.store.evaluateProductListActivity.EvaluateProductListBodyData
import java.io.Serializable
import java.math.BigDecimal

/**
 * data defaults to null, so readers must handle a response without a payload.
 */
data class ProductDetailData(
    val data: Data? = null

) : BaseResponse(
) {
    /**
     * attr is the only var in Data, so it alone can be reassigned after construction.
     */
    data class Data(
        val area: String? = "",
        val assess: List<EvaluateProductListBodyData> = ArrayList(),
        var attr: String? = "",
        val barCode:String? = "",
        val descImgs: List<String> = ArrayList(),
        val imgs: List<String> = ArrayList(),
        val marketPrice: BigDecimal = BigDecimal.ZERO,
        val name: String? = "",
        val rate: String? = "",
        val mark: Boolean = false,
        val sellPrice: BigDecimal = BigDecimal.ZERO,
        val sendGift: BigDecimal = BigDecimal.ZERO,
        val skuAttrs: List<SkuAttr> = ArrayList(),
        val skus: List<Sku> = ArrayList(),
        val stock: String? = "",
        val title: String? = "",
        val total: Int = 0
    ):Serializable

    data class SkuAttr(
        val attr: String? = "",
        val giftPrice: BigDecimal = BigDecimal.ZERO,
        val sellPrice: BigDecimal = BigDecimal.ZERO,
        val sendGift: BigDecimal = BigDecimal.ZERO,
        val stock: String? = ""
    ):Serializable

    /**
     * selectValue is mutable and starts as an empty string rather than null.
     */
    data class Sku(
        val attrName: String? = "",
        val attrValue: List<String> = ArrayList(),
        var selectValue: String? = ""
    ):Serializable
}
