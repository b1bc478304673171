/*
 * Login response whose optional data body carries the account and the session token that
 * LoginActivity caches.
 */
package com.dalvorio.freestore.ui.login.login

import com.dalvorio.freestore.network.BaseResponse
import java.io.Serializable

data class LoginData(
        //{data:{token:""}}
        val data: Body? = null
) : BaseResponse() {

    data class Body(
            val account: String? = null,
            //用户token
            val token: String? = null
    ):Serializable
}
