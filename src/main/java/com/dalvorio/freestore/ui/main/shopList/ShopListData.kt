/*
 * Branch-store list response that adds a mutable list of store entries, empty by default, to the
 * shared response fields, each entry being Serializable with nullable text and zero-defaulted
 * numbers.
 */
package com.dalvorio.freestore.ui.main.shopList

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable

/**
 * 获取分店列表返回结果
 */
data class ShopListData(val data: MutableList<Body> = mutableListOf()):BaseResponse(){
    data class Body(val businessId: String? = null,
                    val name: String? = null,
                    val subTitle: String? = null,
                    val img: String? = null,
                    val tip: String? = null,
                    val commision: Int = 0,
                    val num: Int = 0,
                    val score: Float = 0f):Serializable
}
