/*
 * Response model for the wallet detail request: its body holds a list of entries, each with an
 * amount, time, business name and type, and an int type, which default to zero, null or -1.
 */
package com.dalvorio.freestore.ui.me.walletDetail

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable
import java.math.BigDecimal

data class WalletDetailData(
    val data: Body? = null
) : BaseResponse() {
    data class Body(val list: MutableList<BodyItem> = mutableListOf()):Serializable
    data class BodyItem(
        val amount: BigDecimal = BigDecimal.ZERO,
        val createTime:String? = null,
        val businessName:String? = null,
        val businessType:String? = null,/*业务类型*/
        val type: Int = -1
    ):Serializable
}
