/*
 * Holds the status and message fields shared by payment responses.
 */
package com.dalvorio.freestore.ui.main.pay

import java.io.Serializable

open class BasePayData(
        val status : Int = -1,
        val msg : String? = null
) : Serializable
