/*
 * Response model for the address list: a BaseResponse holding Body entries, each Serializable so
 * it can be passed as an Intent extra.
 */
package com.dalvorio.freestore.ui.shoppingCart.selectReceiveAddress

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable

data class SelectReceiveAdreesListData(
        val data: List<Body> = ArrayList()
) : BaseResponse() {

    data class Body(
            val address: String? = null,
            val dataId: String? = null,
            val phone: String? = null,
            val receiver: String? = null
    ) : Serializable
}
