/*
 * Holds a shop payment response: the user's balances and the business's details, nested as
 * serializable types under the inherited status fields.
 */
package com.dalvorio.freestore.ui.main.pay

import java.io.Serializable
import java.math.BigDecimal

data class PayShopData(
        val userMoney : BodyItemMoney? = null,
        val businessInfo : BodyItemShop? = null
)
    : BasePayData()
{
    /**
     * Both amounts default to exact BigDecimal zero rather than null when not supplied.
     */
    data class BodyItemMoney(
            val balance : BigDecimal = BigDecimal.ZERO,
            val rewards : BigDecimal = BigDecimal.ZERO
    ) : Serializable

    data class BodyItemShop(
            val businessId : String? = null,
            val name : String? = null,
            val subTitle : String? = null,
            val img : String? = null,
            val tip : String? = null,
            val commision : Int = 0,
            val num : Int = 0,
            val score : Float = 0F
    ) : Serializable
}
