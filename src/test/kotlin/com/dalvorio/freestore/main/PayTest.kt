/*
 * Drives the shop pay, rate-the-shop and recharge screens through Robolectric against the test
 * server, and checks both what the screens show and what the server then reports. Each test first
 * makes a fresh account through payer, newAccount and loginAs, then builds activities from the
 * Intents the previous screen started, so a flow runs from screen to screen as a user would take
 * it. Toasts and dialogs are reset before each step whose outcome a check reads, so lastToast and
 * the shown-dialog list only hold what that step produced. Balances are compared after
 * setScale(2), so "50" and "50.0" both read as "50.00".
 */
package com.dalvorio.freestore.main

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.ui.main.editEvaluate.EditEvaluateActivity
import com.dalvorio.freestore.ui.main.pay.PayActivity
import com.dalvorio.freestore.ui.main.paySuccess.PaySuccessActivity
import com.dalvorio.freestore.ui.main.recharge.RechargeActivity
import com.dalvorio.freestore.ui.main.shopDetail.ShopDetailActivity
import com.dalvorio.freestore.ui.me.modifyPayPwd.ModifyPayPwdActivity
import com.dalvorio.freestore.widgets.EditPayPwdDialog
import com.huantansheng.easyphotos.models.album.entity.Photo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
class PayTest : ServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test: clears the location fix and any loading dialog left by an earlier
     * test, and grants the phone-state and storage permissions the screens ask for.
     */
    @Before
    fun clean() {
        noFix()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /** A logged-in account with funds and, if given, a pay password. */
    private fun payer(balance: String, bounty: String, pwd: String?): String {
        val phone = newAccount()
        val token = loginAs(phone)
        if (pwd != null) setPayPassword(phone, token, pwd)
        server.setFunds(phone, BigDecimal(balance), BigDecimal(bounty), BigDecimal.ZERO)
        return token
    }

    /** Opens paying shop 101 from its detail page's pay button. */
    private fun openPay(): PayActivity {
        val shop = Robolectric.buildActivity(ShopDetailActivity::class.java, Intent(app, ShopDetailActivity::class.java).putExtra("BUSINESS_ID", "101")).setup().get()
        shop.find<View>(R.id.btn_pay).performClick()
        val pay = Robolectric.buildActivity(PayActivity::class.java, started(shop)).setup().get()
        // Waits until both the shop name has loaded and isSetPayPwd has left -1, so tests can read
        // the pay-password state and the balance label.
        waitFor { pay.find<TextView>(R.id.tv_shop_name).text.toString() == "老街火锅" && pay.isSetPayPwd != -1 }
        return pay
    }

    /**
     * Fills in the amount, picks the pay way by its view id, then presses pay. The dialog reset
     * just before the press means the shown-dialog list holds only dialogs from this press, and
     * last() finds its password dialog. The password is typed only when pwd is given; the ways
     * that never show that dialog pass null.
     */
    private fun pay(pay: PayActivity, amount: String, way: Int, pwd: String? = null) {
        pay.find<EditText>(R.id.et_pay_number).setText(amount)
        pay.find<View>(way).performClick()
        ShadowDialog.reset()
        pay.find<View>(R.id.btn_pay).performClick()
        if (pwd != null) ShadowDialog.getShownDialogs().filterIsInstance<EditPayPwdDialog>().last().find<EditText>(R.id.et_pwd).setText(pwd)
    }

    /**
     * Reads the account's wallet from the server, not the screen, so the checks prove that money
     * really moved.
     */
    private fun wallet(token: String): JSONObject = call("api/freemall/v1/userAssetsMoney/getUserAssetsMoneyInfo", "v_zwsk" to token).getJSONObject("data")

    @Test
    fun payWithBalanceThroughThePayPasswordThenGoRateTheShop() {
        val token = payer("100", "20", "654321")
        val pay = openPay()
        assertTrue(pay.find<TextView>(R.id.tv_balance_pay).text.startsWith("¥100"))
        // Shop 101 gives back 10%, so paying 50 shows 5 as cash back. The balance drops from 100
        // to 50.
        pay(pay, "50", R.id.btn_balance_pay_select, "654321")
        assertEquals("5", pay.find<TextView>(R.id.tv_back_money).text.toString())
        val success = waitStarted(pay)
        assertEquals(PaySuccessActivity::class.java.name, success.component!!.className)
        assertEquals("5.00", BigDecimal(success.getStringExtra("CASH_GIFT")).setScale(2).toPlainString())
        assertEquals("50.00", BigDecimal(success.getStringExtra("PAY_AMOUNT")).setScale(2).toPlainString())
        assertEquals("50.00", BigDecimal(wallet(token).getString("balance")).setScale(2).toPlainString())

        val done = Robolectric.buildActivity(PaySuccessActivity::class.java, success).setup().get()
        assertEquals(success.getStringExtra("PAY_AMOUNT"), done.find<TextView>(R.id.tv_rmb).text.toString())
        assertEquals(success.getStringExtra("CASH_GIFT"), done.find<TextView>(R.id.tv_cash_gift_num).text.toString())
        done.find<View>(R.id.btn_evaluate).performClick()
        // The success screen's rate button must carry the same shop id, 101, on to the review
        // editor.
        started(done)!!.let { assertEquals(EditEvaluateActivity::class.java.name, it.component!!.className); assertEquals("101", it.getStringExtra("BUSINESS_ID")) }
    }

    @Test
    fun payRefusalsAndTheOtherWays() {
        // Balance 30 and bounty 20, chosen so that each refusal below has a case: 40 is more than
        // the balance, and 25 is more than the bounty.
        val token = payer("30", "20", "654321")
        val pay = openPay()
        // An empty or non-numeric amount must not even open the password dialog.
        for (amount in listOf("", "abc")) {
            pay(pay, amount, R.id.btn_balance_pay_select)
            assertTrue(ShadowDialog.getShownDialogs().none { it is EditPayPwdDialog })
        }
        // Each row holds amount, pay way, password and the expected refusal toast. The
        // destructured values come out as Any?, hence the casts when they are passed to pay.
        for ((amount, way, pwd, refusal) in listOf(
                listOf("10", R.id.btn_balance_pay_select, "111111", "支付密码错误"),
                listOf("40", R.id.btn_balance_pay_select, "654321", "余额不足"),
                listOf("25", R.id.btn_bounty_pay_select, "654321", "赏金不足"),
                listOf("10", R.id.btn_we_chat_pay_select, null, "暂不支持微信支付"),
                listOf("10", R.id.btn_ali_pay_select, null, pay.getString(R.string.pay_fail)))) {
            ShadowToastReset()
            pay(pay, amount as String, way as Int, pwd as String?)
            waitFor { lastToast() != null }
            assertEquals(refusal, lastToast())
        }
        assertNull(started(pay))
        // After all five refusals, no screen was started and the balance is still 30.
        assertEquals("30.00", BigDecimal(wallet(token).getString("balance")).setScale(2).toPlainString())
        // A valid bounty payment of 15 leaves rewards at 20 − 15 = 5.
        pay(pay, "15", R.id.btn_bounty_pay_select, "654321")
        assertEquals(PaySuccessActivity::class.java.name, waitStarted(pay).component!!.className)
        assertEquals("5.00", BigDecimal(wallet(token).getString("rewards")).setScale(2).toPlainString())

        // A second new account, with no pay password; logging it in switches the session to it.
        payer("30", "0", null)
        val unset = openPay()
        // For this account, 2 is the value isSetPayPwd holds. Paying then leads to
        // ModifyPayPwdActivity instead of asking for a password.
        assertEquals(2, unset.isSetPayPwd)
        pay(unset, "10", R.id.btn_balance_pay_select)
        assertEquals(ModifyPayPwdActivity::class.java.name, started(unset)!!.component!!.className)
    }

    /**
     * Clears recorded toasts, so waitFor on lastToast() only sees the toast from the next step.
     */
    private fun ShadowToastReset() = org.robolectric.shadows.ShadowToast.reset()

    @Test
    fun rateTheShopWithAlbumPhotosOrTextOnly() {
        loginAs(newAccount())
        val intent = Intent(app, EditEvaluateActivity::class.java).putExtra("BUSINESS_ID", "106")
        val edit = Robolectric.buildActivity(EditEvaluateActivity::class.java, intent).setup().get()
        // Submitting with no text is refused with the hint toast.
        edit.find<View>(R.id.btn_submit).performClick()
        assertEquals(edit.getString(R.string.hint_evaluate), lastToast())

        edit.find<View>(R.id.iv_update_image1).performClick()
        // Popping the album launch from the for-result queue does not remove it from the plain
        // started queue. The started() call after it drains that entry, so the later waitStarted
        // returns the home Intent.
        val album = shadowOf(edit).nextStartedActivityForResult
        started(edit)
        assertEquals(1000, album.requestCode)
        val photos = arrayListOf(Photo(pngFile("a").path), Photo(pngFile("b").path))
        // Hands back two real PNG files under the result key, as the album would. Two photos fill
        // the first two slots, and the third slot becomes visible but unselected.
        shadowOf(edit).receiveResult(album.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("keyOfEasyPhotosResult", photos))
        val images = listOf(R.id.iv_update_image1, R.id.iv_update_image2, R.id.iv_update_image3).map { edit.find<ImageView>(it) }
        assertEquals(listOf(true, true, false), images.map { it.isSelected })
        assertEquals(View.VISIBLE, images[2].visibility)
        assertEquals(View.VISIBLE, edit.find<View>(R.id.iv_delete2).visibility)
        images[2].performClick()
        val again = shadowOf(edit).nextStartedActivityForResult
        started(edit)
        // A cancelled album result leaves the slots as they were.
        shadowOf(edit).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(true, true, false), images.map { it.isSelected })
        edit.find<View>(R.id.btn_quite).performClick()
        edit.find<EditText>(R.id.et_evaluate).setText("环境干净")
        // After the button click above, the review saved here scores 4, while the untouched form
        // at 226 scores 5. Submitting returns to MainActivity with CLEAR_TOP and SINGLE_TOP.
        edit.find<View>(R.id.btn_submit).performClick()
        val home = waitStarted(edit)
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, home.flags)
        // Fetches up to 100 reviews of shop 106 with status 1. It picks the last one with the
        // given content, so a text posted more than once still resolves to one entry.
        fun review(content: String) = call("api/freemall/v1/business/assess", "businessId" to "106", "status" to "1", "pageNo" to "1", "pageSize" to "100")
                .getJSONArray("data").let { l -> (0 until l.length()).map { l.getJSONObject(it) }.last { it.getString("content") == content } }
        assertEquals(4, review("环境干净").getInt("score"))
        val imgs = review("环境干净").getJSONArray("imgs")
        assertEquals(2, imgs.length())
        // The stored image links point under the server's uploads path, showing that the files
        // were uploaded and not just referenced.
        assertTrue(imgs.getString(0).startsWith(server.baseUrl() + "uploads/"))

        val plain = Robolectric.buildActivity(EditEvaluateActivity::class.java, intent).setup().get()
        plain.find<EditText>(R.id.et_evaluate).setText("下次再来")
        plain.find<View>(R.id.btn_submit).performClick()
        waitStarted(plain)
        assertEquals(5, review("下次再来").getInt("score"))
        assertEquals(0, review("下次再来").getJSONArray("imgs").length())
    }

    @Test
    fun rechargeGoesToAlipayAndIgnoresAnEmptyAmount() {
        loginAs(newAccount())
        val shop = Robolectric.buildActivity(ShopDetailActivity::class.java, Intent(app, ShopDetailActivity::class.java).putExtra("BUSINESS_ID", "101")).setup().get()
        shop.find<View>(R.id.btn_charge).performClick()
        val charge = Robolectric.buildActivity(RechargeActivity::class.java, started(shop)).setup().get()
        val other = charge.find<EditText>(R.id.et_other_money)
        // Typing a custom amount leaves the 1000 preset unselected. Clearing it again and pressing
        // recharge must show no dialog at all.
        other.setText("12")
        assertTrue(!charge.find<View>(R.id.btn_recharge_1000).isSelected)
        other.setText("")
        ShadowDialog.reset()
        charge.find<View>(R.id.btn_recharge).performClick()
        assertNull(ShadowDialog.getLatestDialog())

        // With a preset chosen, WeChat is refused with a toast. Alipay fails with pay_fail, and
        // the recharge screen stays open.
        charge.find<View>(R.id.btn_recharge_300).performClick()
        charge.find<View>(R.id.btn_we_chat_pay_select).performClick()
        charge.find<View>(R.id.btn_recharge).performClick()
        waitFor { lastToast() != null }
        assertEquals("暂不支持微信支付", lastToast())

        ShadowToastReset()
        charge.find<View>(R.id.btn_ali_pay_select).performClick()
        charge.find<View>(R.id.btn_recharge).performClick()
        waitFor { lastToast() != null }
        assertEquals(charge.getString(R.string.pay_fail), lastToast())
        assertTrue(!charge.isFinishing)
    }
}
