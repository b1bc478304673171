/*
 * Keeps a single app-wide loading dialog in two static fields and builds a two-button confirm
 * dialog. showLoading and hideLoading share loadingDialog and loadingContext. hideLoading clears
 * both fields before dismissing, so the next show always builds a fresh dialog.
 */
package com.dalvorio.freestore.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.ProgressBar

object UiUtil {

    /**
     * The static reference keeps the dialog, and through it its context, alive until hideLoading
     * runs.
     */
    private var loadingDialog: Dialog? = null
    private var loadingContext: Context? = null

    /**
     * One loading dialog at a time: showing again while it is up keeps it, one hideLoading closes it.
     * A show for another screen replaces the old dialog.
     */
    fun showLoading(context: Context) {
        // A dialog cannot be shown on a finishing activity, so the request is dropped.
        if (context is Activity && context.isFinishing) return
        if (loadingContext === context && loadingDialog?.isShowing == true) return
        // Any dialog built for a different context is closed before the new one takes its place.
        hideLoading()
        loadingContext = context
        loadingDialog = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(ProgressBar(context))
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    fun hideLoading() {
        val dialog = loadingDialog ?: return
        loadingDialog = null
        loadingContext = null
        val owner = dialog.ownerActivity
        // The fields are already cleared, so when the owning activity is finishing or destroyed
        // the dismiss is skipped and the dialog is simply dropped.
        if (dialog.isShowing && (owner == null || !(owner.isFinishing || owner.isDestroyed))) dialog.dismiss()
    }

    fun confirm(context: Context, content: String, title: String, cancelText: String, okText: String,
                onCancel: View.OnClickListener, onOk: View.OnClickListener) {
        // Each button passes its listener the dialog's own Button, looked up by the which value
        // the click reports. AlertDialog closes itself after either button.
        AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(cancelText) { d, which -> onCancel.onClick((d as AlertDialog).getButton(which)) }
                .setPositiveButton(okText) { d, which -> onOk.onClick((d as AlertDialog).getButton(which)) }
                .show()
    }
}
