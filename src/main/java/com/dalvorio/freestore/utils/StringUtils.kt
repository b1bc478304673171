package com.dalvorio.freestore.utils

object StringUtils {

    /** 13812345678 -> 138****5678; shorter numbers are returned as they are. */
    fun hidePhoneNum(phone: String?): String {
        if (phone == null) return ""
        // Exactly four stars always sit between the first three and last four characters, e.g.
        // 1234567 gives 123****4567.
        return if (phone.length >= 7) phone.substring(0, 3) + "****" + phone.substring(phone.length - 4) else phone
    }

    /** True when BigDecimal(s) can parse s as a plain decimal number, e.g. "12", "0.5", "3.". */
    fun isDecimal(s: String): Boolean = Regex("-?(\\d+\\.?\\d*|\\.\\d+)").matches(s)
}
