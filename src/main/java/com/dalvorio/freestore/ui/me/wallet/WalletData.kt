/*
 * Wraps the wallet endpoint's reply in a BaseResponse subtype whose optional Body carries four
 * BigDecimal amounts and is Serializable.
 */
package com.dalvorio.freestore.ui.me.wallet

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable
import java.math.BigDecimal

data class WalletData(val data: Body? = null) : BaseResponse() {

    /**
     * Each field defaults to BigDecimal.ZERO, so a Body built without arguments reports zero for
     * every amount.
     */
    data class Body(

            /**
             * 累计赠币
             */
            val gitfRewards: BigDecimal = BigDecimal.ZERO,
            /**
             * 累计酬劳
             */
            val rewards: BigDecimal = BigDecimal.ZERO,
            /**
             * 累计收入
             */
            val totalAmount: BigDecimal = BigDecimal.ZERO,
            /**
             * 余额
             */
            val balance: BigDecimal = BigDecimal.ZERO
    ) : Serializable

}
