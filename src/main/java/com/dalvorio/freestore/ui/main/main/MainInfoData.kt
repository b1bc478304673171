/*
 * Describes the home page response: an optional Body holding a banner list and two navigation
 * lists, each defaulting to an empty list so that a missing field gives no items rather than null.
 */
package com.dalvorio.freestore.ui.main.main

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable

data class MainInfoData(
    val data: Body? = null
) : BaseResponse() {
    data class Body(
        val sysbannerResultDtos: MutableList<BodyBannerItem> = arrayListOf(),
        val topCategoryResultDtos: MutableList<BodyNavigationItem> = arrayListOf(),
        val businessSecCategoryResultDtos: MutableList<BodyNavigationItem> = arrayListOf()
    ) : Serializable

    data class BodyBannerItem(
        val businessId: String? = null,
        val img: String? = null,
        val title: String? = null,
        val url: String? = null,
        val location: Int = -1,
        val type: Int = -1
    ) : Serializable

    data class BodyNavigationItem(
        val icon: String? = null,
        val id: String? = null,
        val name: String? = null
    ) : Serializable
}
