/*
 * Holds a response whose optional body carries one receive address: the text fields default to
 * null, the id fields and isDefault default to -1, and the body is Serializable.
 */
package com.dalvorio.freestore.ui.shoppingCart.editReceiveAddress

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable

data class EditReceiveAdreesData(val data: Body? = null) :
    BaseResponse() {
    data class Body(
        val address: String? = null,
        val area: String? = null,
        val phone: String? = null,
        val receiver: String? = null,
        val areaId: Int = -1,
        val cityId: Int = -1,
        val dataId: Int = -1,
        val proId: Int = -1,
        val isDefault: Int = -1
    ) : Serializable
}
