package com.dalvorio.freestore.ui.login.register

import com.dalvorio.freestore.network.BaseResponse

/**
 * Captcha: imgCode is the Base64 image, key identifies it to the server.
 */
data class ImageCodeData(
        val imgCode: String? = null,
        val key: String? = null
) : BaseResponse()
