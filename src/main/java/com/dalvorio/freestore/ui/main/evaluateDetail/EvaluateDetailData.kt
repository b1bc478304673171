/*
 * Serializable so it can travel as an Intent extra. Its defaults are no images and a score of
 * zero.
 */
package com.dalvorio.freestore.ui.main.evaluateDetail

import java.io.Serializable

data class EvaluateDetailData(
    val face: String? = null,
    val name: String? = null,
    val time: String? = null,
    val imgs: List<String> = arrayListOf(),
    val score: Float = 0f,
    val content: String? = null
) : Serializable
