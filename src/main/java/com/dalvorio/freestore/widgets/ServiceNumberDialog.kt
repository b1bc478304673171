/*
 * A titleless dialog that shows one phone number with cancel and call buttons. Call builds a tel:
 * URI from the number, starts the dial intent through the given activity, and then closes the
 * dialog.
 */
package com.dalvorio.freestore.widgets

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import com.dalvorio.freestore.R

/**
 * Shows the customer-service number; "call" opens the dialer with it.
 */
class ServiceNumberDialog(context: Context, private val serviceNumber: String, private val activity: Activity) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_service_number)
        findViewById<TextView>(R.id.tv_service_number)?.text = serviceNumber
        findViewById<View>(R.id.btn_cancel)?.setOnClickListener { dismiss() }
        findViewById<View>(R.id.btn_call)?.setOnClickListener {
            // ACTION_DIAL only fills in the dialer and does not place the call. A number 12345678
            // becomes tel:12345678.
            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$serviceNumber")))
            dismiss()
        }
    }
}
