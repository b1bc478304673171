/*
 * Response to the mall settings request, whose single data value may be null.
 */
package com.dalvorio.freestore.ui.store.productDetail

import com.dalvorio.freestore.network.BaseResponse

data class ServiceNumberData(
        val data: String? = null
) : BaseResponse()
