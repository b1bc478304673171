/*
 * Response model for the category request: each category in the list carries its classId, name,
 * third-level items and a mutable isSelect flag.
 */
package com.dalvorio.freestore.ui.store.storeTwo

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable

data class StoreTwoData (
    val data: List<Body> = arrayListOf()
) : BaseResponse() {
    data class Body (
        val classId: String? = null,
        val name: String? = null,
        val thirs: List<Third> = arrayListOf(),
        var isSelect: Boolean = false
    ) : Serializable

    data class Third (
        val icon: String? = null,
        val id: String? = null,
        val name: String? = null
    )
}
