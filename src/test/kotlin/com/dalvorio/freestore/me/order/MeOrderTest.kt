/*
 * Drives the Me tab of MainActivity, the my-orders list, order detail, logistics and the refund
 * request screen under Robolectric. Orders are created in a chosen status with order(status), and
 * the tests check three things: the texts and visible buttons each status shows, which activity
 * each button starts with which extras, and the status the server holds afterwards through
 * orderStatus. server.failNext and server.hold inject a failed page and a delayed page to test
 * paging. The two Me-tab tests share the entries list, whose order has to match, item by item, the
 * expected targets and extras.
 */
package com.dalvorio.freestore.me.order

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.me.applyRefund.ApplyRefundActivity
import com.dalvorio.freestore.ui.me.applyRefund.ApplyRefundViewModel
import com.dalvorio.freestore.ui.me.collect.CollectListActivity
import com.dalvorio.freestore.ui.me.consumeRecord.ConsumeRecordActivity
import com.dalvorio.freestore.ui.me.evaluateProductCenter.EvaluateProductCenterActivity
import com.dalvorio.freestore.ui.me.invitation.InvitationActivity
import com.dalvorio.freestore.ui.me.logistics.LogisticsActivity
import com.dalvorio.freestore.ui.me.me.MeFragment
import com.dalvorio.freestore.ui.me.meOrder.MeOrderActivity
import com.dalvorio.freestore.ui.me.meOrder.MeOrderViewModel
import com.dalvorio.freestore.ui.me.orderDetail.OrderDetailActivity
import com.dalvorio.freestore.ui.me.payProduct.PayProductActivity
import com.dalvorio.freestore.ui.me.recommend.RecommendListActivity
import com.dalvorio.freestore.ui.me.refund.RefundActivity
import com.dalvorio.freestore.ui.me.setting.SettingActivity
import com.dalvorio.freestore.ui.me.wallet.WalletActivity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.widget.EditText
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.dalvorio.common.network.BaseObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The me tab, my orders, order detail, paying, cancelling, confirming, logistics and refund requests (M1-M10). */
@RunWith(RobolectricTestRunner::class)
class MeOrderTest : OrderTestBase() {

    /**
     * Clicks the fourth navigation item, then idles the main looper so the fragment transaction
     * commits before MeFragment is looked up. first() throws if the fragment is not there.
     */
    private fun meTab(): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ViewGroup>(R.id.bbl_navigation)!!.getChildAt(3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main to main.supportFragmentManager.fragments.first { it is MeFragment }.view!!
    }

    /**
     * The order matters: items 0 to 3 are the order entries that carry ORDER_STATUS 0 to 3, and
     * item 10 is the toolbar-left button that carries UID. The list is compared item by item with
     * the expected targets.
     */
    private val entries = listOf(R.id.btn_my_order, R.id.btn_wait_pay, R.id.btn_wait_send, R.id.btn_wait_receiver, R.id.btn_wait_evaluate,
            R.id.btn_after_sell, R.id.btn_my_balance, R.id.btn_consume_record, R.id.btn_my_recommend, R.id.btn_my_collect,
            R.id.btn_toolbar_left, R.id.btn_toolbar_right_image)

    @Test
    fun meTabLoggedOutAsksToLogInEverywhere() {
        // No shopper() call, so the tab is shown logged out.
        val (main, me) = meTab()
        assertEquals(s(R.string.please_login), text(me, R.id.tv_user_phone))
        assertEquals(s(R.string.welcome_to_so_token), text(me, R.id.tv_user_uid))
        for (id in entries + R.id.btn_login) {
            me.findViewById<View>(id)!!.performClick()
            // nextStartedActivity removes the intent it returns, so each loop pass checks only the
            // click it just made.
            assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun meTabShowsAccountAndOrderBadgesAndOpensEachScreen() {
        val phone = shopper()
        // Two status-1 orders and one each of statuses 2, 3 and 4, hence the badges 2, 1, 1, 1.
        order(1); order(1); order(2); order(3); order(4)
        val (main, me) = meTab()
        // The account loads asynchronously; the phone appearing marks the end of the load.
        waitFor { text(me, R.id.tv_user_phone) == phone }
        val uid = api("user/getUserInfo").getJSONObject("data").getString("uid")
        assertEquals(s(R.string.uid) + uid, text(me, R.id.tv_user_uid))
        // badges above zero show; the after-sale one (none) stays invisible
        assertEquals(listOf("2", "1", "1", "1"), shown(me, R.id.tv_wait_pay_num, R.id.tv_wait_send_num, R.id.tv_wait_receiver_num,
                R.id.tv_wait_evaluate_num, R.id.tv_after_sell_num))

        val targets = listOf(MeOrderActivity::class, MeOrderActivity::class, MeOrderActivity::class, MeOrderActivity::class,
                EvaluateProductCenterActivity::class, RefundActivity::class, WalletActivity::class, ConsumeRecordActivity::class,
                RecommendListActivity::class, CollectListActivity::class, InvitationActivity::class, SettingActivity::class)
        // Clicks each entry in turn and collects the intent it started, so started[i] belongs to
        // entries[i].
        val started = entries.map { me.findViewById<View>(it)!!.performClick(); shadowOf(main).nextStartedActivity }
        assertEquals(targets.map { it.java.name }, started.map { it.component!!.className })
        // The first four entries open the same list on tabs 0 to 3: all, waiting to pay, waiting
        // to ship and waiting to receive.
        assertEquals(listOf(0, 1, 2, 3), started.take(4).map { it.getIntExtra("ORDER_STATUS", -1) })
        assertEquals(uid, started[10].getStringExtra("UID"))
        me.findViewById<View>(R.id.btn_login)!!.performClick()
        // Once logged in, the login button starts nothing.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    /**
     * Status 0 opens the all-orders tab; other values select the matching tab.
     */
    private fun myOrders(status: Int = 0): Pair<MeOrderActivity, RecyclerView> {
        val a = open<MeOrderActivity>(startedBy { MeOrderActivity.start(it, status) })
        return a to a.findViewById<RecyclerView>(R.id.rv_list)!!
    }

    /** Status text, then the visible action buttons, of each row. */
    private fun statuses(rv: RecyclerView) = rows(rv).map { shown(it, R.id.tv_trade_state, R.id.btn_operation, R.id.btn_operation2) }

    @Test
    fun myOrdersShowEachStatusWithItsButtonsByTabAndType() {
        shopper()
        // Seven orders but six rows: the gift order (goods 5) is listed only under the cash-gift
        // type. Rows are newest first, so the status-7 order comes first.
        order(1); order(2); order(3); order(4); order(5); order(7); order(2, goods = 5)
        val (a, rv) = myOrders()
        waitFor { rv.adapter!!.itemCount == 6 }
        assertEquals(listOf(
                listOf(s(R.string.canceled)),
                listOf(s(R.string.applying_refund)),
                listOf(s(R.string.received_product), s(R.string.Bask_in_a_single)),
                listOf(s(R.string.wait_receive_order), s(R.string.confirm_receive), s(R.string.see_logistics)),
                listOf(s(R.string.wait_send_order), s(R.string.apply_refund)),
                listOf(s(R.string.wait_pay), s(R.string.pay_now), s(R.string.cancel_order))), statuses(rv))
        val row = rows(rv)[0]
        // Row 0 is the cancelled order. The total is formatted from the item count and the sum,
        // here "1" and "39.90".
        assertEquals(listOf(s(R.string.hot_sale_product), "￥39.90", s(R.string.cash_gift) + "5.00", "x1", s(R.string.product_standard) + "银色",
                s(R.string.total_amount_and_money).format("1", "39.90")),
                listOf(R.id.tv_order_type, R.id.tv_price, R.id.tv_cash_gift, R.id.tv_amount, R.id.tv_standard, R.id.tv_total).map { text(row, it) })

        // the tabs send status 1..3: one order each
        val tabs = a.findViewById<TabLayout>(R.id.tl_order_state)!!
        // The tab index equals the status it requests, so each tab lists exactly one order.
        for ((tab, want) in listOf(1 to s(R.string.wait_pay), 2 to s(R.string.wait_send_order), 3 to s(R.string.wait_receive_order))) {
            tabs.getTabAt(tab)!!.select()
            waitFor { rv.adapter!!.itemCount == 1 && text(rows(rv)[0], R.id.tv_trade_state) == want }
        }
        // the cash-gift type: a paid gift order has no refund button, prices in gift
        tabs.getTabAt(0)!!.select()
        // Goes back to the all tab and waits for its six rows before switching type, so the
        // one-row wait below belongs to the cash-gift list.
        waitFor { rv.adapter!!.itemCount == 6 }
        // Under the cash-gift type, a status-2 order shows no apply-refund button, unlike the
        // normal status-2 row above. Its 28.00 total is the 20.00 gift price plus the 8.00 postage
        // that the detail test shows for the same kind of order.
        a.findViewById<View>(R.id.btn_cash_gift_order)!!.performClick()
        waitFor { rv.adapter!!.itemCount == 1 && text(rows(rv)[0], R.id.tv_order_type) == s(R.string.cash_gift_product) }
        assertEquals(listOf(listOf(s(R.string.wait_send_order))), statuses(rv))
        assertEquals(listOf(s(R.string.gift) + "20.00", s(R.string.total_amount_and_gift).format("1", "28.00")),
                listOf(text(rows(rv)[0], R.id.tv_price), text(rows(rv)[0], R.id.tv_total)))
        // The cash-gift line is INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, rows(rv)[0].findViewById<View>(R.id.tv_cash_gift)!!.visibility)
    }

    @Test
    fun myOrdersShowAnOrdersProductsInOneCardWithOneSetOfButtons() {
        shopper()
        // Puts two lines in the cart, goods 3 once and goods 1 twice in "白色,M", and keeps the cart
        // ids that buyNow returns.
        val lines = listOf("3" to "", "1" to "白色,M").map { (g, attrs) ->
            api("cart/buyNow", "goodsId" to g, "attrs" to attrs, "num" to if (g == "1") "2" else "1").getString("data") }
        val address = api("address/searchAddress").getJSONArray("data").getJSONObject(0).getString("dataId")
        // Both cart ids go into one order, which the list shows as two rows.
        api("order/createOrder", "addressId" to address, "cartIds" to lines.joinToString(","))
        val (_, rv) = myOrders()
        waitFor { rv.adapter!!.itemCount == 2 }
        val (first, last) = rows(rv)
        // Only the first row shows the top group and only the last row the bottom group, so the
        // two rows read as one card: status on top, buttons and total below.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE), listOf(first.findViewById<View>(R.id.group_top)!!.visibility,
                first.findViewById<View>(R.id.group_bottom)!!.visibility, last.findViewById<View>(R.id.group_top)!!.visibility, last.findViewById<View>(R.id.group_bottom)!!.visibility))
        assertEquals(listOf(s(R.string.wait_pay)), shown(first, R.id.tv_trade_state, R.id.btn_operation, R.id.btn_operation2))
        assertEquals(listOf(s(R.string.pay_now), s(R.string.cancel_order)), shown(last, R.id.tv_trade_state, R.id.btn_operation, R.id.btn_operation2))
        // The total counts items, not lines (1 + 2 = 3), over the summed price of 157.90.
        assertEquals(listOf("x1", "x2", s(R.string.total_amount_and_money).format("3", "157.90")),
                listOf(text(first, R.id.tv_amount), text(last, R.id.tv_amount), text(last, R.id.tv_total)))
    }

    @Test
    fun myOrdersPageByTenUntilNoMore() {
        shopper()
        repeat(11) { order(1, goods = 1, attrs = "白色,L") }
        // Tab 1 (waiting to pay) holds all eleven pending orders.
        val (a, rv) = myOrders(1)
        waitFor { rv.adapter!!.itemCount == 10 }
        // the second page fails: the next pull-up asks for it again
        server.failNext("order/searchOrder")
        a.onBGARefreshLayoutBeginLoadingMore(null)
        waitFor { lastToast() == "[500]" + BaseObserver.ERROR_DEFAULT_HINT }
        // Clears the recorded toasts, so the lastToast checks below see only new ones.
        ShadowToast.reset()
        // The retry fetches the second page again and gets the eleventh order, so the failure did
        // not move the page counter on.
        a.onBGARefreshLayoutBeginLoadingMore(null)
        waitFor { rv.adapter!!.itemCount == 11 }
        assertNull(lastToast())
        a.onBGARefreshLayoutBeginLoadingMore(null)
        waitFor { lastToast() == s(R.string.no_more_data) }
        // The no-more-data answer leaves the rows already loaded in place.
        assertEquals(11, rv.adapter!!.itemCount)
    }

    /** A second page that comes after the user switched tab neither replaces the new tab's list nor leaves the pull-up running. */
    @Test
    fun myOrdersDropALatePageOfTheTabLeft() {
        shopper()
        repeat(11) { order(1, goods = 1, attrs = "白色,L") }
        // One status-2 order, so the waiting-to-ship tab has a single row to tell apart from the
        // late page.
        order(2)
        val (a, rv) = myOrders()
        waitFor { rv.adapter!!.itemCount == 10 }
        // The page-2 response is held back until the returned latch is counted down.
        val page2 = server.hold("order/searchOrder", "pageNo", "2")
        val layout = a.findViewById<BGARefreshLayout>(R.id.rl_refresh)!!
        // Starts load-more through the layout itself so that its loading state is set. The test
        // later checks that this state is cleared.
        layout.beginLoadingMore()
        // Switches to tab 2 (waiting to ship) while page 2 of the all tab is still held.
        a.findViewById<TabLayout>(R.id.tl_order_state)!!.getTabAt(2)!!.select()
        waitFor { rv.adapter!!.itemCount == 1 }
        var calls = 0
        // Observing isComplete is registered only after the tab switch, so the counter rises when
        // the late page is handled.
        ViewModelProviders.of(a).get(MeOrderViewModel::class.java).isComplete.observe(a, Observer { calls++ })
        val before = calls
        page2.countDown()
        waitFor { calls > before }
        // The late page did not replace or extend the new tab's single row.
        assertEquals(listOf(listOf(s(R.string.wait_send_order), s(R.string.apply_refund))), statuses(rv))
        // The looper is advanced past that delay before the loading state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))   // the layout ends a load-more 300 ms after it is told
        assertFalse(layout.isLoadingMore)
    }

    @Test
    fun myOrdersButtonsOpenPayRefundLogisticsReviewsAndDetail() {
        shopper()
        // The list is newest first, so r[0] is status 4, r[1] status 3, r[2] status 2 and r[3] the
        // pending order.
        val pending = order(1); val paid = order(2); val shipped = order(3); order(4)
        val (a, rv) = myOrders()
        waitFor { rv.adapter!!.itemCount == 4 }
        val r = rows(rv)
        r[3].findViewById<View>(R.id.btn_operation)!!.performClick()
        val pay = shadowOf(a).nextStartedActivity
        assertEquals(PayProductActivity::class.java.name, pay.component!!.className)
        // A normal order is paid as PRODUCT_TYPE 1, and the amount travels as the string "39.90".
        assertEquals(listOf("$pending", "1", "39.90"), listOf(pay.getStringExtra("ORDER_ID"), "${pay.getIntExtra("PRODUCT_TYPE", 0)}", pay.getStringExtra("PAY_MONEY")))
        r[2].findViewById<View>(R.id.btn_operation)!!.performClick()
        val refund = next<ApplyRefundActivity>(a).intent
        // The refund screen receives order type 1 and order state 2 as separate extras.
        assertEquals(listOf(1, 2), listOf(refund.getIntExtra("paramOrderType", 0), refund.getIntExtra("paramOrderState", 0)))
        assertEquals("$paid", refund.getStringExtra("ORDER_ID"))
        // On the shipped row, the second button opens logistics. On the received row below, the
        // second button opens the review centre.
        r[1].findViewById<View>(R.id.btn_operation2)!!.performClick()
        assertEquals("$shipped", next<LogisticsActivity>(a).intent.getStringExtra("ORDER_ID"))
        r[0].findViewById<View>(R.id.btn_operation2)!!.performClick()
        next<EvaluateProductCenterActivity>(a)
        // Clicking the card body, not a button, opens the order detail.
        r[3].findViewById<View>(R.id.cl_order_container)!!.performClick()
        val detail = next<OrderDetailActivity>(a)
        waitFor { text(detail, R.id.tv_order_status) == s(R.string.wait_pay) }
    }

    @Test
    fun myOrdersCancelAndConfirmReloadAndShowWhatTheServerRefuses() {
        shopper()
        val pending = order(1); val shipped = order(3)
        val (_, rv) = myOrders()
        waitFor { rv.adapter!!.itemCount == 2 }
        // Row 1 is the pending order; its second button cancels it. The list reloads and shows it
        // as cancelled, and the server holds status 7.
        rows(rv)[1].findViewById<View>(R.id.btn_operation2)!!.performClick()
        waitFor { text(rows(rv)[1], R.id.tv_trade_state) == s(R.string.canceled) }
        assertEquals(7, orderStatus(pending))
        // Row 0 is the shipped order; its first button confirms receipt, which moves it to status
        // 4.
        rows(rv)[0].findViewById<View>(R.id.btn_operation)!!.performClick()
        waitFor { text(rows(rv)[0], R.id.tv_trade_state) == s(R.string.received_product) }
        assertEquals(4, orderStatus(shipped))

        // an order changed elsewhere since the list was shown: the server's refusal comes as a toast
        val other = order(3)
        val (_, rv2) = myOrders(3)
        waitFor { rv2.adapter!!.itemCount == 1 }
        // The receipt is confirmed through the API after the list has loaded, so the row still
        // offers confirm-receipt and the server refuses the second attempt.
        api("order/confirmReceipt", "dataId" to "$other")
        rows(rv2)[0].findViewById<View>(R.id.btn_operation)!!.performClick()
        waitFor { lastToast() == "订单状态已改变" }
    }

    private fun detail(id: Int): OrderDetailActivity {
        val a = open<OrderDetailActivity>(startedBy { OrderDetailActivity.start(it, "$id") })
        // Waits until the shown order number ends with the id, so the fields read afterwards
        // belong to this order.
        waitFor { text(a, R.id.tv_detail_number).endsWith("$id") }
        return a
    }

    /** Status, the visible buttons and the pay way of an order's detail screen. */
    private fun summary(a: OrderDetailActivity) = shown(a.window.decorView, R.id.tv_order_status, R.id.btn_confirm, R.id.btn_cancel, R.id.tv_detail_pay_way)

    @Test
    fun orderDetailShowsTheOrderWithEachStatusButtonsAndPayWay() {
        val phone = shopper()
        val pending = order(1)
        val a = detail(pending)
        // The receiver's name and the phone are separated by two spaces.
        assertEquals("张三  $phone", text(a, R.id.tv_user_name_and_phone))
        assertEquals(s(R.string.address) + "广东省深圳市南山区 科技路1号", text(a, R.id.tv_user_address))
        assertEquals(listOf(s(R.string.hot_sale_product), s(R.string.need_pay_money) + "￥39.90", "￥39.90", s(R.string.back_cash_gift) + "5.00"),
                listOf(R.id.tv_product_title, R.id.tv_price, R.id.tv_price2, R.id.tv_cash_gift).map { text(a, it) })
        assertTrue(text(a, R.id.tv_detail_number).startsWith(s(R.string.order_number) + "FS"))
        assertEquals(1, rows(a.findViewById<RecyclerView>(R.id.rv_list)!!).size)
        val payWay = s(R.string.pay_type)
        // A pending order offers go-to-pay and cancel, and its pay way reads as not paid.
        assertEquals(listOf(s(R.string.wait_pay), s(R.string.go_pay_order), s(R.string.cancel_order), payWay + s(R.string.no_pay)), summary(a))

        val gift = detail(order(2, goods = 5))
        // A paid gift order shows no buttons at all, and its pay way is the cash gift.
        assertEquals(listOf(s(R.string.wait_send_order), payWay + s(R.string.cash_gift)), summary(gift))
        assertEquals(listOf(s(R.string.cash_gift_product), s(R.string.gift) + "28.00", s(R.string.postage) + "￥8.00"),
                listOf(R.id.tv_product_title, R.id.tv_price2, R.id.tv_detail_postage).map { text(gift, it) })
        val balance = payWay + s(R.string.balance)
        // Normal paid orders show the balance as their pay way in every later status.
        assertEquals(listOf(s(R.string.wait_send_order), s(R.string.apply_refund), balance), summary(detail(order(2))))
        assertEquals(listOf(s(R.string.wait_receive_order), s(R.string.confirm_receive), s(R.string.see_logistics), balance), summary(detail(order(3))))
        assertEquals(listOf(s(R.string.received_product), s(R.string.Bask_in_a_single), balance), summary(detail(order(4))))
        assertEquals(listOf(s(R.string.applying_refund), balance), summary(detail(order(5))))
        assertEquals(listOf(s(R.string.canceled), payWay + s(R.string.no_pay)), summary(detail(order(7))))
    }

    @Test
    fun orderDetailPaysCancelsConfirmsAndOpensRefundLogisticsAndReviews() {
        shopper()
        val pending = order(1)
        val a = detail(pending)
        // On a pending order, the confirm button starts the pay screen and the cancel button
        // cancels the order.
        a.findViewById<View>(R.id.btn_confirm)!!.performClick()
        val pay = shadowOf(a).nextStartedActivity
        assertEquals(PayProductActivity::class.java.name, pay.component!!.className)
        assertEquals(listOf("$pending", "1", "39.90"), listOf(pay.getStringExtra("ORDER_ID"), "${pay.getIntExtra("PRODUCT_TYPE", 0)}", pay.getStringExtra("PAY_MONEY")))
        a.findViewById<View>(R.id.btn_cancel)!!.performClick()
        // Cancelling finishes the detail screen instead of reloading it; the server then holds
        // status 7.
        waitFor { a.isFinishing }
        assertEquals(7, orderStatus(pending))

        val paid = detail(order(2))
        // On a paid order, the cancel button applies for a refund and passes state 2.
        paid.findViewById<View>(R.id.btn_cancel)!!.performClick()
        assertEquals(2, next<ApplyRefundActivity>(paid).intent.getIntExtra("paramOrderState", 0))

        val shipped = order(3)
        val b = detail(shipped)
        // On a shipped order, the cancel button opens logistics.
        b.findViewById<View>(R.id.btn_cancel)!!.performClick()
        assertEquals("$shipped", next<LogisticsActivity>(b).intent.getStringExtra("ORDER_ID"))
        // The confirm button confirms receipt and reloads the screen in place. The same cancel
        // button then opens the review centre.
        b.findViewById<View>(R.id.btn_confirm)!!.performClick()
        waitFor { text(b, R.id.tv_order_status) == s(R.string.received_product) }
        assertEquals(4, orderStatus(shipped))
        b.findViewById<View>(R.id.btn_cancel)!!.performClick()
        next<EvaluateProductCenterActivity>(b)
    }

    @Test
    fun logisticsShowsTheShipmentAndCopiesItsNumber() {
        shopper()
        val id = order(3)
        val a = open<LogisticsActivity>(startedBy { LogisticsActivity.start(it, "$id") })
        // The express number is "SF" followed by the order id.
        waitFor { text(a, R.id.tv_express_number) == s(R.string.logistics_number) + "SF$id" }
        assertEquals(s(R.string.logistics_company) + "顺丰速运", text(a, R.id.tv_express_company))
        assertTrue(text(a, R.id.tv_send_time).startsWith(s(R.string.delivery_time) + "20"))
        a.findViewById<View>(R.id.btn_copy)!!.performClick()
        assertEquals(s(R.string.success), lastToast())
        // The copy puts the bare express number, without its label, on the clipboard.
        assertEquals("SF$id", (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        // not shipped yet: the server's refusal is shown and there is no number to copy
        val b = open<LogisticsActivity>(startedBy { LogisticsActivity.start(it, "${order(2)}") })
        // A status-2 order has not shipped, so the server refuses and its message is shown.
        waitFor { lastToast() == "订单尚未发货" }
        ShadowToast.reset()
        b.findViewById<View>(R.id.btn_copy)!!.performClick()
        // With no number loaded, copying shows nothing.
        assertNull(lastToast())
    }

    @Test
    fun applyRefundNeedsAReasonThenSendsItWithPhotos() {
        shopper()
        val id = order(2)
        // Same extras the list passes for a paid order: type 1, state 2 and the order id.
        val a = open<ApplyRefundActivity>(startedBy { ApplyRefundActivity.start(it, 1, 2, "$id") })
        waitFor { text(a, R.id.tv_order_number) == s(R.string.order_number) + api("order/getDetails", "dataId" to "$id").getJSONObject("data").getString("orderNo") }
        assertEquals(listOf(s(R.string.order_status) + s(R.string.wait_send_order), "￥39.90"), listOf(text(a, R.id.tv_order_status), text(a, R.id.tv_price)))
        assertEquals(1, rows(a.findViewById<RecyclerView>(R.id.rv_list)!!).size)

        // Submitting without a reason is refused with a toast.
        a.findViewById<View>(R.id.btn_submit)!!.performClick()
        assertEquals(s(R.string.input_refund_info), lastToast())
        pickPhoto(a, a.findViewById<View>(R.id.iv_update_image1)!!)
        // Picking a photo into slot 1 shows that slot's delete button.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.iv_delete1)!!.visibility)
        a.findViewById<EditText>(R.id.et_refund_info)!!.setText("尺码不合适")
        a.findViewById<View>(R.id.btn_submit)!!.performClick()
        waitFor { a.isFinishing }
        assertEquals(s(R.string.apply_refund_success), lastToast())
        // A successful request moves the order to status 5, applying for a refund.
        assertEquals(5, orderStatus(id))
        // The ViewModel still holds the uploaded photo URLs after the screen finishes. Exactly one
        // must point under the server's uploads path.
        val uploaded = ViewModelProviders.of(a).get(ApplyRefundViewModel::class.java).photosData.value!!.data
        assertTrue(uploaded.single().startsWith(server.baseUrl() + "uploads/"))

        // asked again for the same order: the server's refusal is shown
        val again = open<ApplyRefundActivity>(startedBy { ApplyRefundActivity.start(it, 1, 2, "$id") })
        again.findViewById<EditText>(R.id.et_refund_info)!!.setText("再次申请")
        again.findViewById<View>(R.id.btn_submit)!!.performClick()
        waitFor { lastToast() == "该订单不能申请退款" }
    }
}
