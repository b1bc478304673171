package com.dalvorio.freestore.login

import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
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
import com.dalvorio.freestore.utils.SharedPreferencesUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs L1-L8 and the login gates, each run from where the app starts it. */
@RunWith(RobolectricTestRunner::class)
class LoginJobsTest : ServerTest() {

    /** The login screen as the "me" tab's login button opens it. */
    private fun openLogin(): LoginActivity {
        launchOnMeTab().me(R.id.btn_login).performClick()
        return opened(LoginActivity::class.java)
    }

    /** L1: the captcha image loads when the screen opens, and a tap on it loads a new one. */
    @Test
    fun captchaLoadsOnOpenAndRenewsOnTap() {
        val login = openLogin()
        // The view model comes from the activity itself, so this is the instance the screen fills.
        // The captcha key is read from its LiveData.
        val data = ViewModelProviders.of(login)[LoginViewModel::class.java].imageCodeData
        assertNotNull(captcha(data))
        val image = login.view<ImageView>(R.id.btn_get_image_code)
        val shown = image.drawable as BitmapDrawable
        assertTrue(shown.bitmap.width > 0)
        // This key marks the captcha already loaded. Passing it to captcha() makes the wait end
        // only when a different key arrives after the tap.
        val first = data.value!!.key
        image.performClick()
        assertNotNull(captcha(data, first))
        // A new drawable object must replace the old one. The same object would mean the tap
        // reloaded nothing on screen.
        assertNotSame(shown, image.drawable)
    }

    /** L2 (Step 7) and the login gates: "my orders" logged out opens the login; logging in keeps the
     *  token in memory and preferences, closes the login and the "me" tab then shows the account. */
    @Test
    fun loginThroughAGateSavesTheTokenAndReturnsToTheCaller() {
        val phone = newAccount()
        val main = launchOnMeTab()
        main.me(R.id.btn_my_order).performClick()
        val login = opened(LoginActivity::class.java)
        // The default is true, so this passes only when the gate put "isReLogin" explicitly as
        // false.
        assertFalse(login.intent.getBooleanExtra("isReLogin", true))
        // The main screen is paused here so that resume() below runs onResume again. The "me" tab
        // is then expected to show the logged-in phone.
        main.pause()
        login.logIn(phone)
        waitFor { login.isFinishing }
        // The token must be the same in memory and in the "appTokenCacheName" preferences under
        // "appToken".
        assertEquals(Constant.appToken, SharedPreferencesUtil.getStr(RuntimeEnvironment.getApplication(), "appTokenCacheName", "appToken"))
        // The server must also take the token. A token that is saved but refused would still pass
        // the line above.
        assertTrue(accepted(Constant.appToken))
        main.resume()
        // waitFor is needed because the phone appears only after the account is fetched over the
        // network.
        waitFor { (main.me(R.id.tv_user_phone) as TextView).text == phone }
    }

    /** The gates of the "me" tab's settings icon and of the settings entries: logged out, each opens the
     *  login (back to the caller after it); the settings screen then hides "log out". */
    @Test
    fun gatesOpenTheLoginWhenLoggedOut() {
        launchOnMeTab().me(R.id.btn_toolbar_right_image).performClick()
        assertFalse(started(LoginActivity::class.java).getBooleanExtra("isReLogin", true))
        // The settings screen is built directly here, since the tap above only starts the login
        // while logged out.
        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals(android.view.View.GONE, setting.view<TextView>(R.id.btn_logout).visibility)
        // started() uses up one intent per pass. Each entry must therefore start its own login, or
        // the loop fails.
        for (id in listOf(R.id.btn_login_pwd, R.id.btn_pay_pwd, R.id.btn_receiver_address)) {
            setting.tap(id)
            assertFalse(started(LoginActivity::class.java).getBooleanExtra("isReLogin", true))
        }
    }

    /** L3 (Step 6): the toolbar's "register" and "forgot password" open their screens; back closes a
     *  login opened by a gate. */
    @Test
    fun loginLinksToRegisterAndFindPasswordAndBackCloses() {
        val login = openLogin()
        assertEquals(string(R.string.account_register), login.text(R.id.btn_toolbar_right))
        login.tap(R.id.btn_toolbar_right)
        assertEquals(string(R.string.welcome_register), opened(RegisterActivity::class.java).text(R.id.tv_toolbar_title))
        login.tap(R.id.btn_find_pwd)
        val find = opened(FindPasswordActivity::class.java)
        assertNotNull(captcha(ViewModelProviders.of(find)[FindPasswordViewModel::class.java].imageCodeData))
        // The left toolbar button acts as back and finishes the login screen.
        login.tap(R.id.btn_toolbar_left)
        assertTrue(login.isFinishing)
    }

    /** Opens the register screen from the login screen and asks for the SMS code of [phone]. */
    private fun registerUpToSms(phone: String): RegisterActivity {
        openLogin().tap(R.id.btn_toolbar_right)
        val reg = opened(RegisterActivity::class.java)
        reg.type(R.id.et_input_phone, phone)
        reg.type(R.id.et_input_image_code, captcha(ViewModelProviders.of(reg)[RegisterViewModel::class.java].getImageCodeData()))
        reg.tap(R.id.btn_send_sms_code)
        // "60 S" is the countdown's first text. The tests take it as the sign that the SMS request
        // went out, so the code can be read next.
        waitFor { reg.text(R.id.btn_send_sms_code) == "60 S" }
        return reg
    }

    /** L4, L5, L7: register with captcha and SMS code (the button counts down); the account then exists. */
    @Test
    fun registerANewAccount() {
        val phone = freshPhone()
        val reg = registerUpToSms(phone)
        // The code is read back from the test server under "1", the same argument the register
        // tests use.
        reg.type(R.id.et_input_sms_code, server.smsCode(phone, "1"))
        reg.type(R.id.et_input_pwd, "abc123")
        reg.tap(R.id.btn_register)
        waitFor { reg.isFinishing }
        // A login with the new password must return a token the server accepts. This is the proof
        // that the account exists.
        assertTrue(accepted(loginAs(phone, "abc123")))
    }

    /** L6: the scan button opens the scanner; the inviter's code it reads fills the invite field, and the
     *  new account is then among the inviter's recommendations. */
    @Test
    fun scanTheInvitersCodeWhenRegistering() {
        val inviterToken = loginAs(newAccount())
        // The inviter's uid is fetched from the server, so the scanned code names a real account.
        val uid = call("api/freemall/v1/user/getUserInfo", "v_zwsk" to inviterToken).getJSONObject("data").getString("uid")
        // An empty token makes the app logged out again before the register flow starts.
        Constant.appToken = ""
        val phone = freshPhone()
        val reg = registerUpToSms(phone)
        reg.tap(R.id.btn_scan)
        // The scanner is started for a result. The shadow records the start instead of launching
        // it.
        val scan = shadowOf(reg).nextStartedActivityForResult.intent
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.component?.className)
        // The scan result is JSON whose "UID" field the screen copies into the invite field.
        shadowOf(reg).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", JSONObject().put("UID", uid).toString()))
        assertEquals(uid, reg.text(R.id.et_input_invite_code))
        reg.type(R.id.et_input_sms_code, server.smsCode(phone, "1"))
        reg.type(R.id.et_input_pwd, "123456")
        reg.tap(R.id.btn_register)
        waitFor { reg.isFinishing }
        val list = call("api/freemall/v1/myRecommendation/getMyRecommendationList", "v_zwsk" to inviterToken)
        // The list text doubles as the failure message, so a miss shows what the server returned.
        assertTrue(list.toString(), list.toString().contains(phone))
    }

    /** L8: "forgot password" resets the password with an SMS code; the new password then logs in. */
    @Test
    fun resetAForgottenPassword() {
        val phone = newAccount()
        openLogin().tap(R.id.btn_find_pwd)
        val find = opened(FindPasswordActivity::class.java)
        find.type(R.id.et_input_phone, phone)
        find.type(R.id.et_input_image_code, captcha(ViewModelProviders.of(find)[FindPasswordViewModel::class.java].imageCodeData))
        find.tap(R.id.btn_send_sms_code)
        waitFor { find.text(R.id.btn_send_sms_code) == "60 S" }
        // Find-password reads its code under "2", while registration reads under "1".
        find.type(R.id.et_input_sms_code, server.smsCode(phone, "2"))
        find.type(R.id.et_input_pwd, "654321")
        find.tap(R.id.btn_confirm)
        waitFor { find.isFinishing }
        assertTrue(accepted(loginAs(phone, "654321")))
    }
}
