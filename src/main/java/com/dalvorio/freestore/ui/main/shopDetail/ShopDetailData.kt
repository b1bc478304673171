/*
 * Describes the shop-detail response: a wrapper whose optional body carries a shop's contact,
 * opening-status, rating and location fields, plus image and evaluation lists.
 */
package com.dalvorio.freestore.ui.main.shopDetail

import com.dalvorio.freestore.network.BaseResponse
import com.dalvorio.freestore.ui.main.evaluateDetail.EvaluateDetailData

import java.io.Serializable

/**
 * The body is null until a response fills it, so readers must null-check before using shop fields.
 */
data class ShopDetailData(val data: Body? = null) : BaseResponse() {
    /**
     * Every property has a default, so a no-argument construction is possible; Serializable lets a
     * Body be handed between screens.
     */
    data class Body(val address: String? = null,
                    val businessId: String? = null,
                    val mobile: String? = null,
                    val name: String? = null,
                    val operStatus: String? = null,
                    val operStr: String? = null,
                    val operTime: String? = null,
                    val commision: Int = 0,
                    val num: Int = 0,
                    val score: Float = 0.0f,
                    val descImg: List<String> = mutableListOf(),
                    val assets: List<EvaluateDetailData> = mutableListOf(),
                    val lat: String? = null,
                    val lon: String? = null) : Serializable
}
