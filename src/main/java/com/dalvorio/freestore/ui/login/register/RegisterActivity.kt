/*
 * Runs the account registration screen: on open it asks RegisterViewModel for an image captcha,
 * and the LiveData observers set up in initViewModel react to each result. The captcha observer
 * stores the returned key and shows the Base64 image, and that key goes with both the SMS code
 * request and the register request. A successful SMS send starts a countdown on the send button,
 * which blocks a resend until it ends. Each request first shows a loading dialog, and the
 * isComplete observer hides it. Scanning a QR code can fill the invite code from its UID field.
 */
package com.dalvorio.freestore.ui.login.register

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View

import com.google.zxing.integration.android.IntentIntegrator
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.hepler.CountDownHelper
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.activity_register.*

import org.json.JSONException
import org.json.JSONObject

class RegisterActivity : BaseActivity() {

    private var viewModel: RegisterViewModel? = null

    /**
     * Stays empty until the first captcha result arrives and is replaced on every refresh, so
     * requests always carry the key of the image currently shown.
     */
    private var imageCodeKey: String = ""

    companion object {

        //发送验证码倒计时时间
        const val COUNT_DOWN_TIME_REGISTER: Long = 1000 * 60

        //发送验证码倒计时唯一性key
        const val COUNT_DOWN_KEY_REGISTER = "REGISTER_COUNT_DOWN"

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        // The light status bar flag needs API 23. Assigning it replaces any system UI flags set
        // earlier on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {                 //修改状态栏
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = option
        }

        initToolbar()

        initViewModel()

        btn_get_image_code?.setOnClickListener {
            viewModel?.getImageCode(this)
        }

        btn_send_sms_code?.setOnClickListener {
            // While the countdown runs, the button shows something like "42 S", so any click is
            // ignored until onFinish restores the original label.
            val currentText = btn_send_sms_code?.text.toString()
            if (currentText != getString(R.string.send_sms_code)) return@setOnClickListener

            val phone = et_input_phone?.text?.trim().toString()
            if (phone.isEmpty()) {                          //判断手机号是否为空
                ToastUtil.showToast(App.appContext, getString(R.string.hint_input_phone1))
                return@setOnClickListener
            }

            val imgCode = et_input_image_code?.text?.trim().toString()
            if (imgCode.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_input_image_code1))
                return@setOnClickListener
            }

            // The isComplete observer hides this again.
            UiUtil.showLoading(this)

            val params = HashMap<String, String>()
            params["account"] = phone
            params["code"] = imgCode
            params["codekey"] = imageCodeKey
            params["type"] = "1"        //type=1 注册验证码

            viewModel?.getSmsCode(params, this)
        }

        btn_register?.setOnClickListener {
            val phone = et_input_phone?.text?.trim().toString()
            if (phone.isNullOrEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_input_phone1))
                return@setOnClickListener
            }

            val imgCode = et_input_image_code?.text?.trim().toString()
            if (imgCode.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_input_image_code1))
                return@setOnClickListener
            }

            val smsCode = et_input_sms_code?.text?.trim().toString()
            if (smsCode.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_sms_code))
                return@setOnClickListener
            }

            val pwd = et_input_pwd?.text?.trim().toString()
            if (pwd.isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_set_pwd))
                return@setOnClickListener
            }

            // Length is checked after trimming, so "  abcde  " counts as 5 characters and is
            // rejected.
            if (pwd.length < 6) {
                ToastUtil.showToast(App.appContext, getString(R.string.pwd_length_error))
                return@setOnClickListener
            }

            UiUtil.showLoading(this)

            val params = HashMap<String, String>()
            params["account"] = phone
            params["code"] = imgCode
            params["codeKey"] = imageCodeKey
            params["smsCode"] = smsCode
            params["password"] = pwd
            // Optional field: sent as an empty string when left blank, and can be filled by
            // scanning.
            params["uid"] = et_input_invite_code?.text?.trim().toString()

            viewModel?.register(params, this)
        }

        btn_scan?.setOnClickListener {
            // Starts an external scan activity, whose result comes back through onActivityResult.
            val scanIntegrator = IntentIntegrator(this)
            scanIntegrator.setOrientationLocked(false)
            scanIntegrator.setBeepEnabled(false)
            scanIntegrator.setPrompt(getString(R.string.hint_scan))
            scanIntegrator.initiateScan()

        }

    }

    override fun initData() {
        super.initData()
        // Loads the first captcha when the screen opens. The loading dialog is hidden through
        // isComplete.
        UiUtil.showLoading(this)
        viewModel?.getImageCode(this)
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(RegisterViewModel::class.java)
        viewModel?.getImageCodeData()?.observe(this, Observer {
            // The key is updated even when the payload is the error marker. A null result gives an
            // empty key.
            imageCodeKey = it?.key ?: ""

            if (RegisterViewModel.ERROR_IMAGE_CODE != it?.imgCode) {               //如果 让验证码数据不是 errorImageCode ，则 进行修改图片操作
                // If the decoded bytes are not a valid image, decodeByteArray returns null and the
                // button image is cleared.
                val decode = Base64.decode(it?.imgCode, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.size)
                btn_get_image_code?.setImageBitmap(bitmap)
            }
        })

        viewModel?.isSmsCodeSend()?.observe(this, Observer {
            // A new helper is created each time a send succeeds. onTick shows the seconds left and
            // onFinish restores the label, which re-enables sending.
            CountDownHelper(object : CountDownHelper.ICountDownListener {
                override fun onTick(secondUntilFinished: Long) {
                    btn_send_sms_code?.text = "$secondUntilFinished S"
                }

                override fun onFinish() {
                    btn_send_sms_code?.text = getString(R.string.send_sms_code)
                }
            }, COUNT_DOWN_TIME_REGISTER, COUNT_DOWN_KEY_REGISTER).startCountDown()
        })

        viewModel?.isRegister()?.observe(this, Observer {
            // A successful registration closes the screen and returns to the previous one.
            finish()
        })

        viewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
        })
    }

    /**
     * 初始化 Toolbar
     */
    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener {
            finish()
        }

        tv_toolbar_title?.text = getString(R.string.welcome_register)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns null for results that did not come from the scanner, so other activity results
        // pass through untouched.
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // The scanner returns null contents when the scan is cancelled, and nothing is changed
        // then, nor for contents that are not JSON.
        if (scanResult != null && scanResult.contents != null) {
            val rawResult = try {
                JSONObject(scanResult.contents)
            } catch (e: JSONException) {
                return
            }
            // Only a non-empty UID replaces the invite code. JSON without that field leaves the
            // field as it was.
            if (rawResult.has("UID")) {
                if (rawResult.getString("UID").isNotEmpty()) {
                    et_input_invite_code?.setText(rawResult.getString("UID"))
                }
            }
        }
    }
}
