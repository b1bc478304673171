/*
 * Holds the store gift-pack response as a list of Body entries; a missing price reads as
 * BigDecimal.ZERO and a missing num as 0.
 */
package com.dalvorio.freestore.ui.store.store

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable
import java.math.BigDecimal

/**
 * 描述：商城大礼包数据
 */
data class StoreRecommendData(val data: MutableList<Body> = mutableListOf()) : BaseResponse() {

    data class Body(val goodsId: String? = null,val name: String? = null,val num: Int = 0,val price: BigDecimal = BigDecimal.ZERO,val sku: String? = null,val image:String? = null):Serializable
}
