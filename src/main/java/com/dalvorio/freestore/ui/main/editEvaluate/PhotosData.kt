/*
 * Upload response holding the list of strings the server returns.
 */
package com.dalvorio.freestore.ui.main.editEvaluate

import com.dalvorio.freestore.network.BaseResponse

data class PhotosData(
    val data: List<String> = ArrayList()
) : BaseResponse()
