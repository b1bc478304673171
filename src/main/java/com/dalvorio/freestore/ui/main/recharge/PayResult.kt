package com.dalvorio.freestore.ui.main.recharge

/**
 * Reads the map Alipay's PayTask.payV2 returns; resultStatus "9000" means paid.
 */
class PayResult(rawResult: Map<String, String>?) {
    /**
     * Null when the map is null or has no resultStatus entry.
     */
    val resultStatus: String? = rawResult?.get("resultStatus")
}
