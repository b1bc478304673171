/*
 * Models the consumption record list response as a BaseResponse with a nested body of record
 * items; each field has a default value (null, an empty list or zero).
 */
package com.dalvorio.freestore.ui.me.consumeRecord

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable
import java.math.BigDecimal
import java.util.ArrayList

data class ConsumeRecordData(val data: Body? = null) : BaseResponse() {
    data class Body(val list: List<BodyItem> = ArrayList()) : Serializable

    data class BodyItem(
        /*实付金额*/
        val realAmount: BigDecimal = BigDecimal.ZERO,
        val createTime: String? = null,

        val businessName: String? = null,
        val businessType: String? = null,
        val id: String? = null,
        val orderId:String?=null
    ):Serializable

}
