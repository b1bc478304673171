/*
 * Response model for a country list: a BaseResponse holding Body entries, each Serializable, with
 * every field nullable and defaulting to null.
 */
package com.dalvorio.freestore.ui.main.countryList

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable

data class CountryData(
    val data: List<Body> = ArrayList()
) : BaseResponse() {
    data class Body(
        val firstName: String? = null,
        val id: String? = null,
        val name: String? = null,
        val type: String? = null
    ) : Serializable
}
