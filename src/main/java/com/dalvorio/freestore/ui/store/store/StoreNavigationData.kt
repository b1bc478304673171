/*
 * Models the store navigation response: an optional Body holds banner entries and top-level class
 * entries. Every field has a null, -1 or empty-list default, so an entry still builds when fields
 * are absent.
 */
package com.dalvorio.freestore.ui.store.store

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable

/**
 * 描述：导航数据
 */

data class StoreNavigationData(val data: Body? = null) : BaseResponse() {

    data class Body(val banners:MutableList<BodyBannerItem> = mutableListOf(),val topClass:MutableList<BodyNavigationItem> = mutableListOf()):Serializable

    data class BodyBannerItem(val businessId: String? = null,val img:String? = null,val title:String? = null,val url:String? = null,val location:Int = -1,val type:Int = -1,val goodsId:String? = null):Serializable

    data class BodyNavigationItem(val icon: String? = null,val id:String? = null,val name:String? = null):Serializable

}
