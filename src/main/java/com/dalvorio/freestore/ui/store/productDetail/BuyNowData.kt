/*
 * Extends BaseResponse with one nullable string payload that defaults to null.
 */
package com.dalvorio.freestore.ui.store.productDetail

import com.dalvorio.freestore.network.BaseResponse

data class BuyNowData(
        val data: String? = null
) : BaseResponse()
