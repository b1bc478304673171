/*
 * Drives the product detail screen and the screens it leads to under Robolectric, checking what
 * the UI shows against the JSON answers of the test server that ServerTest provides. Each test
 * opens a detail screen through openDetail, which starts it the way the app does and waits until
 * its first row has loaded. Helpers then click views, read the dialog Robolectric showed last, or
 * pick spec chips by their label. Started screens are popped with next, so each expected start
 * must be consumed in order. Steps that need a login are tried logged out first, where they must
 * start LoginActivity, then again after loginAs.
 */
package com.dalvorio.freestore.store

import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.me.evaluateProductDetail.EvaluateProductDetailActivity
import com.dalvorio.freestore.ui.shoppingCart.confirmOrder.ConfirmOrderActivity
import com.dalvorio.freestore.ui.store.evaluateProductListActivity.EvaluateProductListActivity
import com.dalvorio.freestore.ui.store.productDetail.ProductDetailActivity
import com.dalvorio.freestore.widgets.SelectProductStandardDialog
import com.dalvorio.freestore.widgets.ServiceNumberDialog
import com.dalvorio.imagebrowser.ImageBrowserActivity
import com.youth.banner.Banner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProductTest : ServerTest() {
    /**
     * Defaults to goods 1 of type 1. It returns only once row 0's info text is non-empty, so
     * callers can read row 0 (the product) and row 1 (the reviews) without waiting again.
     */
    private fun openDetail(id: String = "1", type: Int = 1): Pair<ProductDetailActivity, RecyclerView> {
        val detail = open(ProductDetailActivity::class.java) { ProductDetailActivity.start(it, id, type) }
        val rv = detail.requireViewById<RecyclerView>(R.id.rv_list)
        waitFor { rv.rows().first().text(R.id.tv_info).isNotEmpty() }
        return detail to rv
    }

    /**
     * Review counts for one goods id. The tests read total, rate, imgNum and lowNum from it, as
     * strings or ints, to build the expected labels.
     */
    private fun assess(id: String) = call("api/freemall/v1/goods/getAssessNum", "goodsId" to id).getJSONObject("data")
    /**
     * User info for the token, sent under the v_zwsk key. Only its hotCartCount is checked.
     */
    private fun cart(token: String): JSONObject = call("api/freemall/v1/user/getUserInfo", "v_zwsk" to token).getJSONObject("data")
    /**
     * Tapping add-to-cart must show the spec dialog. If the latest dialog is anything else, the
     * cast throws ClassCastException.
     */
    private fun standardDialog(detail: ProductDetailActivity): SelectProductStandardDialog {
        detail.click(R.id.btn_add_shopping_cart)
        return ShadowDialog.getLatestDialog() as SelectProductStandardDialog
    }
    /**
     * Takes the spec row at index row, then clicks the first chip whose tv_child_name text equals
     * value. Row 0 sets the first part of the selected-spec text and row 1 the second. first
     * throws NoSuchElementException when no chip matches.
     */
    private fun chip(dialog: SelectProductStandardDialog, row: Int, value: String) {
        val chips = dialog.requireViewById<RecyclerView>(R.id.rv_standard).rows()[row].requireViewById<ViewGroup>(R.id.fbl_container)
        (0 until chips.childCount).map { chips.getChildAt(it).requireViewById<View>(R.id.tv_child_name) }
                .first { (it as android.widget.TextView).text == value }.performClick()
    }

    /**
     * The name, prices, cash gift and default spec are literal values for goods 1. Only the review
     * count and good rate come from the server's assess answer. The name is matched with endsWith
     * and the prices with startsWith, so text before the name or after ￥59 does not matter.
     */
    @Test
    fun productDetailShowsTheProductItsReviewsAndImages() {
        val (detail, rv) = openDetail()
        val top = rv.rows()[0]
        assertTrue(top.text(R.id.tv_name).endsWith("纯棉圆领T恤"))
        assertEquals("透气舒适 四季百搭", top.text(R.id.tv_info))
        assertTrue(top.text(R.id.tv_current_price).startsWith("￥59") && top.text(R.id.tv_original_price).startsWith("￥99"))
        assertTrue(top.text(R.id.tv_cash_gift).startsWith(string(R.string.cash_gift) + "10"))
        assertEquals("白色,M", top.text(R.id.tv_selected_standard))
        val reviews = assess("1")
        assertEquals(string(R.string.evaluate) + "(" + reviews.getString("total") + ")", rv.rows()[1].text(R.id.tv_evaluate_num))
        assertEquals(string(R.string.evaluate_good_rate) + reviews.getString("rate") + "%", rv.rows()[1].text(R.id.tv_evaluate_good).trim())
        // The list holds exactly three rows, but only rows 0 and 1 are inspected.
        assertEquals(3, rv.rows().size)

        // Clicking banner page index 1 opens the image browser at that image; with two images its
        // counter reads 2/2.
        top.requireViewById<Banner>(R.id.banner_product_detail).pages()[1].performClick()
        val browser = Robolectric.buildActivity(ImageBrowserActivity::class.java, next(detail, ImageBrowserActivity::class.java)).setup().get()
        assertEquals("2/2", browser.text(R.id.tv_image_count))
    }

    /**
     * Picking the 黑色 chip keeps the size M, and plus raises the quantity from 1 to 2. For a fresh
     * account, both the badge and the server's hotCartCount read 1 after quantity 2 is added.
     */
    @Test
    fun specDialogAddsTheChosenSpecToTheCart() {
        val phone = newAccount()
        val token = loginAs(phone)
        val (detail, rv) = openDetail()
        val dialog = standardDialog(detail)
        assertEquals("白色,M", dialog.requireViewById<android.widget.TextView>(R.id.tv_select_standard).text.toString())
        chip(dialog, 0, "黑色")
        assertEquals("黑色,M", dialog.requireViewById<android.widget.TextView>(R.id.tv_select_standard).text.toString())
        dialog.requireViewById<View>(R.id.btn_plus).performClick()
        assertEquals("2", dialog.requireViewById<android.widget.TextView>(R.id.tv_num).text.toString())
        dialog.requireViewById<View>(R.id.btn_add_cart).performClick()
        waitFor { lastToast() == string(R.string.added_cart) }
        assertFalse(dialog.isShowing)
        waitFor { detail.requireViewById<View>(R.id.tv_shopping_cart_num).visibility == View.VISIBLE }
        assertEquals("1", detail.text(R.id.tv_shopping_cart_num))
        assertEquals(1, cart(token).getInt("hotCartCount"))
        // After a successful add, the chosen spec is carried back into the detail's selected-spec
        // row.
        assertEquals("黑色,M", rv.rows()[0].text(R.id.tv_selected_standard))
    }

    /**
     * The first add-to-cart is made logged out and must start LoginActivity at once. After login
     * the dialog is dismissed and reopened. The server refuses 黑色 with L for stock.
     */
    @Test
    fun addingToCartNeedsLoginAndStockAsTheServerSays() {
        val (detail, _) = openDetail()
        var dialog = standardDialog(detail)
        dialog.requireViewById<View>(R.id.btn_add_cart).performClick()
        next(detail, LoginActivity::class.java)

        loginAs(newAccount())
        dialog.dismiss()
        dialog = standardDialog(detail)
        chip(dialog, 0, "黑色")
        chip(dialog, 1, "L")
        dialog.requireViewById<View>(R.id.btn_add_cart).performClick()
        // The toast shows the server's message. On this failure the dialog stays open, unlike the
        // success path, which closes it.
        waitFor { lastToast() == "库存不足" }
        assertTrue(dialog.isShowing)
    }

    /**
     * Logged out, buy now starts LoginActivity at once. After login the start comes later, so the
     * test waits for any started activity before popping it.
     */
    @Test
    fun buyNowOpensTheOrderConfirmationAfterLogin() {
        val (detail, _) = openDetail()
        detail.click(R.id.btn_buy_now)
        next(detail, LoginActivity::class.java)

        loginAs(newAccount())
        detail.click(R.id.btn_buy_now)
        waitFor { shadowOf(detail).peekNextStartedActivity() != null }
        val confirm = next(detail, ConfirmOrderActivity::class.java)
        // The confirm screen gets type 1 as passed to openDetail, a non-empty CART_IDS string and
        // a serialized product list.
        assertEquals(1, confirm.getIntExtra("PRODUCT_TYPE", 0))
        assertTrue(confirm.getStringExtra("CART_IDS")!!.isNotEmpty())
        assertTrue(confirm.getSerializableExtra("PRODUCT_LIST_DATA") != null)
    }

    /**
     * Uses goods 4. Logged out, the first tap starts LoginActivity and still selects the heart;
     * the effect of the second logged-out tap is not checked. After login, each tap flips the
     * server's favourites list (page 1, size 10) between one entry and none.
     */
    @Test
    fun favouriteTogglesOnTheServerAndNeedsLogin() {
        val (detail, rv) = openDetail("4")
        val heart = rv.rows()[0].requireViewById<View>(R.id.btn_collect)
        heart.performClick()
        next(detail, LoginActivity::class.java)
        assertTrue(heart.isSelected)
        heart.performClick()

        val token = loginAs(newAccount())
        val favourites = { call("api/freemall/v1/goods/collection/list", "v_zwsk" to token, "pageNo" to "1", "pageSize" to "10").getJSONArray("data").length() }
        heart.performClick()
        waitFor { favourites() == 1 }
        heart.performClick()
        waitFor { favourites() == 0 }
        assertFalse(heart.isSelected)
    }

    /**
     * The click is repeated inside the wait condition until the latest dialog is a
     * ServiceNumberDialog, so an early click that shows nothing is simply retried.
     */
    @Test
    fun serviceNumberDialogDialsTheShop() {
        val (detail, _) = openDetail()
        waitFor { detail.click(R.id.btn_customer_service); ShadowDialog.getLatestDialog() is ServiceNumberDialog }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("400-000-1234", dialog.requireViewById<android.widget.TextView>(R.id.tv_service_number).text.toString())
        dialog.requireViewById<View>(R.id.btn_call).performClick()
        // The call button must start ACTION_DIAL with a tel: URI of the shown number.
        val dial = shadowOf(detail).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:400-000-1234"), listOf(dial.action, dial.data.toString()))
    }

    /**
     * The cart button starts MainActivity with OPEN_STORE true. Delivering that intent to a
     * running MainActivity through newIntent must switch its pager to page 2.
     */
    @Test
    fun cartButtonBringsTheMainScreenToTheCartTab() {
        val (detail, _) = openDetail()
        detail.click(R.id.btn_shopping_cart)
        val intent = next(detail, MainActivity::class.java)
        assertTrue(intent.getBooleanExtra("OPEN_STORE", false))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.newIntent(intent)
        assertEquals(2, main.get().requireViewById<android.support.v4.view.ViewPager>(R.id.vp_main).currentItem)
    }

    /**
     * The tabs are all, with image, bad and latest. The first three labels embed the assess counts
     * in full-width brackets. Each tab switch uses waitLoaded, so the row count is read after that
     * tab's loading dialog closes rather than against the previous tab's rows.
     */
    @Test
    fun reviewListOpensFromTheProductAndFiltersAndPages() {
        val (detail, rv) = openDetail()
        rv.rows()[1].click(R.id.btn_all_evaluate)
        val list = Robolectric.buildActivity(EvaluateProductListActivity::class.java, next(detail, EvaluateProductListActivity::class.java)).setup().get()
        assertEquals("1", list.intent.getStringExtra("PRODUCT_ID"))
        val counts = assess("1")
        val tabs = list.requireViewById<TabLayout>(R.id.tab_filter)
        val reviews = list.requireViewById<RecyclerView>(R.id.rv_list)
        // Waiting for a row count equal to total means every review must arrive in the first page;
        // that is also why loading more toasts no_more_data.
        waitFor { tabs.tabCount == 4 && reviews.rows().size == counts.getInt("total") }
        assertEquals(listOf("${string(R.string.all)}（${counts.getString("total")}）", "${string(R.string.with_image)}（${counts.getString("imgNum")}）",
                "${string(R.string.bad_grade)}（${counts.getString("lowNum")}）", string(R.string.latest)), (0 until 4).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(string(R.string.evaluate_good_rate) + counts.getString("rate") + "%", list.text(R.id.tv_good_rate))

        tabs.getTabAt(1)!!.select()
        waitLoaded { reviews.rows().size == counts.getInt("imgNum") }
        tabs.getTabAt(2)!!.select()
        waitLoaded { reviews.rows().size == counts.getInt("lowNum") }
        tabs.getTabAt(3)!!.select()
        waitLoaded { reviews.rows().size == counts.getInt("total") }
        // Newest-first order is checked by sorting the time strings, which holds only while those
        // strings sort lexically in time order.
        val times = reviews.rows().map { it.text(R.id.tv_time) }
        assertEquals(times.sortedDescending(), times)

        list.onBGARefreshLayoutBeginLoadingMore(null)
        waitFor { lastToast() == string(R.string.no_more_data) }
        reviews.rows()[0].click(R.id.cl_container)
        next(list, EvaluateProductDetailActivity::class.java)
    }

    /**
     * The first review embedded in goods 2's getDetails answer feeds the detail screen, and its
     * dataID is passed as PRODUCT_ID. The sku array is joined with x and its quotes removed,
     * because JSONArray.join quotes strings: ["a","b"] gives "a"x"b", then axb.
     */
    @Test
    fun reviewDetailShowsOneReviewOrTheServersRefusal() {
        val (detail, rv) = openDetail("2")
        rv.rows()[1].requireViewById<RecyclerView>(R.id.rv_list).rows()[0].click(R.id.cl_container)
        val intent = next(detail, EvaluateProductDetailActivity::class.java)
        val review = Robolectric.buildActivity(EvaluateProductDetailActivity::class.java, intent).setup().get()
        val shown = call("api/freemall/v1/goods/getDetails", "goodsId" to "2").getJSONObject("data").getJSONArray("assess").getJSONObject(0)
        assertEquals(shown.getString("dataID"), intent.getStringExtra("PRODUCT_ID"))
        waitFor { review.text(R.id.tv_name) == "轻便运动鞋" }
        assertEquals(listOf(shown.getString("nick"), shown.getString("content"), shown.getJSONArray("sku").join("x").replace("\"", "")),
                listOf(review.text(R.id.tv_user_phone), review.text(R.id.tv_content), review.text(R.id.tv_product_type)))

        // With id 0 the server refuses. The screen toasts the server's message, and detail has no
        // further started screen queued.
        val missing = Intent(detail, EvaluateProductDetailActivity::class.java).putExtra("PRODUCT_ID", "0")
        Robolectric.buildActivity(EvaluateProductDetailActivity::class.java, missing).setup()
        waitFor { lastToast() == "评价不存在" }
        assertNull(shadowOf(detail).nextStartedActivity)
    }
}
