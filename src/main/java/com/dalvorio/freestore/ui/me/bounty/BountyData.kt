/*
 * Models the paged bounty-list response: an optional body holding a list of entries, each with an
 * amount, a creation time, a source and a type label.
 */
package com.dalvorio.freestore.ui.me.bounty

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable
import java.math.BigDecimal

data class BountyData(
    val `data`: Body? = null
) : BaseResponse() {
    data class Body(
        val list: List<BodyItem> = ArrayList()
    ) : Serializable

    data class BodyItem(
        val amount: BigDecimal = BigDecimal.ZERO,
        val createTime: String? = null,
        val source: String? = null,
        val type: String? = null
    ) : Serializable
}
