/*
 * Collects an old and a new password, checks them locally and passes them to
 * ModifyPasswordViewModel to be sent. On confirm it shows a loading indicator before calling
 * modifyPassword. The view model's isComplete LiveData hides that indicator, and isModifyPassword
 * closes the screen. Two eye buttons switch each field between masked and plain text, with the
 * oldShow and newShow flags holding the current state.
 */
package com.dalvorio.freestore.ui.me.modifyLoginPwd

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Build
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_modify_login_password.*

class ModifyLoginPasswordActivity : BaseActivity() {
    private var viewModel: ModifyPasswordViewModel? = null
    // Whether the new-password field currently shows plain text; btn_new_eyes flips it and copies
    // it into the button's selected state, while oldShow does the same for the old-password field.
    private var newShow: Boolean = false
    private var oldShow: Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_modify_login_password

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR is only available from API 23 (M), so older devices keep
        // the default status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dark status bar icons on a light background
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        initToolbar()
        // Assigns viewModel and registers its observers; the confirm handler below calls
        // modifyPassword through this field.
        initViewModel()

        btn_confirm?.setOnClickListener {
            val oldPwd = et_old_pwd?.text?.trim().toString()
            if (oldPwd.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_input_old_pwd))
                return@setOnClickListener
            }

            val newPwd = et_new_pwd?.text?.trim().toString()
            if (newPwd.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_input_new_pwd))
                return@setOnClickListener
            }
            // Lengths are measured after trimming, so "  abc12  " counts as 5 characters and is
            // rejected; both passwords need at least 6.
            if (oldPwd.length < 6 || newPwd.length < 6) {
                ToastUtil.showToast(App.appContext, getString(R.string.pwd_length_error))
                return@setOnClickListener
            }

            // The loading indicator stays up until the view model posts isComplete.
            UiUtil.showLoading(this@ModifyLoginPasswordActivity)
            // The keys oldPass and newPass become the fields of the request body sent by the view
            // model.
            val map = HashMap<String, String>()
            map["oldPass"] = oldPwd
            map["newPass"] = newPwd
            viewModel?.modifyPassword(map, this@ModifyLoginPasswordActivity)
        }

        btn_old_eyes.setOnClickListener {
            oldShow = !oldShow
            // HideReturnsTransformationMethod shows the text as typed, and
            // PasswordTransformationMethod masks it; fields start masked because oldShow starts
            // false.
            et_old_pwd.transformationMethod = if (oldShow) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
            btn_old_eyes.isSelected = oldShow
        }
        btn_new_eyes.setOnClickListener {
            newShow = !newShow
            et_new_pwd.transformationMethod = if (newShow) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
            btn_new_eyes.isSelected = newShow
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(ModifyPasswordViewModel::class.java)
        viewModel?.let {
            // Any emitted value closes the screen, since the Boolean itself is never read.
            it.isModifyPassword.observe(this, Observer {
                finish()
            })
            it.isComplete.observe(this, Observer {
                UiUtil.hideLoading()
            })
        }
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener {
            finish()
        }

        tv_toolbar_title?.text = getString(R.string.modify_login_pwd)
    }
}
