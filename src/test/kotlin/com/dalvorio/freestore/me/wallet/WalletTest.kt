/*
 * Holds the helpers the tests of this package share, and tests the wallet screen and its detail
 * list. The top-level functions set up server state (richAccount, ok, payShop) and read screens by
 * id (v, text, click, list, refresh, rows, records). failedPageComesWithTheNextLoadMore and
 * pickDate drive the paging and date-filter steps that several list screens share. The tests build
 * activities with Robolectric, change data through direct server calls, then resume or refresh the
 * screen and poll with waitFor until it shows the new state.
 */
package com.dalvorio.freestore.me.wallet

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.dalvorio.common.network.BaseObserver
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.ServerTest.Companion.call
import com.dalvorio.freestore.ServerTest.Companion.server
import com.dalvorio.freestore.ui.main.pay.PayActivity
import com.dalvorio.freestore.ui.main.recharge.RechargeActivity
import com.dalvorio.freestore.ui.me.bounty.BountyListActivity
import com.dalvorio.freestore.ui.me.cashGift.CashGiftListActivity
import com.dalvorio.freestore.ui.me.wallet.WalletActivity
import com.dalvorio.freestore.ui.me.walletDetail.WalletDetailActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** A new logged-in account with these funds and the pay password 123456 set through the SMS flow; returns its token. */
fun richAccount(balance: String = "500", bounty: String = "100", gift: String = "0"): String {
    // The new account stays logged in, so screens built after this call act for it.
    val phone = ServerTest.newAccount()
    val token = ServerTest.loginAs(phone)
    // The amounts go to the server as balance, bounty and cash gift, in that order.
    server.setFunds(phone, BigDecimal(balance), BigDecimal(bounty), BigDecimal(gift))
    // A type "3" code is requested and read back from the server; "123456" is the pay password
    // payShop later sends.
    call("api/freemall/v1/user/getSMSCode", "account" to phone, "type" to "3")
    ok(call("api/freemall/v1/user/SetPayPassword", "v_zwsk" to token, "payPwd" to "123456", "smsCode" to server.smsCode(phone, "3")!!))
    return token
}

/**
 * check throws IllegalStateException with the reply's JSON as the message when success is false,
 * so a failing call shows what the server answered.
 */
fun ok(answer: JSONObject): JSONObject = answer.also { check(it.getBoolean("success")) { it.toString() } }

/** Pays a shop as PayActivity does: payType 3 balance, 4 bounty. */
fun payShop(token: String, shop: String, amount: String, payType: Int) = ok(call("api/freemall/v1/alipay/payBusinessOrderInfo",
        "v_zwsk" to token, "businessId" to shop, "amount" to amount, "realAmount" to amount, "payType" to "$payType", "payPwd" to "123456"))

/**
 * Formats today moved by whole days in the default time zone: day(1) adds 86400000 ms, which gives
 * tomorrow's date, and the Long factor keeps the product from overflowing Int.
 */
fun day(plusDays: Int = 0): String = SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis() + plusDays * 86400000L))

/**
 * The !! throws if the screen has no view with this id.
 */
fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

fun Activity.text(id: Int) = v<TextView>(id).text.toString()

fun Activity.click(id: Int) = v<View>(id).performClick()

fun Activity.list() = v<RecyclerView>(R.id.rv_list)

fun Activity.refresh() = v<BGARefreshLayout>(R.id.rl_refresh)

/** The list's rows, laid out. */
fun Activity.rows(): List<View> {
    val rv = list()
    // Laying the list out at 1080 by 5000 px binds the rows for reading;
    // findViewHolderForAdapterPosition gives null for a row that was not laid out, and the !! then
    // fails the test.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 5000)
    return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
}

/** Each record row as [name, amount, tag] (the ids all four record lists share). */
fun Activity.records() = rows().map { row -> listOf(R.id.tv_shop_name, R.id.tv_bounty_number, R.id.tv_tag).map { row.findViewById<TextView>(it)!!.text.toString() } }

/** With ten rows shown, the next page's call fails (HTTP 500, shown as a toast); the load-more after it shows that page's row. */
fun Activity.failedPageComesWithTheNextLoadMore(endpoint: String) {
    // Needs the first page of ten already shown, so the failed call is for the second page.
    ServerTest.waitFor { list().adapter!!.itemCount == 10 }
    // Clearing earlier toasts makes the toast waited for below the one from this failure.
    ShadowToast.reset()
    // The server fails only the next call to this endpoint.
    server.failNext(endpoint)
    refresh().beginLoadingMore()
    ServerTest.waitFor { ServerTest.lastToast() == "[500]" + BaseObserver.ERROR_DEFAULT_HINT }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))   // the layout ends a load-more 300 ms after it is told
    // After the failure the same page is asked for again, and its one row makes eleven.
    refresh().beginLoadingMore()
    ServerTest.waitFor { list().adapter!!.itemCount == 11 }
}

/** Opens a filter's date picker and confirms the day; returns the picker. */
fun Activity.pickDate(button: Int, date: String): DatePickerDialog {
    click(button)
    val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
    // "yyyy-MM-dd" splits into year, month and day; DatePicker months start at zero, hence m - 1.
    val (y, m, d) = date.split("-").map { it.toInt() }
    picker.updateDate(y, m - 1, d)
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()   // the dialog hands the click on through the main looper
    return picker
}

@RunWith(RobolectricTestRunner::class)
class WalletTest : ServerTest() {

    @Test
    fun walletShowsTotalsAndReloadsThemOnResume() {
        // Balance 1000.5, bounty 20 and gift 3 are shown with two decimals: "1000.50", "20.00",
        // "3.00".
        val token = richAccount("1000.5", "20", "3")
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup()
        val a = wallet.get()
        waitFor { a.text(R.id.tv_rmb) == "1000.50" }
        assertEquals(listOf("20.00", "3.00"), listOf(a.text(R.id.tv_bounty_number), a.text(R.id.tv_cash_gift_number)))

        payShop(token, "101", "100", 3)   // 10% of it comes back as cash gift
        // Pausing and resuming makes the screen load its totals again: 1000.5 - 100 gives
        // "900.50", and the gift goes from 3 to "13.00".
        wallet.pause().resume()
        waitFor { a.text(R.id.tv_rmb) == "900.50" }
        assertEquals("13.00", a.text(R.id.tv_cash_gift_number))

        // a token the server no longer knows: the login-state toast, the amounts stay
        ok(call("api/freemall/v1/user/logout", "v_zwsk" to token))
        wallet.pause().resume()
        waitFor { lastToast() == a.getString(R.string.login_status_error) }
        // With the token refused, the earlier amounts stay on screen.
        assertEquals("900.50", a.text(R.id.tv_rmb))
    }

    @Test
    fun walletButtonsOpenTheirScreens() {
        loginAs(newAccount())
        val a = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        // nextStartedActivity hands out each started Intent once, so every check sees only the
        // Intent from its own click.
        mapOf(R.id.btn_recharge to RechargeActivity::class.java, R.id.btn_bounty to BountyListActivity::class.java,
                R.id.btn_cash_gift to CashGiftListActivity::class.java, R.id.btn_toolbar_right_image to WalletDetailActivity::class.java)
                .forEach { (id, screen) ->
                    a.click(id)
                    assertEquals(screen.name, shadowOf(a).nextStartedActivity.component!!.className)
                }
        a.click(R.id.btn_pay)
        val scan = shadowOf(a).nextStartedActivity
        // The pay button starts a scan by the ZXing action and waits for its result.
        assertEquals("com.google.zxing.client.android.SCAN", scan.action)
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "门店101"))   // not JSON: nothing opens
        assertNull(shadowOf(a).nextStartedActivity)
        // A JSON result with a "code" field opens the pay screen for that business id.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "{\"code\":\"101\"}"))
        val pay = shadowOf(a).nextStartedActivity
        assertEquals(listOf(PayActivity::class.java.name, "101"), listOf(pay.component!!.className, pay.getStringExtra("BUSINESS_ID")))
    }

    /**
     * Eleven balance payments of 1 to 11 list newest first: "-11.00" heads page one and "-1.00"
     * comes as the eleventh row after the failed load-more; a pull-down refresh goes back to ten
     * rows.
     */
    @Test
    fun walletDetailListsPaymentsAndPagesToTheEnd() {
        val token = richAccount()
        for (i in 1..11) payShop(token, "101", "$i", 3)
        val a = Robolectric.buildActivity(WalletDetailActivity::class.java).setup().get()
        // The no-content view turns INVISIBLE once rows are shown.
        waitFor { a.list().adapter!!.itemCount == 10 && a.v<View>(R.id.tv_no_content).visibility == View.INVISIBLE }
        assertEquals(listOf("老街火锅", "-11.00", "[商家消费]"), a.records()[0])

        a.failedPageComesWithTheNextLoadMore("userAssetsDetail/getUserAssetsDetailExtend")
        assertEquals("-1.00", a.records()[10][1])
        a.refresh().beginLoadingMore()
        waitFor { lastToast() == a.getString(R.string.no_more_data) }
        assertEquals(11, a.list().adapter!!.itemCount)

        a.refresh().beginRefreshing()
        waitFor { a.list().adapter!!.itemCount == 10 }
    }

    @Test
    fun walletDetailSendsItsFiltersAndResetClearsThem() {
        val token = richAccount()
        payShop(token, "101", "30", 3)
        payShop(token, "102", "20", 3)
        val a = Robolectric.buildActivity(WalletDetailActivity::class.java).setup().get()
        val rows = a.list().adapter!!
        val filter = a.v<View>(R.id.layout_filter)
        waitFor { rows.itemCount == 2 }

        a.click(R.id.btn_toolbar_right)
        assertEquals(View.VISIBLE, filter.visibility)
        a.v<EditText>(R.id.et_search).setText("小城")
        a.click(R.id.btn_pay)
        // Confirming hides the filter panel (GONE) and reloads with the search text and the pay
        // type.
        a.click(R.id.btn_confirm)
        assertEquals(View.GONE, filter.visibility)
        waitFor { rows.itemCount == 1 }
        assertEquals(listOf("小城快餐", "-20.00", "[商家消费]"), a.records()[0])

        a.click(R.id.btn_recharge)   // type 2: no recharge was ever paid
        a.click(R.id.btn_confirm)
        // With the recharge type nothing matches, so the list empties and the no-content view
        // shows.
        waitFor { rows.itemCount == 0 && a.v<View>(R.id.tv_no_content).visibility == View.VISIBLE }

        a.click(R.id.btn_reset)
        assertEquals("", a.text(R.id.et_search))
        // Reset also deselects all three type buttons.
        assertEquals(listOf(false, false, false), listOf(R.id.btn_all, R.id.btn_recharge, R.id.btn_pay).map { a.v<View>(it).isSelected })
        a.pickDate(R.id.btn_end_time, day())
        assertEquals(day(), a.text(R.id.btn_end_time))
        val start = a.pickDate(R.id.btn_start_time, day())
        // Picking the end day first sets the start picker's maxDate to that day's midnight.
        assertEquals(SimpleDateFormat("yyyy-MM-dd").parse(day()).time, start.datePicker.maxDate)
        a.click(R.id.btn_confirm)
        waitFor { rows.itemCount == 2 }

        a.click(R.id.btn_reset)
        // A start day of tomorrow comes after both of today's payments, so the list empties.
        a.pickDate(R.id.btn_start_time, day(1))
        a.click(R.id.btn_confirm)
        waitFor { rows.itemCount == 0 }
    }
}
