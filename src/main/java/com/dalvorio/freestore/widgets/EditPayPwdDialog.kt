/*
 * A titleless dialog with the keyboard forced open. It watches the password field and passes the
 * text to the listener whenever the text is exactly six characters long. The dialog does not
 * dismiss itself after the callback; the close button or the caller must do that.
 */
package com.dalvorio.freestore.widgets

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import com.dalvorio.freestore.R

/**
 * Asks for the six-digit pay password and reports it once the sixth digit is typed.
 */
class EditPayPwdDialog(context: Context, private val onEditPayCompleteListener: OnEditPayCompleteListener) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView, otherwise Android throws when the
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_edit_pay_pwd)
        // Asks for the soft keyboard to be visible as soon as the window gets focus, so digits can
        // be typed at once.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        findViewById<View>(R.id.btn_close)?.setOnClickListener { dismiss() }
        findViewById<EditText>(R.id.et_pwd)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Fires on every change that leaves six characters, so deleting a digit and typing
                // it again reports the password a second time.
                if (s?.length == PWD_LENGTH) onEditPayCompleteListener.onEditPayComplete(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    interface OnEditPayCompleteListener {
        fun onEditPayComplete(pwd: String)
    }

    companion object {
        private const val PWD_LENGTH = 6
    }
}
