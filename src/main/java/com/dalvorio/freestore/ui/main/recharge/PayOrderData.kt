package com.dalvorio.freestore.ui.main.recharge

import com.dalvorio.freestore.ui.main.pay.BasePayData

/**
 * @Desc: 充值
 */
data class PayOrderData(
    val orderStr: String? = null,
    val giftAmount: String? = null,
    val amount: String? = null
) : BasePayData()
