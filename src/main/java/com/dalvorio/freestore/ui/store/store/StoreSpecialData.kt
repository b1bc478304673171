/*
 * Models a network response that carries one image and a list of goods entries. The nested body
 * and goods types implement java.io.Serializable.
 */
package com.dalvorio.freestore.ui.store.store

import com.dalvorio.freestore.network.BaseResponse

import java.math.BigDecimal

data class StoreSpecialData(
    val data: StoreSpecialData.Body? = null
) : BaseResponse() {

    data class Body (
        val img: String? = null,
        val goods: MutableList<StoreSpecialData.BodyNavigationItem> = mutableListOf()
    ) : java.io.Serializable

    /**
     * price is non-null and defaults to BigDecimal.ZERO, so a missing price reads as zero.
     */
    data class BodyNavigationItem(
        val icon: String? = null,
        val goodId: String? = null,
        val name: String? = null,
        val price: BigDecimal = BigDecimal.ZERO,
        val sku: String? = null
    ) : java.io.Serializable


}
