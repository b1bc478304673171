/*
 * Shows short toasts through one shared Toast. The first call creates it. Later calls reuse it,
 * replacing its text and setting LENGTH_SHORT again, so a new message replaces the shown one
 * instead of waiting in a queue.
 */
package com.dalvorio.common.utils

import android.content.Context
import android.widget.Toast

object ToastUtil {

    /**
     * Stays null until the first showToast call; both overloads share it.
     */
    var mToast: Toast? = null

    fun showToast(context: Context?, message: String) {
        if (mToast == null) {
            // The Toast is kept for later messages, so it holds the application context, not the caller.
            mToast = Toast.makeText(context?.applicationContext, message, Toast.LENGTH_SHORT)
            mToast?.show()
        } else {
            mToast?.setText(message)
            mToast?.setDuration(Toast.LENGTH_SHORT)
            mToast?.show()
        }
    }

    fun showToast(context: Context?, messageResId: Int) {
        if (mToast == null) {
            mToast = Toast.makeText(context?.applicationContext, messageResId, Toast.LENGTH_SHORT)
            mToast?.show()
        } else {
            mToast?.setText(messageResId)
            mToast?.setDuration(Toast.LENGTH_SHORT)
            mToast?.show()
        }
    }

}
