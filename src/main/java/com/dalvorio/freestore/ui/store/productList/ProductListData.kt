/*
 * Holds the product search response, a list of Body items read by the adapter.
 */
package com.dalvorio.freestore.ui.store.productList

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable
import java.math.BigDecimal

data class ProductListData(
        val data: List<Body> = ArrayList()
) : BaseResponse() {

    /**
     * Serializable, so a single item can be stored whole, and absent fields take these defaults.
     */
    data class Body(
            val icon: String? = null,
            val name: String? = null,
            val num: Int = -1,
            val price: BigDecimal = BigDecimal.ZERO,
            val sku: List<String> = ArrayList(),
            val gift: String? = null,
            val area: Int = 0,
            val goodsId: Int = -1,
            val rate: String? = null
    ) : Serializable

}
