/*
 * A titleless update prompt that reads the version number and update text from the shared
 * Constant.updateAppData when it is created. The update button hands the download address to
 * whatever app handles ACTION_VIEW for it, through the given activity, and then closes. A null
 * context fails at construction on the non-null assertion.
 */
package com.dalvorio.freestore.widgets

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.Window
import android.widget.TextView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.constant.Constant

/**
 * New-version prompt built from Constant.updateAppData; "update" opens the download address.
 */
class UpdateAppDialog(context: Context?, private val activity: FragmentActivity?) : Dialog(context!!) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_update_app)
        // Read once, when the dialog is first created, so changes made to Constant.updateAppData
        // afterwards are not shown by this instance.
        val data = Constant.updateAppData?.data
        findViewById<TextView>(R.id.tv_version)?.text = data?.versionNumber?.toString()
        findViewById<TextView>(R.id.tv_content)?.text = data?.updateContent
        findViewById<View>(R.id.btn_cancel)?.setOnClickListener { dismiss() }
        findViewById<View>(R.id.btn_update)?.setOnClickListener {
            val address = data?.androidDownloadAddress
            // With a missing or empty address, or a null activity, nothing is opened, but the
            // dialog still closes.
            if (!address.isNullOrEmpty()) {
                activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(address)))
            }
            dismiss()
        }
    }
}
