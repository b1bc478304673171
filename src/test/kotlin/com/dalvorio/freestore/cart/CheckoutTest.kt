/*
 * Tests the path from cart to paid order against the test server. It covers the confirm page
 * produced by the cart's settle, choosing an address, the goods list and submitting the order. It
 * also covers the pay screen with balance, bounty, cash gift and Alipay, ending on the success
 * page. checkout drives the real cart to get the confirm intent. payScreen skips the cart: it
 * creates the order through the API and starts the pay screen directly. Pay tests set a pay
 * password using the SMS code read back from the test server and set the account's funds, then
 * check the wallet and the order status on the server.
 */
package com.dalvorio.freestore.cart

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.ui.me.modifyPayPwd.ModifyPayPwdActivity
import com.dalvorio.freestore.ui.me.payProduct.PayProductActivity
import com.dalvorio.freestore.ui.me.payProductSuccess.PayProductSuccessActivity
import com.dalvorio.freestore.ui.shoppingCart.confirmOrder.ConfirmOrderActivity
import com.dalvorio.freestore.ui.shoppingCart.orderProductList.OrderProductListActivity
import com.dalvorio.freestore.ui.shoppingCart.selectReceiveAddress.SelectReceiveAddressActivity
import com.dalvorio.freestore.ui.shoppingCart.shoppingCart.ShoppingCartAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.math.BigDecimal

/** Adds an address on the server (area 浙江省 杭州市 西湖区) and returns its id. */
internal fun addAddress(token: String, receiver: String, street: String, isDefault: Boolean = true): String {
    // Every address gets the same phone and region ids, so tests vary only the receiver, the
    // street and the default flag; isDefault goes as "1" for true and "2" for false.
    ServerTest.call("api/freemall/v1/address/addAddress", "v_zwsk" to token, "recevier" to receiver, "phone" to "13800000001",
            "area" to "浙江省 杭州市 西湖区", "address" to street, "proId" to "33", "cityId" to "3301", "areaId" to "330106",
            "isDefault" to if (isDefault) "1" else "2")
    val l = ServerTest.call("api/freemall/v1/address/searchAddress", "v_zwsk" to token).getJSONArray("data")
    // The add reply is not read. The id is found by receiver name, so two addresses with the same
    // receiver would return the first match.
    return (0 until l.length()).map { l.getJSONObject(it) }.first { it.getString("receiver") == receiver }.getString("dataId")
}

/**
 * Reads a TextView anywhere in the activity's window.
 */
internal fun Activity.text(id: Int) = window.decorView.text(id)

@RunWith(RobolectricTestRunner::class)
class CheckoutTest : ServerTest() {

    /** Opens the cart, selects all lines of the area and goes to pay: the confirm page it opens. */
    private fun checkout(area: Int): ConfirmOrderActivity {
        val (main, cart) = openCart()
        // The adapter's productType tells which area is loaded. Waiting on it after the gift
        // toggle keeps select-all from acting on the previous area's lines.
        val adapter = cart.v<RecyclerView>(R.id.rv_list).adapter as ShoppingCartAdapter
        if (area == 2) {
            cart.v<View>(R.id.btn_cash_gift_order).performClick()
            waitFor { adapter.productType == 2 }
        }
        // Select-all then settle sends every line of the area to the confirm page, which is built
        // from the intent the main activity started.
        cart.v<View>(R.id.tv_select_all).performClick()
        cart.v<View>(R.id.tv_go_pay_product).performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(ConfirmOrderActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun started(activity: Activity): Intent {
        // Waits for the started intent before taking it, since these activities are started only
        // after some delay.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    private fun order(token: String, id: String) = call("api/freemall/v1/order/getDetails", "v_zwsk" to token, "dataId" to id).getJSONObject("data")

    @Test
    fun confirmShowsTheAddressGoodsAndTotals() {
        val token = loginAs(newAccount())
        addAddress(token, "张三", "文三路1号")
        addToCart(token, 1, 2, "白色,M")
        addToCart(token, 3, 1)
        val confirm = checkout(1)
        // The default address is filled in on its own, and btn_address, the prompt shown when
        // there is no address, stays hidden.
        assertEquals(listOf("张三", "13800000001", "浙江省 杭州市 西湖区文三路1号"), listOf(R.id.tv_name, R.id.tv_phone, R.id.tv_street).map { confirm.text(it) })
        assertEquals(View.GONE, confirm.v<View>(R.id.btn_address).visibility)
        // 1 x 39.90 + 2 x 59.00 = 157.90 across 3 pieces; the hot-sale area shows no postage.
        assertEquals(listOf("热销商品", "共3件商品", "￥157.90", "合计：", "￥157.90"),
                listOf(R.id.tv_order_type, R.id.tv_total_amount, R.id.tv_price, R.id.tv_money_title, R.id.tv_money).map { confirm.text(it) })
        assertEquals(View.INVISIBLE, confirm.v<View>(R.id.tv_postage).visibility)
    }

    @Test
    fun choosingAnAddressPutsItOnTheOrder() {
        val token = loginAs(newAccount())
        addAddress(token, "张三", "文三路1号")
        addAddress(token, "李四", "文二路2号", false)
        addToCart(token, 3, 1)
        val confirm = checkout(1)
        confirm.v<View>(R.id.btn_address2).performClick()
        // The picker is opened for a result with request code 0x42 and IS_FROM_SETTING false; in
        // that mode a row tap picks the address and finishes with RESULT_OK.
        val pick = shadowOf(confirm).nextStartedActivityForResult
        assertEquals(0x42, pick.requestCode)
        assertFalse(pick.intent.getBooleanExtra("IS_FROM_SETTING", true))
        val select = Robolectric.buildActivity(SelectReceiveAddressActivity::class.java, pick.intent).setup().get()
        val list = select.v<RecyclerView>(R.id.rv_list)
        waitFor { list.adapter!!.itemCount == 2 }
        rows(list)[1].performClick()
        assertTrue(select.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        // The picker's result is handed to the confirm page by hand with receiveResult, as if the
        // picker had returned it.
        shadowOf(confirm).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).resultIntent)
        assertEquals(listOf("李四", "浙江省 杭州市 西湖区 文二路2号"), listOf(R.id.tv_name, R.id.tv_street).map { confirm.text(it) })

        // Clears the picker intent still queued, so started() returns the one that submit starts.
        shadowOf(confirm).clearNextStartedActivities()
        confirm.v<View>(R.id.btn_submit_order).performClick()
        val orderId = started(confirm).getStringExtra("ORDER_ID")!!
        // The order on the server carries the chosen receiver, not the default one.
        assertEquals("李四", order(token, orderId).getString("receiver"))
    }

    @Test
    fun goodsListShowsEachLineWithItsUnitPriceAndTotal() {
        val token = loginAs(newAccount())
        addToCart(token, 1, 2, "白色,M")
        addToCart(token, 3, 1)
        addToCart(token, 5, 3)
        // Clicking v_background2 opens the goods list for the confirm page's lines.
        fun goodsOf(confirm: ConfirmOrderActivity): OrderProductListActivity {
            confirm.v<View>(R.id.v_background2).performClick()
            val intent = shadowOf(confirm).nextStartedActivity
            assertEquals(OrderProductListActivity::class.java.name, intent.component!!.className)
            return Robolectric.buildActivity(OrderProductListActivity::class.java, intent).setup().get()
        }
        val goods = goodsOf(checkout(1))
        assertEquals("热销商品 共3件商品", goods.text(R.id.tv_product_type) + " " + goods.text(R.id.tv_product_amount))
        // Each row ends with the unit price, the quantity and the line total, for example 2 x
        // 59.00 = 118.00.
        assertEquals(listOf(listOf("不锈钢保温杯", "规格：银色", "单价：￥39.90", "数量：1", "￥39.90"),
                listOf("纯棉圆领T恤", "规格：白色xM", "单价：￥59.00", "数量：2", "￥118.00")),
                rows(goods.v(R.id.rv_list)).map { texts(it) })
        val gifts = goodsOf(checkout(2))
        // Gift prices use the 礼 prefix: 3 x 20.00 = 60.00.
        assertEquals(listOf("单价：礼20.00", "数量：3", "礼60.00"), texts(rows(gifts.v(R.id.rv_list)).single()).takeLast(3))
    }

    @Test
    fun submittingCreatesTheOrderAndOpensItsPayment() {
        val token = loginAs(newAccount())
        addAddress(token, "张三", "文三路1号")
        addToCart(token, 1, 2, "白色,M")
        addToCart(token, 3, 1)
        val confirm = checkout(1)
        confirm.v<View>(R.id.btn_submit_order).performClick()
        val pay = started(confirm)
        assertEquals(PayProductActivity::class.java.name, pay.component!!.className)
        // PAY_MONEY is the total as a two-decimal string. After submit the order stands at status
        // 1, which it keeps until paid. The confirm page closes and the area's server cart is
        // empty.
        assertEquals("157.90", pay.getStringExtra("PAY_MONEY"))
        assertEquals(1, pay.getIntExtra("PRODUCT_TYPE", 0))
        assertTrue(confirm.isFinishing)
        val order = order(token, pay.getStringExtra("ORDER_ID")!!)
        assertEquals(1, order.getInt("status"))
        assertEquals(157.9, order.getDouble("amount"), 0.001)
        assertEquals(emptyList<String>(), serverCart(token, 1))
    }

    @Test
    fun submitNeedsAnAddressAndShowsWhatTheServerRefuses() {
        val token = loginAs(newAccount())
        addToCart(token, 5, 3)
        val confirm = checkout(2)
        assertEquals(View.VISIBLE, confirm.v<View>(R.id.btn_address).visibility)
        // The gift area adds a ￥8.00 postage line, shown apart from the 礼60.00 goods total.
        assertEquals(listOf("礼金商品", "礼60.00", "礼金合计：", "￥8.00"),
                listOf(R.id.tv_order_type, R.id.tv_money, R.id.tv_money_title, R.id.tv_postage).map { confirm.text(it) })
        confirm.v<View>(R.id.btn_submit_order).performClick()
        // The missing address is caught without waiting: the toast is asserted right after the
        // click, and nothing starts.
        assertEquals("请先添加收货地址", lastToast())
        assertNull(shadowOf(confirm).nextStartedActivity)

        val id = addAddress(token, "张三", "文三路1号")
        val confirm2 = checkout(2)
        // The address is deleted after the confirm page has loaded it, so submit reaches the
        // server and the server's refusal is shown.
        call("api/freemall/v1/address/delAddress", "v_zwsk" to token, "dataId" to id)
        confirm2.v<View>(R.id.btn_submit_order).performClick()
        waitFor { lastToast() == "请选择收货地址" }
        assertNull(shadowOf(confirm2).nextStartedActivity)
        assertFalse(confirm2.isFinishing)
    }

    // ---------------- paying ----------------

    private fun setPayPassword(phone: String, token: String, pwd: String) {
        // Requests an SMS code of type 3 and reads it back from the test server to set the pay
        // password.
        call("api/freemall/v1/user/getSMSCode", "v_zwsk" to token, "account" to phone, "type" to "3")
        call("api/freemall/v1/user/SetPayPassword", "v_zwsk" to token, "payPwd" to pwd, "smsCode" to server.smsCode(phone, "3"))
    }

    /** An order made on the server, opened for paying as the order screens open it. */
    private fun payScreen(token: String, area: Int): ActivityController<PayProductActivity> {
        addAddress(token, "张三", "文三路1号")
        addToCart(token, if (area == 1) 3 else 5, 1)
        // Takes the area's first cart line, the only one on a new account.
        val ids = call("api/freemall/v1/cart/searchCart", "v_zwsk" to token, "area" to "$area").getJSONArray("data").getJSONObject(0).getString("cartId")
        val o = call("api/freemall/v1/order/createOrder", "v_zwsk" to token, "cartIds" to ids, "addressId" to addressId(token), "area" to "$area").getJSONObject("data")
        val app = RuntimeEnvironment.getApplication()
        // The amount is rescaled to two decimals as the pay screen expects, e.g. "39.9" becomes
        // "39.90"; setScale(2) with no rounding mode throws if the value has more than two decimal
        // places.
        PayProductActivity.start(app, o.getString("orderId"), area, BigDecimal(o.getString("amount")).setScale(2).toPlainString())
        val c = Robolectric.buildActivity(PayProductActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // Waits until the balance label has text, then for quiet, before any tap.
        waitFor { c.get().text(R.id.tv_balance_pay).isNotEmpty() }
        quiet()
        return c
    }

    private fun addressId(token: String) =
            call("api/freemall/v1/address/searchAddress", "v_zwsk" to token).getJSONArray("data").getJSONObject(0).getString("dataId")

    // Setting the full password text is the only input; the tests that follow show this alone
    // sends the payment.
    private fun typePassword(pay: PayProductActivity, pwd: String) {
        assertTrue(pay.editPayPwdDialog!!.isShowing)
        pay.editPayPwdDialog!!.v<EditText>(R.id.et_pwd).setText(pwd)
    }

    private fun funds(token: String) = call("api/freemall/v1/userAssetsMoney/getUserAssetsMoneyInfo", "v_zwsk" to token).getJSONObject("data")
            .let { listOf("balance", "rewards", "gitfRewards").map { k -> BigDecimal(it.getString(k)).stripTrailingZeros().toPlainString() } }

    private fun orderStatus(token: String, pay: PayProductActivity) = order(token, pay.intent.getStringExtra("ORDER_ID")!!).getInt("status")

    @Test
    fun payingWithBalanceTakesItFromTheWallet() {
        val phone = newAccount()
        val token = loginAs(phone)
        setPayPassword(phone, token, "654321")
        server.setFunds(phone, BigDecimal("500"), BigDecimal.ZERO, BigDecimal.ZERO)
        val pay = payScreen(token, 1).get()
        // With nothing selected, the pay button offers Alipay, and the balance line shows 500.00
        // available.
        assertEquals(listOf("需支付：￥39.90", "余额（可用500.00元）", "支付宝支付￥39.90"), listOf(R.id.tv_price, R.id.tv_balance_pay, R.id.btn_pay).map { pay.text(it) })
        pay.v<View>(R.id.btn_balance_pay_select).performClick()
        assertEquals("余额支付￥39.90", pay.text(R.id.btn_pay))
        pay.v<View>(R.id.btn_pay).performClick()
        typePassword(pay, "654321")
        val done = started(pay)
        assertEquals(PayProductSuccessActivity::class.java.name, done.component!!.className)
        assertEquals(listOf("39.90", pay.intent.getStringExtra("ORDER_ID")), listOf(done.getStringExtra("PAY_AMOUNT"), done.getStringExtra("BUSINESS_ID")))
        // 500 - 39.90 = 460.1 left in the balance, and the order moves from status 1 to 2 once
        // paid.
        assertEquals(listOf("460.1", "0", "0"), funds(token))
        assertEquals(2, orderStatus(token, pay))
    }

    @Test
    fun payingWithBountyOrCashGift() {
        val phone = newAccount()
        val token = loginAs(phone)
        setPayPassword(phone, token, "654321")
        server.setFunds(phone, BigDecimal.ZERO, BigDecimal("100"), BigDecimal("100"))
        val hot = payScreen(token, 1).get()
        hot.v<View>(R.id.btn_bounty_pay_select).performClick()
        assertEquals("奖励金支付￥39.90", hot.text(R.id.btn_pay))
        hot.v<View>(R.id.btn_pay).performClick()
        typePassword(hot, "654321")
        assertEquals(PayProductSuccessActivity::class.java.name, started(hot).component!!.className)
        // Bounty pays from rewards, 100 - 39.90 = 60.1, and leaves the gift funds untouched.
        assertEquals(listOf("0", "60.1", "100"), funds(token))

        val gift = payScreen(token, 2).get()
        // A single gift item costs 礼28.00, the 20.00 unit plus the 8.00 postage. The gift payment
        // is already chosen and the balance choice is hidden.
        assertEquals(listOf("需支付：礼28.00", "礼金（可用100.00）", "礼金支付：28.00"), listOf(R.id.tv_price, R.id.tv_cash_gift_pay, R.id.btn_pay).map { gift.text(it) })
        assertEquals(View.GONE, gift.v<View>(R.id.group_balance_pay).visibility)
        gift.v<View>(R.id.btn_pay).performClick()
        typePassword(gift, "654321")
        val done = started(gift)
        assertEquals(2, done.getIntExtra("PRODUCT_TYPE", 0))
        // 100 - 28 = 72 left in gift rewards.
        assertEquals(listOf("0", "60.1", "72"), funds(token))
        assertEquals(2, orderStatus(token, gift))
    }

    @Test
    fun payNeedsAPayPasswordTheRightOneAndEnoughFunds() {
        val phone = newAccount()
        val token = loginAs(phone)
        server.setFunds(phone, BigDecimal("10"), BigDecimal.ZERO, BigDecimal.ZERO)
        val c = payScreen(token, 1)
        val pay = c.get()
        pay.v<View>(R.id.btn_balance_pay_select).performClick()
        pay.v<View>(R.id.btn_pay).performClick()
        // Without a pay password, the screen sends the user to set one instead of creating the
        // password dialog.
        assertEquals(ModifyPayPwdActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
        assertNull(pay.editPayPwdDialog)

        // set in the meantime: the pay screen asks again on its return
        setPayPassword(phone, token, "654321")
        // Pausing and resuming the controller makes the screen check again, and this time it finds
        // the password.
        c.pause().resume()
        quiet()
        pay.v<View>(R.id.btn_pay).performClick()
        typePassword(pay, "111111")
        waitFor { lastToast() == "支付密码错误" }
        pay.v<View>(R.id.btn_pay).performClick()
        typePassword(pay, "654321")
        // With 10 in the balance against 39.90 the server refuses. The funds and the order status
        // are unchanged.
        waitFor { lastToast() == "余额不足" }
        assertNull(shadowOf(pay).nextStartedActivity)
        assertEquals(listOf("10", "0", "0"), funds(token))
        assertEquals(1, orderStatus(token, pay))
    }

    @Test
    fun alipayIsLeftUnpaid() {
        // Grants the phone-state and storage permissions before the Alipay path runs. Here the
        // payment ends in a failure toast and the order stays at status 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val token = loginAs(newAccount())
        val pay = payScreen(token, 1).get()
        pay.v<View>(R.id.btn_pay).performClick()
        waitFor { lastToast() == "支付失败" }
        assertNull(shadowOf(pay).nextStartedActivity)
        assertEquals(1, orderStatus(token, pay))
    }

    @Test
    fun paySuccessGoesBackHome() {
        val app = RuntimeEnvironment.getApplication()
        PayProductSuccessActivity.start(null, "28.0", "10001", 2)   // no context: nothing starts
        PayProductSuccessActivity.start(app, "28.0", "10001", 2)
        val done = Robolectric.buildActivity(PayProductSuccessActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Type 2 puts the 礼 tag before the amount, which is shown exactly as it was passed.
        assertEquals(listOf("支付成功", "礼", "28.0"), listOf(R.id.tv_toolbar_title, R.id.tv_rmb_tag, R.id.tv_rmb).map { done.text(it) })
        assertEquals(View.INVISIBLE, done.v<View>(R.id.btn_toolbar_left).visibility)
        done.v<View>(R.id.btn_complete).performClick()
        val home = shadowOf(done).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertFalse(home.getBooleanExtra("OPEN_STORE", true))
        // Complete returns to MainActivity with OPEN_STORE false and CLEAR_TOP plus SINGLE_TOP, so
        // an existing home instance is reused and the activities above it are cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, home.flags)
    }
}
