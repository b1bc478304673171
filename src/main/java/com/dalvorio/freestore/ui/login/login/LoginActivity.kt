/*
 * Shows the login form, checks the input locally and hands the account, password and captcha to
 * LoginViewModel, whose LiveData results drive the screen. A captcha image is requested in
 * initData and whenever the image is tapped, and each result's key is kept so the login request
 * can pair the typed code with that image. On a successful login the token is stored in memory and
 * in shared preferences. The screen then either restarts MainActivity in a fresh task or simply
 * closes, depending on isReLogin. A loading dialog is shown before each request and hidden when
 * the view model signals completion.
 */
package com.dalvorio.freestore.ui.login.login

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.View
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.ui.login.findPwd.FindPasswordActivity
import com.dalvorio.freestore.ui.login.register.RegisterActivity
import com.dalvorio.freestore.utils.SharedPreferencesUtil
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {

    private var viewModel: LoginViewModel? = null
    // True for a forced re-login or when the extra is missing; decides whether leaving starts a
    // new MainActivity task or returns to the caller.
    private var isReLogin = true
    // Key of the captcha currently shown; sent as codeKey and replaced on every new captcha
    // result, so it stays paired with the visible image.
    private var imageCodeKey = "";

    override fun getLayoutId(): Int {
        return R.layout.activity_login;
    }

    companion object {
        fun startReLogin(context: Context?) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra("isReLogin", true)
            // Clearing the task removes every screen behind login, which is why leaving a re-login
            // has to start MainActivity again instead of finishing.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            context?.startActivity(intent)
        }

        fun startLogin(context: Context?) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra("isReLogin", false)
            context?.startActivity(intent)
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        //设置状态栏字体颜色为黑色
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val decorView = getWindow().getDecorView();
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        // Defaults to true, so an intent without the extra behaves like startReLogin.
        isReLogin = intent.getBooleanExtra("isReLogin", true)

        initToolbar()

        // The click listeners below call through viewModel and do nothing while it is still null.
        initViewModel()

        btn_find_pwd?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@LoginActivity, FindPasswordActivity::class.java))
            }
        })

        btn_get_image_code?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the image fetches a new captcha; the isComplete observer hides the
                // loading dialog again.
                UiUtil.showLoading(this@LoginActivity)
                viewModel?.getImageCode(this@LoginActivity)
            }
        })

        btn_login?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Checks run in the order phone, password, captcha, password length, and stop at
                // the first failure so only one toast appears.
                if (et_input_phone?.text?.trim().toString().isEmpty()) {
                    ToastUtil.showToast(App.appContext,getString(R.string.hint_input_phone))
                    return
                }

                if (et_input_pwd?.text?.trim().toString().isEmpty()) {
                    ToastUtil.showToast(App.appContext,getString(R.string.hint_input_pwd))
                    return
                }

                if (et_input_image_code?.text?.trim().toString().isEmpty()) {
                    ToastUtil.showToast(App.appContext,getString(R.string.hint_input_image_code))
                    return
                }

                // Length is measured after trimming, e.g. "  abc12 " becomes "abc12" with 5
                // characters and is rejected, while "abc123" passes.
                if (et_input_pwd?.text?.trim().toString().length < 6) {
                    ToastUtil.showToast(App.appContext,getString(R.string.pwd_length_error))
                    return
                }

                UiUtil.showLoading(this@LoginActivity)

                val hashMap: HashMap<String, String> = hashMapOf()
                hashMap["account"] = et_input_phone?.text?.trim().toString()
                hashMap["password"] = et_input_pwd?.text?.trim().toString()
                hashMap["code"] = et_input_image_code?.text?.trim().toString()
                // Pairs the typed code with the captcha it answers; it holds the key from the last
                // imageCodeData value, or an empty string if that value had none.
                hashMap["codeKey"] = imageCodeKey

                viewModel?.login(hashMap, this@LoginActivity)


            }
        })
    }

    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        viewModel?.getImageCode(this)
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this)[LoginViewModel::class.java]
        viewModel?.imageCodeData?.observe(this, Observer {
            // Set before the marker check, so the key follows every posted value, failures
            // included.
            imageCodeKey = it?.key ?: ""
            // On the error marker the previous image stays in place.
            if (LoginViewModel.ERROR_IMAGE_CODE != it?.imgCode) {
                // If the data is not a valid image, decodeByteArray returns null and the view is
                // cleared.
                val imageBytes = Base64.decode(it?.imgCode, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                btn_get_image_code?.setImageBitmap(bitmap)
            }
        })

        viewModel?.loginData?.observe(this, Observer {

            // A missing token is stored as an empty string rather than null, both in memory and in
            // the cache below.
            Constant.appToken = it?.data?.token ?: ""

            // Saved under the file name appTokenCacheName and key appToken, so these same names
            // are needed to read it back later.
            SharedPreferencesUtil.saveStr(App.appContext,"appTokenCacheName","appToken",
                    Constant.appToken)

            // Same choice as the back button in initToolbar: a re-login has no task behind it, so
            // MainActivity is started fresh, while a normal login returns to the screen that
            // opened it.
            if (isReLogin) {
                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent);
            } else {
                finish()
            }
        })

        viewModel?.isComplete()?.observe(this, Observer {
            // Hides the dialog opened before a request once the view model posts completion; the
            // posted value itself is ignored.
            UiUtil.hideLoading()
        })
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener {
            if (isReLogin) {
                val intent = Intent(this@LoginActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent);
            } else {
                finish()
            }
        }

        // The right toolbar button is relabelled here and opens registration on top of this
        // screen.
        btn_toolbar_right?.setText(getString(R.string.account_register))
        btn_toolbar_right?.setOnClickListener {
            startActivity(Intent(this@LoginActivity,RegisterActivity::class.java))
        }
    }
}
