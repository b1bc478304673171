/*
 * Holds the newest app version response: download address, update notes, and a version number that
 * is -1 when absent.
 */
package com.dalvorio.freestore.ui.main.main

import com.dalvorio.freestore.network.BaseResponse

import java.io.Serializable

data class UpdateAppData(
    val data: Body? = null
) : BaseResponse() {
    data class Body(
        val androidDownloadAddress: String? = null,
        val updateContent: String? = null,
        val versionNumber: Int = -1
    ) : Serializable
}
