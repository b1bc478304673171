package com.dalvorio.common.utils

object LogUtil {

    /**
     *  Log v
     */
    fun v(msg: String) {
        // v forwards to e, and d forwards to v, so both end in e, whose body is empty.
        e(msg)
    }

    /**
     *  Log d
     */
    fun d(msg: String) {
        v(msg)
    }

    /**
     *  Log i
     */
    fun i(msg: String) {
    }

    fun lsw(msg: String) {
    }

    /**
     *  Log w
     */
    fun w(msg: String) {
    }

    /**
     *  Log e
     */
    fun e(msg: String) {
    }

    /**
     * Currently empty, so nothing is logged whatever tag is given.
     */
    fun e(tag: String, msg: String) {
    }

    private const val TAG = "LogUtil"
}
