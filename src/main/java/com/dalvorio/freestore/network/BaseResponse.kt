/*
 * Holds the common response fields; the defaults describe an unsuccessful response with status -1.
 */
package com.dalvorio.freestore.network

import java.io.Serializable

open class BaseResponse(
        val success: Boolean = false,
        val message: String? = null,
        val status: Int = -1
) : Serializable {

}
