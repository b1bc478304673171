/*
 * Drives the login, register and find-password screens under Robolectric against the shared test
 * server, filling one input at a time so that each tap trips the next check, and reads the toast
 * each tap leaves through toastAfter. Local checks show string resources; the server's refusals
 * come back as its own message text. The request test swaps the Retrofit client three times
 * (recording URLs, an unknown path, a closed port) and restores the real base URL in a finally
 * block, because later tests in the run share that client. Constant.appToken is global state: the
 * tests set it and the screens read it.
 */
package com.dalvorio.freestore.login

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Looper
import android.view.View
import com.dalvorio.common.network.OkHttpClientUtil
import com.dalvorio.common.network.RetrofitHelper
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.ui.login.findPwd.FindPasswordActivity
import com.dalvorio.freestore.ui.login.findPwd.FindPasswordViewModel
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.login.login.LoginViewModel
import com.dalvorio.freestore.ui.login.register.RegisterActivity
import com.dalvorio.freestore.ui.login.register.RegisterViewModel
import com.dalvorio.freestore.ui.me.setting.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules of the login, register and find-password screens, and of the requests they send (Step 3). */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest : ServerTest() {

    /** Login: the missing-input toasts in the order the code checks them, then the server's refusals
     *  (success=false) shown as its message; the screen stays and no token is kept. */
    @Test
    fun loginChecksInputThenShowsTheServersRefusals() {
        // newAccount gives a registered phone, so the last refusal comes from the wrong password
        // and not from an unknown account.
        val phone = newAccount()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The real captcha text is read before any tap, so it can be typed once the wrong "ZZZZ"
        // has been refused.
        val code = captcha(ViewModelProviders.of(login)[LoginViewModel::class.java].imageCodeData)
        assertEquals(string(R.string.hint_input_phone), toastAfter { login.tap(R.id.btn_login) })
        login.type(R.id.et_input_phone, phone)
        assertEquals(string(R.string.hint_input_pwd), toastAfter { login.tap(R.id.btn_login) })
        // With its spaces this is seven characters, yet it gets the length error below, while the
        // seven-digit "1234567" later reaches the server; so the password is trimmed before its
        // length is checked.
        login.type(R.id.et_input_pwd, " 12345 ")
        assertEquals(string(R.string.hint_input_image_code), toastAfter { login.tap(R.id.btn_login) })
        login.type(R.id.et_input_image_code, "ZZZZ")
        // The wrong captcha is only refused by the server after the length is fixed, so the length
        // check runs locally before any request.
        assertEquals(string(R.string.pwd_length_error), toastAfter { login.tap(R.id.btn_login) })
        login.type(R.id.et_input_pwd, "123456")
        assertEquals("图形验证码错误", toastAfter { login.tap(R.id.btn_login) })
        login.type(R.id.et_input_image_code, code)
        // This differs from "123456", the password logIn uses by default with accounts from
        // newAccount, so the server refuses the account.
        login.type(R.id.et_input_pwd, "1234567")
        assertEquals("账号或密码错误", toastAfter { login.tap(R.id.btn_login) })
        assertFalse(login.isFinishing)
        // A refused login keeps no token, so the global token stays empty.
        assertEquals("", Constant.appToken)
    }

    /** Step 3: every request carries the token and the language; status 300 shows only the
     *  login-status toast; an HTTP error shows "[code]..." (the captcha then keeps its error marker);
     *  a refused connection shows the time-out text. */
    @Test
    fun requestsCarryTokenAndLanguageAndErrorsShowTheirTexts() {
        // The server's base URL comes from a system property; it is reused to rebuild the client
        // below and to restore it in finally.
        val base = System.getProperty("freestore.server")
        val urls = ArrayList<String>()
        try {
            // The token is obtained before the recording client is installed, so the login call
            // itself is not in urls.
            val token = loginAs(newAccount())
            // The interceptor records each request's full URL and then passes the request on
            // unchanged.
            RetrofitHelper.init(base, OkHttpClientUtil.init().newBuilder()
                    .addInterceptor { urls.add(it.request().url().toString()); it.proceed(it.request()) }.build())
            val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
            // The phone number only becomes visible once settings has its user-info answer, so at
            // least one request has gone through the interceptor by then.
            waitFor { setting.view<View>(R.id.tv_phone_number).visibility == View.VISIBLE }
            assertTrue(urls.isNotEmpty())
            // Token and language are checked in the URL, so they travel as query parameters.
            urls.forEach { assertTrue(it, it.contains("language=zh_CN") && it.contains("v_zwsk=$token")) }

            Constant.appToken = "stale"
            // The controller is built without setup so that onCreate, and the request it sends
            // with the unknown token, run inside toastAfter after the toast reset.
            val stale = Robolectric.buildActivity(SettingActivity::class.java)
            assertEquals(string(R.string.login_status_error), toastAfter { stale.setup() })
            assertEquals(View.INVISIBLE, stale.get().view<View>(R.id.tv_phone_number).visibility)

            Constant.appToken = ""
            // Appending "gone/" makes every path unknown, so the server answers 404; the captcha
            // load then posts the key "errorImageCode" instead of leaving the value null.
            RetrofitHelper.init(base + "gone/", OkHttpClientUtil.init())
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            val data = ViewModelProviders.of(login)[LoginViewModel::class.java].imageCodeData
            waitFor { data.value != null }
            assertEquals("errorImageCode", data.value!!.key)
            // Phone, password and code are all filled so the local checks pass and the tap reaches
            // the network.
            login.type(R.id.et_input_phone, "13900000000")
            login.type(R.id.et_input_pwd, "123456")
            login.type(R.id.et_input_image_code, "ABCD")
            assertEquals("[404]网络异常，请稍后重试", toastAfter { login.tap(R.id.btn_login) })
            // Nothing listens on port 1 of the loopback address, so the connection is refused; the
            // app still shows its time-out text.
            RetrofitHelper.init("http://127.0.0.1:1/", OkHttpClientUtil.init())
            assertEquals(string(R.string.network_time_out), toastAfter { login.tap(R.id.btn_login) })
        } finally {
            // Restores the real client even when an assertion failed, because later tests reuse
            // it.
            RetrofitHelper.init(base, OkHttpClientUtil.init())
        }
    }

    /** Register: the SMS button's checks, the server's refusals, the countdown that ignores taps and
     *  ends after 60 s; the register button's checks in order; a cancelled scan, a code without
     *  "UID" or one that is not JSON changes nothing. */
    @Test
    fun registerChecksInputCountdownAndScans() {
        val reg = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        val code = captcha(ViewModelProviders.of(reg)[RegisterViewModel::class.java].getImageCodeData())
        // The register screen uses hint_input_phone1, not the login screen's hint_input_phone.
        assertEquals(string(R.string.hint_input_phone1), toastAfter { reg.tap(R.id.btn_send_sms_code) })
        // A registered phone passes the local check; once the captcha is right, the server refuses
        // it as already registered.
        reg.type(R.id.et_input_phone, newAccount())
        assertEquals(string(R.string.hint_input_image_code1), toastAfter { reg.tap(R.id.btn_send_sms_code) })
        reg.type(R.id.et_input_image_code, "ZZZZ")
        // The server checks the captcha before checking whether the phone is registered.
        assertEquals("图形验证码错误", toastAfter { reg.tap(R.id.btn_send_sms_code) })
        reg.type(R.id.et_input_image_code, code)
        assertEquals("该手机号已注册", toastAfter { reg.tap(R.id.btn_send_sms_code) })
        val phone = freshPhone()
        reg.type(R.id.et_input_phone, phone)
        reg.tap(R.id.btn_send_sms_code)
        waitFor { reg.text(R.id.btn_send_sms_code) == "60 S" }
        // The code sent for the fresh phone is read now, so the tap during the countdown can be
        // shown not to send a new one.
        val sms = server.smsCode(phone, "1")
        reg.tap(R.id.btn_send_sms_code)
        // idleFor advances the main looper's clock; after one more second the server still holds
        // the same code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(sms, server.smsCode(phone, "1"))
        // Another 60 seconds, 61 in all, ends the countdown and restores the button's label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(string(R.string.send_sms_code), reg.text(R.id.btn_send_sms_code))

        reg.type(R.id.et_input_phone, "")
        assertEquals(string(R.string.hint_input_phone1), toastAfter { reg.tap(R.id.btn_register) })
        reg.type(R.id.et_input_phone, phone)
        reg.type(R.id.et_input_image_code, "")
        assertEquals(string(R.string.hint_input_image_code1), toastAfter { reg.tap(R.id.btn_register) })
        reg.type(R.id.et_input_image_code, code)
        assertEquals(string(R.string.hint_sms_code), toastAfter { reg.tap(R.id.btn_register) })
        // "abc" passes the local SMS check, so the code's format is not checked locally; only the
        // server refuses it.
        reg.type(R.id.et_input_sms_code, "abc")
        assertEquals(string(R.string.hint_set_pwd), toastAfter { reg.tap(R.id.btn_register) })
        // Five characters get the length error; the six-character "123456" passes.
        reg.type(R.id.et_input_pwd, "12345")
        assertEquals(string(R.string.pwd_length_error), toastAfter { reg.tap(R.id.btn_register) })
        reg.type(R.id.et_input_pwd, "123456")
        assertEquals("短信验证码错误", toastAfter { reg.tap(R.id.btn_register) })
        assertFalse(reg.isFinishing)

        // The invite field is cleared so that each scan's effect shows as a change from "".
        reg.type(R.id.et_input_invite_code, "")
        reg.tap(R.id.btn_scan)
        val scan = shadowOf(reg).nextStartedActivityForResult.intent
        // A cancelled scan with no data changes nothing, and the next tap can start a new scan.
        shadowOf(reg).receiveResult(scan, Activity.RESULT_CANCELED, null)
        reg.tap(R.id.btn_scan)
        // Valid JSON whose "UID" is empty still leaves the field empty.
        shadowOf(reg).receiveResult(shadowOf(reg).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("SCAN_RESULT", "{\"name\":\"shop\",\"UID\":\"\"}"))
        assertEquals("", reg.text(R.id.et_input_invite_code))
        reg.tap(R.id.btn_scan)
        // A result that is not JSON leaves the field empty as well.
        shadowOf(reg).receiveResult(shadowOf(reg).nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().putExtra("SCAN_RESULT", "https://example.com/shop"))
        assertEquals("", reg.text(R.id.et_input_invite_code))
    }

    /** Find password: the SMS button's checks and the server's refusal of an unknown phone; the confirm
     *  button's checks in order and the server's refusal of a wrong SMS code. */
    @Test
    fun findPasswordChecksInputAndTheServersRefusals() {
        // Find password checks the phone the other way round from register: an unregistered phone
        // is refused.
        val find = Robolectric.buildActivity(FindPasswordActivity::class.java).setup().get()
        val code = captcha(ViewModelProviders.of(find)[FindPasswordViewModel::class.java].imageCodeData)
        assertEquals(string(R.string.hint_input_phone1), toastAfter { find.tap(R.id.btn_send_sms_code) })
        find.type(R.id.et_input_phone, freshPhone())
        assertEquals(string(R.string.hint_input_image_code1), toastAfter { find.tap(R.id.btn_send_sms_code) })
        find.type(R.id.et_input_image_code, code)
        assertEquals("该手机号未注册", toastAfter { find.tap(R.id.btn_send_sms_code) })

        // The confirm checks start again from an empty phone; the image code typed above is still
        // filled.
        find.type(R.id.et_input_phone, "")
        assertEquals(string(R.string.hint_input_phone1), toastAfter { find.tap(R.id.btn_confirm) })
        find.type(R.id.et_input_phone, newAccount())
        assertEquals(string(R.string.hint_sms_code), toastAfter { find.tap(R.id.btn_confirm) })
        find.type(R.id.et_input_sms_code, "abc")
        // The password hint here is hint_input_new_pwd, where register uses hint_set_pwd.
        assertEquals(string(R.string.hint_input_new_pwd), toastAfter { find.tap(R.id.btn_confirm) })
        find.type(R.id.et_input_pwd, "12345")
        assertEquals(string(R.string.pwd_length_error), toastAfter { find.tap(R.id.btn_confirm) })
        find.type(R.id.et_input_pwd, "123456")
        // An SMS code never sent is refused by the server, and the screen stays open.
        assertEquals("短信验证码错误", toastAfter { find.tap(R.id.btn_confirm) })
        assertFalse(find.isFinishing)
    }
}
