/*
 * One review entry, with face, nick, time, image paths, score, text, id and sku parts. Missing
 * fields default to null, empty lists or zero.
 */
package com.dalvorio.freestore.ui.store.evaluateProductListActivity

import java.io.Serializable

data class EvaluateProductListBodyData(
    val face: String? = null,
    val nick: String? = null,
    val time: String? = null,
    val imgs: List<String> = mutableListOf(),
    val score: Float = 0f,
    val content: String? = null,
    val dataID: String? = null,
    val sku: List<String> = mutableListOf()
) : Serializable
