/*
 * Settings screen whose entries send the user either to the login screen or to a login-password,
 * pay-password or receiving-address screen, depending on whether Constant.appToken is empty. Two
 * view models back it: SettingViewModel sends the server logout, and UserInfoViewModel fetches the
 * account, whose LiveData fills the phone-number text and reveals the logout button. initViewModel
 * has to have run before initData or onResume fetch, because both fetches go through the nullable
 * userViewModel and are skipped while it is null. Logging out clears the in-memory token and its
 * stored preference, then hands off to LoginActivity.startReLogin.
 */
package com.dalvorio.freestore.ui.me.setting

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View

import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.me.me.UserInfoViewModel
import com.dalvorio.freestore.ui.me.modifyLoginPwd.ModifyLoginPasswordActivity
import com.dalvorio.freestore.ui.me.modifyPayPwd.ModifyPayPwdActivity
import com.dalvorio.freestore.ui.shoppingCart.selectReceiveAddress.SelectReceiveAddressActivity
import com.dalvorio.freestore.utils.SharedPreferencesUtil
import com.dalvorio.freestore.utils.StringUtils
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.activity_setting.*

class SettingActivity : BaseActivity() {

    private var viewModel: SettingViewModel? = null
    private var userViewModel: UserInfoViewModel? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        //lightStatusBar,设置字体颜色为黑色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            // This is an assignment, not an OR, so any other system UI flags already on the decor
            // view are cleared and only the light-status-bar flag remains; below API 23 the block
            // is skipped and the bar keeps its default look.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        initToolbar()

        initViewModel()

        // This only hides the button for a guest. For a logged-in user the button keeps its layout
        // visibility until the user-data observer sets it visible.
        if (Constant.appToken.isEmpty()) {
            //隐藏退出登录按钮
            btn_logout?.visibility = View.GONE
        }
        // Each entry checks the token when it is clicked, not when the listener is set, so a login
        // completed on another screen takes effect without recreating this one.
        btn_login_pwd?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(this)
            } else {
                startActivity(Intent(this, ModifyLoginPasswordActivity::class.java))
            }
        }

        btn_pay_pwd?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(this)
            } else {
                startActivity(Intent(this, ModifyPayPwdActivity::class.java))
            }
        }

        btn_receiver_address?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(this)
            } else {
                val intent = Intent(this@SettingActivity , SelectReceiveAddressActivity::class.java)
                // This extra marks the launch as coming from settings; what it changes is decided
                // by SelectReceiveAddressActivity.
                intent.putExtra("IS_FROM_SETTING" , true)
                startActivity(intent)
            }
        }

        btn_logout?.setOnClickListener {
            // The server logout call is built first, while the token it carries is still set; its
            // result is not waited for, so local logout takes effect whatever the request returns.
            viewModel?.logout(this)
            //清空token并删除本地存储
            Constant.appToken = ""
            SharedPreferencesUtil.clear(App.appContext, "appTokenCacheName")
            LoginActivity.startReLogin(this)
        }
    }

    override fun initData() {
        super.initData()

        if (Constant.appToken.isNotEmpty()) {
            // The spinner is not dismissed here; the isComplete observer in initViewModel hides it
            // when the fetch finishes.
            UiUtil.showLoading(this)
            userViewModel?.getUserInfo(this)
        }
    }

    override fun onResume() {
        super.onResume()

        // This refreshes the account on every return to the screen, without showing a loading
        // indicator.
        if (Constant.appToken.isNotEmpty()) {
            userViewModel?.getUserInfo(this)
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(SettingViewModel::class.java)
        userViewModel = ViewModelProviders.of(this).get(UserInfoViewModel::class.java)
        // Any emission, even one with null data, makes the phone number and the logout button
        // visible; a null account is passed to hidePhoneNum as null.
        userViewModel?.getUserData()?.observe(this, Observer {
            tv_phone_number?.text = StringUtils.hidePhoneNum(it?.data?.account)
            tv_phone_number?.visibility = View.VISIBLE
            btn_logout?.visibility = View.VISIBLE
        })
        // Loading is hidden on every completion signal, so this also runs after onResume fetches
        // that never showed it.
        userViewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
        })
    }

    private fun initToolbar() {
        custom_toolbar?.setBackgroundColor(ContextCompat.getColor(App.appContext, R.color.colorWhite))

        btn_toolbar_left?.setOnClickListener {
            finish()
        }
        tv_toolbar_title?.text = getString(R.string.setting)
    }
}
