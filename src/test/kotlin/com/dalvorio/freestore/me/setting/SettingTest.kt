package com.dalvorio.freestore.me.setting

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.TextView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.login.launchOnMeTab
import com.dalvorio.freestore.login.logIn
import com.dalvorio.freestore.login.me
import com.dalvorio.freestore.login.opened
import com.dalvorio.freestore.login.started
import com.dalvorio.freestore.login.string
import com.dalvorio.freestore.login.tap
import com.dalvorio.freestore.login.text
import com.dalvorio.freestore.login.toastAfter
import com.dalvorio.freestore.login.type
import com.dalvorio.freestore.login.view
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.me.me.UserInfoViewModel
import com.dalvorio.freestore.ui.me.modifyLoginPwd.ModifyLoginPasswordActivity
import com.dalvorio.freestore.ui.me.modifyPayPwd.ModifyPayPwdActivity
import com.dalvorio.freestore.ui.me.setting.SettingActivity
import com.dalvorio.freestore.ui.shoppingCart.selectReceiveAddress.SelectReceiveAddressActivity
import com.dalvorio.freestore.utils.SharedPreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs M25-M28 (settings, log out, login password, pay password) and their rules. */
@RunWith(RobolectricTestRunner::class)
class SettingTest : ServerTest() {

    /** The settings screen as the "me" tab's settings icon opens it (logged in). */
    private fun openSettings(): SettingActivity {
        // The right toolbar image on the "me" tab is the settings entry.
        launchOnMeTab().me(R.id.btn_toolbar_right_image).performClick()
        return opened(SettingActivity::class.java)
    }

    /**
     * The caller checks the answer, so this does not assert success.
     */
    private fun userInfo(token: String) = call("api/freemall/v1/user/getUserInfo", "v_zwsk" to token).getJSONObject("data")

    /** M25: settings shows the masked phone and opens the login-password, pay-password and address screens. */
    @Test
    fun settingsShowThePhoneAndOpenTheirScreens() {
        val phone = newAccount()
        loginAs(phone)
        val setting = openSettings()
        // The phone is shown as its first 3 digits, four stars, then its last 4. For example,
        // 13712345678 shows as 137****5678.
        waitFor { setting.text(R.id.tv_phone_number) == phone.take(3) + "****" + phone.takeLast(4) }
        setting.tap(R.id.btn_login_pwd)
        started(ModifyLoginPasswordActivity::class.java)
        setting.tap(R.id.btn_pay_pwd)
        started(ModifyPayPwdActivity::class.java)
        setting.tap(R.id.btn_receiver_address)
        // The address screen is told it was opened from settings by the IS_FROM_SETTING extra.
        assertTrue(started(SelectReceiveAddressActivity::class.java).getBooleanExtra("IS_FROM_SETTING", false))
    }

    /** M26: log out ends the server session and clears the token in memory and preferences, and opens a
     *  re-login that clears the task; there back opens a new main screen, and so does logging in again. */
    @Test
    fun logoutEndsTheSessionClearsTheTokenAndOpensAReLogin() {
        val phone = newAccount()
        val app = RuntimeEnvironment.getApplication()
        // This logs in through the login screen rather than loginAs, so the token is set in memory
        // and preferences by the app's own login.
        launchOnMeTab().me(R.id.btn_login).performClick()
        val first = opened(LoginActivity::class.java)
        first.logIn(phone)
        waitFor { first.isFinishing }
        // The old token is kept to ask the server afterwards whether its session ended.
        val token = Constant.appToken
        val setting = openSettings()
        waitFor { setting.view<TextView>(R.id.tv_phone_number).text.isNotEmpty() }
        setting.tap(R.id.btn_logout)
        // Log out leaves an empty string in memory, not null.
        assertEquals("", Constant.appToken)
        assertNull(SharedPreferencesUtil.getStr(app, "appTokenCacheName", "appToken"))
        // The server's logout runs asynchronously. Status 300 for the old token means the session
        // is gone.
        waitFor { call("api/freemall/v1/user/getUserInfo", "v_zwsk" to token).getInt("status") == 300 }
        val relogin = started(LoginActivity::class.java)
        // Only these two flags are compared, so any other flags on the Intent do not matter.
        val clearTask = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(clearTask, relogin.flags and clearTask)
        assertTrue(relogin.getBooleanExtra("isReLogin", false))
        val login = Robolectric.buildActivity(LoginActivity::class.java, relogin).setup().get()
        // Back from a re-login does not return to the settings screen. It starts a fresh main
        // screen that clears the task.
        login.tap(R.id.btn_toolbar_left)
        assertEquals(clearTask, started(MainActivity::class.java).flags and clearTask)
        login.logIn(phone)
        waitFor { Constant.appToken.isNotEmpty() }
        assertEquals(clearTask, started(MainActivity::class.java).flags and clearTask)
    }

    /** M27: the login password changes; the new one then logs in. */
    @Test
    fun changeTheLoginPassword() {
        val phone = newAccount()
        loginAs(phone)
        openSettings().tap(R.id.btn_login_pwd)
        val modify = opened(ModifyLoginPasswordActivity::class.java)
        modify.type(R.id.et_old_pwd, "123456")
        modify.type(R.id.et_new_pwd, "abcdef")
        modify.tap(R.id.btn_confirm)
        waitFor { modify.isFinishing }
        assertTrue(accepted(loginAs(phone, "abcdef")))
    }

    /** M28: the pay password is set with an SMS code sent to the account's phone (the button counts down). */
    @Test
    fun setThePayPasswordBySms() {
        val phone = newAccount()
        val token = loginAs(phone)
        openSettings().tap(R.id.btn_pay_pwd)
        val pay = opened(ModifyPayPwdActivity::class.java)
        // Sending the code needs the account's phone, which arrives with the loaded user info.
        waitFor { ViewModelProviders.of(pay)[UserInfoViewModel::class.java].userData.value != null }
        pay.tap(R.id.btn_send_sms_code)
        // "60 S" is the first step of the countdown after a send.
        waitFor { pay.text(R.id.btn_send_sms_code) == "60 S" }
        pay.type(R.id.et_sms_code, server.smsCode(phone, "3"))
        pay.type(R.id.et_pay_pwd, "246810")
        pay.tap(R.id.btn_confirm)
        waitFor { pay.isFinishing }
        // paySign 1 means the server now has a pay password for the account.
        assertEquals(1, userInfo(token).getInt("paySign"))
    }

    /** Login password: the checks in order (either password under 6 is refused), the eye toggles, and the
     *  server's refusal of a wrong old password. */
    @Test
    fun loginPasswordChecksAndRefusal() {
        loginAs(newAccount())
        val modify = Robolectric.buildActivity(ModifyLoginPasswordActivity::class.java).setup().get()
        // With both fields empty, the old-password check comes first.
        assertEquals(string(R.string.hint_input_old_pwd), toastAfter { modify.tap(R.id.btn_confirm) })
        modify.type(R.id.et_old_pwd, "12345")
        // "12345" is too short, yet the empty new password is reported first. Presence is checked
        // before length.
        assertEquals(string(R.string.hint_input_new_pwd), toastAfter { modify.tap(R.id.btn_confirm) })
        modify.type(R.id.et_new_pwd, "abcdef")
        // Here the new password is valid and the old one has 5 characters, so the old one is
        // refused by length.
        assertEquals(string(R.string.pwd_length_error), toastAfter { modify.tap(R.id.btn_confirm) })
        modify.type(R.id.et_old_pwd, "1234567")
        modify.type(R.id.et_new_pwd, "abcde")
        // Here the old password is valid and the new one has 5 characters, so the new one is
        // refused by length.
        assertEquals(string(R.string.pwd_length_error), toastAfter { modify.tap(R.id.btn_confirm) })
        modify.type(R.id.et_new_pwd, "abcdef")
        // Both passwords pass the local checks. The account's password is 123456, so the server
        // refuses "1234567" and the screen stays open.
        assertEquals("原密码错误", toastAfter { modify.tap(R.id.btn_confirm) })
        assertFalse(modify.isFinishing)

        val old = modify.view<TextView>(R.id.et_old_pwd)
        // The eye shows only the old-password field. The new-password field stays masked.
        modify.tap(R.id.btn_old_eyes)
        assertTrue(old.transformationMethod is HideReturnsTransformationMethod && modify.view<TextView>(R.id.btn_old_eyes).isSelected)
        assertTrue(modify.view<TextView>(R.id.et_new_pwd).transformationMethod !is HideReturnsTransformationMethod)
        // A second tap masks the field again.
        modify.tap(R.id.btn_old_eyes)
        assertTrue(old.transformationMethod is PasswordTransformationMethod)
    }

    /** Pay password: the checks in order (code, then 6 characters: the field takes at most 6) and the server's refusal of a
     *  wrong SMS code. */
    @Test
    fun payPasswordChecksAndRefusal() {
        loginAs(newAccount())
        val pay = Robolectric.buildActivity(ModifyPayPwdActivity::class.java).setup().get()
        assertEquals(string(R.string.hint_input_sms_code), toastAfter { pay.tap(R.id.btn_confirm) })
        // The code's content is not checked locally. Only its presence is, so "abc" gets through
        // to the pay-password check.
        pay.type(R.id.et_sms_code, "abc")
        assertEquals(string(R.string.notic_pay_pwd), toastAfter { pay.tap(R.id.btn_confirm) })
        pay.type(R.id.et_pay_pwd, "12345")
        assertEquals(string(R.string.notic_pay_pwd), toastAfter { pay.tap(R.id.btn_confirm) })
        pay.type(R.id.et_pay_pwd, "123456")
        // Both inputs pass locally, and the server rejects the made-up code.
        assertEquals("短信验证码错误", toastAfter { pay.tap(R.id.btn_confirm) })
        assertFalse(pay.isFinishing)
    }
}
