/*
 * Lets the user reset their payment password in three steps. First it fetches the account phone
 * number, then it requests an SMS code for that number, and finally it submits the code with a new
 * six-character password. initView wires the views and calls initViewModel, which registers every
 * LiveData observer before initData starts the user-info request. Each request shows a loading
 * dialog first, and an isComplete observer hides it again. A successful password change closes the
 * page.
 */
package com.dalvorio.freestore.ui.me.modifyPayPwd

import android.annotation.SuppressLint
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
import com.dalvorio.freestore.hepler.CountDownHelper
import com.dalvorio.freestore.ui.me.me.UserInfoViewModel
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_modify_pay_pwd.*

/**
 * @Description:    重置支付密码页面
 */
class ModifyPayPwdActivity : BaseActivity() {

    private var userViewModel: UserInfoViewModel? = null
    private var viewModel: ModifyPayPwdViewModel? = null
    // Whether the new password shows as plain text; it starts false, so the field is masked at
    // first.
    private var newShow: Boolean = false
    override fun getLayoutId(): Int {
        return R.layout.activity_modify_pay_pwd
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        //设置亮色状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        initToolbar()

        initViewModel()

        //发送短信验证码
        btn_send_sms_code?.setOnClickListener {
            // A send is allowed only while the button shows its default label. During a countdown,
            // onTick replaces the label with text such as "45 S", so taps are ignored until
            // onFinish restores it.
            if ("${btn_send_sms_code?.text}".equals(getString(R.string.send_sms_code))) {
                UiUtil.showLoading(this)
                val body = HashMap<String, String>()
                // phone stays empty until the user-info observer fills it, so a tap before that
                // response sends an empty account.
                body.put("account", phone)
                body.put("type", "3")
                viewModel?.getSmsCode(body, this)
            }
        }

        //确定按钮点击
        btn_confirm?.setOnClickListener {
            val code = "${et_sms_code?.text?.trim()}"
            if (code.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_input_sms_code))
                return@setOnClickListener
            }

            val payPwd = "${et_pay_pwd?.text?.trim()}"
            // After trimming, the input must be exactly six characters; for example, "12345" or
            // "1234567" shows the notice and sends no request.
            if (payPwd.isEmpty() || payPwd.length != 6) {
                ToastUtil.showToast(App.appContext, getString(R.string.notic_pay_pwd))
                return@setOnClickListener
            }

            UiUtil.showLoading(this)

            val request = HashMap<String, String>()
            request["smsCode"] = code
            request["payPwd"] = payPwd

            viewModel?.modifyPassword(request, this)
        }

        btn_new_eyes.setOnClickListener {
            // Each tap flips the state. From false (masked), the first tap gives true, plain text
            // and a selected eye button; the next tap masks the field again.
            newShow = !newShow
            et_pay_pwd.transformationMethod =
                if (newShow)
                    HideReturnsTransformationMethod.getInstance()
                else
                    PasswordTransformationMethod.getInstance()
            btn_new_eyes.isSelected = newShow
        }
    }

    override fun initData() {
        super.initData()

        //请求用户手机号
        UiUtil.showLoading(this)
        // This relies on initView having already run initViewModel; otherwise userViewModel is
        // still null, this call does nothing and the loading dialog stays shown.
        userViewModel?.getUserInfo(this)
    }

    private var phone = ""
    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(ModifyPayPwdViewModel::class.java)

        // Each successful send starts a new countdown of COUNT_DOWN_TIME_PAY_PWD (60 000 ms) under
        // COUNT_DOWN_KEY_PAY_PWD. onTick writes the remaining seconds into the send button.
        viewModel?.isSmsCodeSend?.observe(this, Observer {
            CountDownHelper(
                object : CountDownHelper.ICountDownListener {
                    @SuppressLint("SetTextI18n")
                    override fun onTick(secondUntilFinished: Long) {
                        btn_send_sms_code?.text = "$secondUntilFinished S"
                    }

                    override fun onFinish() {
                        btn_send_sms_code?.text = getString(R.string.send_sms_code)
                    }
                },
                COUNT_DOWN_TIME_PAY_PWD,
                COUNT_DOWN_KEY_PAY_PWD
            ).startCountDown()
        })

        // Hides the loading dialog shown before either the SMS or the password request once this
        // view model reports completion.
        viewModel?.isComplete()?.observe(this, Observer { UiUtil.hideLoading() })

        // Only a successful change closes the page; on failure the view model shows a toast and
        // the page stays open.
        viewModel?.isModifyPassword?.observe(this, Observer {
            finish()
        })

        //请求用户手机号
        userViewModel = ViewModelProviders.of(this).get(UserInfoViewModel::class.java)
        userViewModel?.userData?.observe(this, Observer {
            // A missing response, data or account falls back to an empty string.
            phone = it?.data?.account ?: ""
        })
        userViewModel?.isComplete()?.observe(this, Observer { UiUtil.hideLoading() })
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener { finish() }
        tv_toolbar_title?.text = getString(R.string.modify_pay_pwd)
    }

    companion object {
        const val COUNT_DOWN_TIME_PAY_PWD: Long = 60 * 1000
        const val COUNT_DOWN_KEY_PAY_PWD = "PAY_PWD_COUNT_DOWN"
    }
}
