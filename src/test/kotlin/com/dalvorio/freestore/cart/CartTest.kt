/*
 * Tests the cart tab of the main screen against the test server, and holds the helpers the other
 * cart tests share. The helpers seed and read the server cart, lay out a RecyclerView so its rows
 * exist, wait for network quiet and open the cart tab. The cart shows one area at a time: area 1
 * (hot sale) by default, and area 2 (cash gift) after its toggle. Tests seed lines with addToCart,
 * open the screen with openCart, click row and footer views, and compare the results with
 * serverCart. Selection, totals, quantity limits, edit-mode delete, login gating and the hand-off
 * to the confirm page are covered.
 */
package com.dalvorio.freestore.cart

import android.app.Activity
import android.app.Dialog
import android.os.Looper.getMainLooper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvorio.common.network.RetrofitHelper
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.shoppingCart.confirmOrder.ConfirmOrderActivity
import com.dalvorio.freestore.ui.shoppingCart.shoppingCart.CartSettleProductListData
import com.dalvorio.freestore.ui.shoppingCart.shoppingCart.ShoppingCartFragment
import com.dalvorio.freestore.ui.store.productDetail.ProductDetailActivity
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Puts goods in an account's cart on the server, as the product screen does. */
internal fun addToCart(token: String, goodsId: Int, num: Int, attrs: String = "") {
    // Fails at once with the server's whole reply when success is false, so a bad seed is not
    // reported later as a confusing UI assertion.
    val r = ServerTest.call("api/freemall/v1/cart/addCart", "v_zwsk" to token, "goodsId" to "$goodsId", "attrs" to attrs, "num" to "$num")
    check(r.getBoolean("success")) { r.toString() }
}

/** The server's cart of one area as "name x num". */
internal fun serverCart(token: String, area: Int): List<String> {
    val l = ServerTest.call("api/freemall/v1/cart/searchCart", "v_zwsk" to token, "area" to "$area").getJSONArray("data")
    // Each line reads as name, " x", then the count; for example, a line of two shirts gives
    // "纯棉圆领T恤 x2".
    return (0 until l.length()).map { l.getJSONObject(it).let { o -> o.getString("name") + " x" + o.getInt("num") } }
}

/** Lays out a list and returns its rows. */
internal fun rows(rv: RecyclerView): List<View> {
    // Measuring and laying out the list at a fixed 1080 by 1920 makes it bind view holders.
    // findViewHolderForAdapterPosition returns null for any position that was not laid out, so
    // more rows than fit in that size would fail the !!.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 1920)
    return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
}

/** Idles until no request has run for 200 ms: late answers (a screen asks again on resume) are in. */
internal fun quiet() {
    // Reads the running-call count from the OkHttp dispatcher behind the app's Retrofit instance;
    // the cast requires its call factory to be an OkHttpClient.
    val http = RetrofitHelper.instanse().callFactory() as OkHttpClient
    var since = System.currentTimeMillis()
    ServerTest.waitFor {
        // Every poll that sees a running call restarts the 200 ms window, so the wait ends only
        // after 200 ms with no call running. For example, a call that ends at t=1000 lets it
        // return after t=1200. Calls that are still queued are not counted.
        if (http.dispatcher().runningCallsCount() > 0) since = System.currentTimeMillis()
        System.currentTimeMillis() - since > 200
    }
}

/** Starts the app at its launcher and taps the cart tab; returns it once its list came. */
internal fun openCart(): Pair<MainActivity, View> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The third child of the bottom navigation is the cart tab. Idling the main looper lets the
    // fragment transaction run, so the fragment and its view exist when they are looked up.
    main.v<ViewGroup>(R.id.bbl_navigation).getChildAt(2).performClick()
    shadowOf(getMainLooper()).idle()
    val cart = main.supportFragmentManager.fragments.first { it is ShoppingCartFragment }.view!!
    // The first cart load counts as done once tv_no_content is no longer GONE.
    ServerTest.waitFor { cart.v<View>(R.id.tv_no_content).visibility != View.GONE }
    quiet()
    return main to cart
}

/**
 * Lookups that fail the test with a NullPointerException when the id is not in the view tree,
 * rather than returning null.
 */
internal fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
internal fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
internal fun <T : View> Dialog.v(id: Int): T = findViewById<T>(id)!!
internal fun View.text(id: Int) = v<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class CartTest : ServerTest() {

    private fun list(cart: View) = cart.v<RecyclerView>(R.id.rv_list)

    private fun tap(row: View, id: Int) = row.v<View>(id).performClick()

    @Test
    fun cartShowsTheLinesOfEachArea() {
        val token = loginAs(newAccount())
        addToCart(token, 1, 2, "白色,M")
        addToCart(token, 5, 3)
        val (_, cart) = openCart()
        // Area 1 is shown first, so only the shirt line appears. Its attrs "白色,M" come out joined
        // by an x in the spec line. The row's texts run from the select-all and the area title
        // through the price to plus, count and minus.
        assertEquals(listOf("全选", "热销商品", "纯棉圆领T恤", "规格：白色xM", "￥59.00", "+", "2", "-"), texts(rows(list(cart)).single()))

        cart.v<View>(R.id.btn_cash_gift_order).performClick()
        waitFor { texts(rows(list(cart)).single()).contains("原木抽纸") }
        // In the gift area, prices carry the 礼 prefix and the footer title changes. Nothing is
        // selected yet, so the total is 礼0.
        assertEquals(listOf("全选", "礼金商品", "原木抽纸", "规格：10包", "礼20.00", "+", "3", "-"), texts(rows(list(cart)).single()))
        assertEquals("礼金合计：", cart.text(R.id.tv_price_title))
        assertEquals("礼0", cart.text(R.id.tv_total_money))
    }

    @Test
    fun selectedLinesAreTotalled() {
        val token = loginAs(newAccount())
        addToCart(token, 1, 2, "白色,M")
        addToCart(token, 3, 1)
        val (_, cart) = openCart()
        // Reads the footer total and the settle label together, for example "￥39.90 去结算(1)".
        val total = { cart.text(R.id.tv_total_money) + " " + cart.text(R.id.tv_go_pay_product) }
        tap(rows(list(cart))[0], R.id.btn_select)
        // Row 0 is the cup at 39.90 x 1 and row 1 is the shirt line at 2 x 59.00 = 118.00. The
        // bracketed count is pieces, not lines, so both lines together give 157.90 and 3.
        assertEquals("￥39.90 去结算(1)", total())
        tap(rows(list(cart))[1], R.id.btn_select)
        assertEquals("￥157.90 去结算(3)", total())
        // Selecting every line turns on both the footer select-all and the area select-all inside
        // the first row.
        assertTrue(cart.v<View>(R.id.btn_select_all_out).isSelected)
        assertTrue(rows(list(cart))[0].v<View>(R.id.btn_select_all).isSelected)
        tap(rows(list(cart))[0], R.id.btn_select)
        assertEquals("￥118.00 去结算(2)", total())
        assertFalse(cart.v<View>(R.id.btn_select_all_out).isSelected)

        // tv_select_all toggles. When the area is partly selected it selects every line; pressed
        // again it clears them all, and the total reads ￥0.
        cart.v<View>(R.id.tv_select_all).performClick()
        assertEquals("￥157.90 去结算(3)", total())
        assertTrue(rows(list(cart)).all { it.v<View>(R.id.btn_select).isSelected })
        cart.v<View>(R.id.tv_select_all).performClick()
        assertEquals("￥0 去结算(0)", total())
        assertTrue(rows(list(cart)).none { it.v<View>(R.id.btn_select).isSelected })

        // The area select-all in the first row also selects the whole area.
        tap(rows(list(cart))[0], R.id.btn_select_all)
        assertEquals("￥157.90 去结算(3)", total())
    }

    @Test
    fun quantityChangesOnTheServerWithinOneToNinetyNine() {
        val token = loginAs(newAccount())
        addToCart(token, 3, 1)
        addToCart(token, 5, 99)
        val (_, cart) = openCart()
        // Minus on a line of 1 leaves the server line at 1; quiet lets any request finish before
        // the server is read.
        tap(rows(list(cart))[0], R.id.btn_minus_amount)
        quiet()
        assertEquals(listOf("不锈钢保温杯 x1"), serverCart(token, 1))
        tap(rows(list(cart))[0], R.id.btn_plus_amount)
        // The wait covers both the server update and the redraw of the count.
        waitFor { serverCart(token, 1) == listOf("不锈钢保温杯 x2") && rows(list(cart))[0].text(R.id.tv_operation_amount) == "2" }
        tap(rows(list(cart))[0], R.id.btn_minus_amount)
        waitFor { rows(list(cart))[0].text(R.id.tv_operation_amount) == "1" }
        assertEquals(listOf("不锈钢保温杯 x1"), serverCart(token, 1))

        cart.v<View>(R.id.btn_cash_gift_order).performClick()
        // 99 is the ceiling: plus on a line of 99 leaves the server at 99.
        waitFor { rows(list(cart)).size == 1 && rows(list(cart))[0].text(R.id.tv_operation_amount) == "99" }
        tap(rows(list(cart))[0], R.id.btn_plus_amount)
        quiet()
        assertEquals(listOf("原木抽纸 x99"), serverCart(token, 2))

        // a line gone from the server meanwhile: its refusal is shown
        cart.v<View>(R.id.btn_hot_sale_order).performClick()
        waitFor { rows(list(cart)).firstOrNull()?.text(R.id.tv_name) == "不锈钢保温杯" }
        // Deletes the line on the server behind the screen's back, so the next plus is refused and
        // the server's message appears as a toast.
        call("api/freemall/v1/cart/delCart", "v_zwsk" to token, "cartIds" to cartIds(token, 1), "area" to "1")
        tap(rows(list(cart))[0], R.id.btn_plus_amount)
        waitFor { lastToast() == "购物车商品不存在" }
    }

    // Joins the area's cart ids with commas in server order, the form delCart takes.
    private fun cartIds(token: String, area: Int): String {
        val l = call("api/freemall/v1/cart/searchCart", "v_zwsk" to token, "area" to "$area").getJSONArray("data")
        return (0 until l.length()).joinToString(",") { l.getJSONObject(it).getString("cartId") }
    }

    @Test
    fun deleteRemovesTheSelectedLines() {
        val token = loginAs(newAccount())
        addToCart(token, 1, 2, "白色,M")
        addToCart(token, 3, 1)
        val (_, cart) = openCart()
        // Edit mode changes the button's label, hides the money group and shows delete; pressing
        // the button again restores all three.
        cart.v<View>(R.id.btn_edit).performClick()
        assertEquals("完成", cart.text(R.id.btn_edit))
        assertTrue(cart.v<View>(R.id.btn_delete).isShown)
        assertEquals(View.GONE, cart.v<View>(R.id.group_bottom_money_amount).visibility)
        // Deletes only the selected cup line in row 0; the shirt stays both on screen and on the
        // server.
        tap(rows(list(cart))[0], R.id.btn_select)
        cart.v<View>(R.id.btn_delete).performClick()
        waitFor { list(cart).adapter!!.itemCount == 1 }
        assertEquals("纯棉圆领T恤", rows(list(cart))[0].text(R.id.tv_name))
        assertEquals(listOf("纯棉圆领T恤 x2"), serverCart(token, 1))
        cart.v<View>(R.id.btn_edit).performClick()
        assertEquals("编辑", cart.text(R.id.btn_edit))
        assertEquals(View.VISIBLE, cart.v<View>(R.id.group_bottom_money_amount).visibility)
        assertFalse(cart.v<View>(R.id.btn_delete).isShown)
    }

    @Test
    fun settleAndDeleteNeedALoginAndASelectedLine() {
        val (main, cart) = openCart()
        // Logged out, the cart is empty, and both settle and delete start the login screen instead
        // of acting.
        assertEquals(View.VISIBLE, cart.v<View>(R.id.tv_no_content).visibility)
        cart.v<View>(R.id.tv_go_pay_product).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        cart.v<View>(R.id.btn_edit).performClick()
        cart.v<View>(R.id.btn_delete).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // A new main activity is built after login, so the cart loads with the new token.
        val token = loginAs(newAccount())
        addToCart(token, 3, 1)
        val (main2, cart2) = openCart()
        cart2.v<View>(R.id.tv_go_pay_product).performClick()
        // With nothing selected, settle starts nothing and delete leaves the server cart as it
        // was.
        quiet()
        assertNull(shadowOf(main2).nextStartedActivity)
        cart2.v<View>(R.id.btn_edit).performClick()
        cart2.v<View>(R.id.btn_delete).performClick()
        quiet()
        assertEquals(listOf("不锈钢保温杯 x1"), serverCart(token, 1))

        // a selected line gone from the server meanwhile: the settle refusal is shown
        cart2.v<View>(R.id.btn_edit).performClick()
        // The edit click above left edit mode again; the line is then selected and deleted on the
        // server before settle is pressed.
        tap(rows(list(cart2))[0], R.id.btn_select)
        call("api/freemall/v1/cart/delCart", "v_zwsk" to token, "cartIds" to cartIds(token, 1), "area" to "1")
        cart2.v<View>(R.id.tv_go_pay_product).performClick()
        waitFor { lastToast() == "购物车商品不存在" }
        assertNull(shadowOf(main2).nextStartedActivity)
    }

    @Test
    fun goPayOpensTheConfirmPageWithTheSettledLines() {
        val token = loginAs(newAccount())
        addToCart(token, 1, 2, "白色,M")
        addToCart(token, 3, 1)
        val (main, cart) = openCart()
        tap(rows(list(cart))[1], R.id.btn_select)
        cart.v<View>(R.id.tv_go_pay_product).performClick()
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ConfirmOrderActivity::class.java.name, intent.component!!.className)
        // Only the second line was selected, so CART_IDS holds just its id, the second entry in
        // cartIds. PRODUCT_TYPE 1 is the hot-sale area.
        assertEquals(cartIds(token, 1).split(",")[1], intent.getStringExtra("CART_IDS"))
        assertEquals(1, intent.getIntExtra("PRODUCT_TYPE", 0))
        // The settled lines travel in the intent as a Serializable CartSettleProductListData; each
        // of its goods carries a name and a quantity.
        val goods = (intent.getSerializableExtra("PRODUCT_LIST_DATA") as CartSettleProductListData).data!!.goods
        assertEquals(listOf("纯棉圆领T恤 2"), goods.map { it.name + " " + it.num })
    }

    @Test
    fun detailOpensTheLinesProduct() {
        val token = loginAs(newAccount())
        addToCart(token, 5, 1)
        val (main, cart) = openCart()
        cart.v<View>(R.id.btn_cash_gift_order).performClick()
        waitFor { list(cart).adapter!!.itemCount == 1 }
        tap(rows(list(cart))[0], R.id.btn_detail)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ProductDetailActivity::class.java.name, intent.component!!.className)
        // PRODUCT_ID goes as a string, and PRODUCT_TYPE is 2 because the line came from the gift
        // area.
        assertEquals("5", intent.getStringExtra("PRODUCT_ID"))
        assertEquals(2, intent.getIntExtra("PRODUCT_TYPE", 0))
    }
}
