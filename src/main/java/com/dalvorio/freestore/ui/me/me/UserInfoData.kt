/*
 * Models the user-info response: a BaseResponse whose optional Body carries account identity, a
 * pay flag and per-status order and cart counts.
 */
package com.dalvorio.freestore.ui.me.me

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable

/**
 * data defaults to null, so readers must handle a response without a body.
 */
data class UserInfoData(val data: Body? = null) : BaseResponse() {
    data class Body(
        val account: String? = null,
        val token: String? = null,
        val uid: String? = null,
        val paySign: Int = -1,
        val waitAssess: Int = 0,//待评价
        val waitDeliver: Int = 0,//待配送
        val waitPayment: Int = 0,//待付款
        val waitReceiving: Int = 0, //待收货
        val examineCustomerServices: Int = 0, //售后申请
        val giftCartCount: Int = 0, //赠品车
        val hotCartCount: Int = 0 //薯条车
    ) : Serializable
}
