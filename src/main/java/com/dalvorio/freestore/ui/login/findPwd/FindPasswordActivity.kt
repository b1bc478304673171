/*
 * Runs the reset-password screen. It loads a captcha image on opening, sends an SMS code once the
 * phone and captcha are filled in, and then submits the new password. The button handlers check
 * their inputs, show the loading dialog and call FindPasswordViewModel. The LiveData observers set
 * up in initViewModel decode the captcha, start the one-minute resend countdown, close the screen
 * on success and hide the loading dialog. imageCodeKey ties both requests to the captcha last
 * shown.
 */
package com.dalvorio.freestore.ui.login.findPwd

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.hepler.CountDownHelper
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_find_password.*

class FindPasswordActivity : BaseActivity() {

    // Null until initViewModel runs. Every call goes through ?., so a call made earlier does
    // nothing.
    private var viewModel: FindPasswordViewModel? = null

    // Key of the captcha on screen. It is sent with both the SMS request and the reset. It is
    // empty when the posted data or its key is null.
    private var imageCodeKey: String = ""

    // 60 000 ms gives a countdown starting at 60: a first tick with about 59 998 ms left reports
    // (59998 + 999) / 1000 = 60 seconds.
    companion object {
        //发送验证码倒计时时间
        const val COUNT_DOWN_TIME_FIND_PWD: Long = 1000 * 60

        //发送验证码倒计时唯一性key
        const val COUNT_DOWN_KEY_FIND_PWD = "FIND_PWD_COUNT_DOWN"
    }

    override fun getLayoutId(): Int = R.layout.activity_find_password

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dark status-bar icons, set only from API 23, where the flag exists.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        btn_toolbar_left?.setOnClickListener { finish() }

        initViewModel()

        // Tapping the captcha image fetches a new one. Its observer replaces both the image and
        // imageCodeKey.
        btn_get_image_code?.setOnClickListener {
            UiUtil.showLoading(this)
            viewModel?.getImageCode(this)
        }

        btn_send_sms_code?.setOnClickListener {
            // While the countdown runs the button shows "N S", so taps are ignored.
            if (btn_send_sms_code?.text.toString() != getString(R.string.send_sms_code)) return@setOnClickListener

            val phone = et_input_phone?.text?.trim().toString()
            if (phone.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_input_phone1))
                return@setOnClickListener
            }
            val imgCode = et_input_image_code?.text?.trim().toString()
            if (imgCode.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_input_image_code1))
                return@setOnClickListener
            }

            // The SMS request carries the captcha text and its key, so the server can check the
            // captcha before sending.
            UiUtil.showLoading(this)
            val params = HashMap<String, String>()
            params["account"] = phone
            params["code"] = imgCode
            params["codekey"] = imageCodeKey
            params["type"] = "2"        //type=2 忘记密码验证码
            viewModel?.getSmsCode(params, this)
        }

        btn_confirm?.setOnClickListener {
            val phone = et_input_phone?.text?.trim().toString()
            if (phone.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_input_phone1))
                return@setOnClickListener
            }
            val smsCode = et_input_sms_code?.text?.trim().toString()
            if (smsCode.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_sms_code))
                return@setOnClickListener
            }
            val pwd = et_input_pwd?.text?.trim().toString()
            if (pwd.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_input_new_pwd))
                return@setOnClickListener
            }
            // The length check is on the trimmed text, which is also what gets submitted. For
            // example, " 12345 " trims to 5 characters and is rejected.
            if (pwd.length < 6) {
                ToastUtil.showToast(App.appContext, getString(R.string.pwd_length_error))
                return@setOnClickListener
            }

            UiUtil.showLoading(this)
            val params = HashMap<String, String>()
            params["account"] = phone
            // The reset sends the captcha text and key again along with the SMS code.
            params["code"] = et_input_image_code?.text?.trim().toString()
            params["codeKey"] = imageCodeKey
            params["smsCode"] = smsCode
            params["password"] = pwd
            viewModel?.findPassword(params, this)
        }
    }

    // Loads the first captcha as soon as the screen opens. The isComplete observer hides the
    // loading dialog.
    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        viewModel?.getImageCode(this)
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(FindPasswordViewModel::class.java)
        viewModel?.imageCodeData?.observe(this, Observer {
            imageCodeKey = it?.key ?: ""
            // On the error marker the previous image stays in place.
            if (FindPasswordViewModel.ERROR_IMAGE_CODE != it?.imgCode) {
                // imgCode holds Base64 image bytes. decodeByteArray returns null for bytes it
                // can't decode, which leaves the button with no image.
                val decode = Base64.decode(it?.imgCode, Base64.DEFAULT)
                btn_get_image_code?.setImageBitmap(BitmapFactory.decodeByteArray(decode, 0, decode.size))
            }
        })

        // Each emission starts a fresh countdown. CountDownHelper cancels any timer already
        // running under COUNT_DOWN_KEY_FIND_PWD, so sending again restarts from 60.
        viewModel?.isSmsCodeSend?.observe(this, Observer {
            CountDownHelper(object : CountDownHelper.ICountDownListener {
                override fun onTick(secondUntilFinished: Long) {
                    btn_send_sms_code?.text = "$secondUntilFinished S"
                }

                override fun onFinish() {
                    // Restoring exactly the send_sms_code text re-enables sending, because the tap
                    // handler compares the label against that string.
                    btn_send_sms_code?.text = getString(R.string.send_sms_code)
                }
            }, COUNT_DOWN_TIME_FIND_PWD, COUNT_DOWN_KEY_FIND_PWD).startCountDown()
        })

        // The screen closes once the reset succeeds.
        viewModel?.isFindPassword?.observe(this, Observer {
            finish()
        })

        // Hides the loading dialog that each request above opened.
        viewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
        })
    }
}
