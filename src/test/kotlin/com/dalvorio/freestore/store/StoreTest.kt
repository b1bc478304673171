/*
 * Provides view helpers shared by this package's tests, plus the mall-side tests: the store tab of
 * MainActivity, banners, messages, search history, product-list sorting and the sub-category
 * picker. The top-level functions lay lists out so every row gets a view holder, read and click
 * views by id, pop and check started intents, and read private fields by reflection where a widget
 * offers no accessor. Tests act through the UI, then compare it with the server's JSON from call,
 * or set up server state first through server helpers. Started intents are consumed with next in
 * order, so an intent left behind breaks the next check.
 */
package com.dalvorio.freestore.store

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.ui.WebViewActivity
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.me.orderDetail.OrderDetailActivity
import com.dalvorio.freestore.ui.me.serviceOrderDetail.ServiceOrderDetailActivity
import com.dalvorio.freestore.ui.store.message.MessageActivity
import com.dalvorio.freestore.ui.store.message.MessageAdapter
import com.dalvorio.freestore.ui.store.message.MessageData
import com.dalvorio.freestore.ui.store.productDetail.ProductDetailActivity
import com.dalvorio.freestore.ui.store.productList.ProductListActivity
import com.dalvorio.freestore.ui.store.searchProduct.SearchProductActivity
import com.dalvorio.freestore.ui.store.store.StoreFragment
import com.dalvorio.freestore.ui.store.storeTwo.StoreTwoActivity
import com.dalvorio.freestore.utils.UiUtil
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

/** Lays a list out tall enough for all its rows and returns the row views in adapter order. */
fun RecyclerView.rows(): List<View> {
    // The exact 1080x6000 spec makes the short lists used here bind every row. Any row that gets
    // no holder is dropped by mapNotNull, so the result can be shorter than itemCount. Each call
    // measures again, so it returns the current rows after a data change.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 6000)
    return (0 until (adapter?.itemCount ?: 0)).mapNotNull { findViewHolderForAdapterPosition(it)?.itemView }
}

fun View.text(id: Int): String = requireViewById<TextView>(id).text.toString()
fun View.click(id: Int) = requireViewById<View>(id).performClick()
fun Activity.text(id: Int): String = requireViewById<TextView>(id).text.toString()
fun Activity.click(id: Int) = requireViewById<View>(id).performClick()
/**
 * Reads resources through the Robolectric application, so expected labels follow the app's own
 * strings instead of literals.
 */
fun string(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/** The next screen [from] started; checks it is [cls]. */
fun next(from: Activity, cls: Class<*>): Intent {
    val intent = shadowOf(from).nextStartedActivity
    // Comparing class names gives a readable failure. A null intent fails here, because its class
    // name is null, before it is returned.
    assertEquals(cls.name, intent?.component?.className)
    return intent
}

/** Builds the screen an app caller starts through [starter] (its own start(...) or a tap). */
fun <T : Activity> open(cls: Class<T>, starter: (Activity) -> Unit): T {
    // A bare Activity hosts the start so the started intent can be popped from it. The target is
    // then built from that intent, so its extras arrive exactly as starter put them.
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    starter(host)
    return Robolectric.buildActivity(cls, next(host, cls)).setup().get()
}

/** UiUtil keeps the last loading dialog in a static: one left by an earlier test (whose looper is gone) cannot be dismissed. */
private val loadingDialog = UiUtil::class.java.getDeclaredField("loadingDialog").apply { isAccessible = true }
/** Waits for the loading dialog a tap showed to close (its answer has come), then for [done]. */
fun waitLoaded(done: () -> Boolean) = ServerTest.waitFor { loadingDialog.get(null) == null && done() }

fun Banner.pages(): List<ImageView> {
    // Banner keeps its page views in a private pages field with no getter. Reading it by
    // reflection gives the ImageViews so a test can click one by index.
    val f = Banner::class.java.getDeclaredField("pages")
    f.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return f.get(this) as List<ImageView>
}

@RunWith(RobolectricTestRunner::class)
class StoreTest : ServerTest() {
    /**
     * Clicks the second child of the bottom navigation to show the store fragment. It then waits
     * until at least one goods row, the category list and the special list have all loaded.
     */
    private fun openStore(): Pair<MainActivity, RecyclerView> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.requireViewById<ViewGroup>(R.id.bbl_navigation).getChildAt(1).performClick()
        // single() fails if the fragment manager holds no StoreFragment or more than one.
        val rv = main.supportFragmentManager.fragments.filterIsInstance<StoreFragment>().single().requireView()
                .requireViewById<RecyclerView>(R.id.rv_list)
        waitFor { rv.rows().size > 1 && inner(rv, R.id.rv_list_store_navigation).isNotEmpty() && inner(rv, R.id.rv_list_store_special).isNotEmpty() }
        // Drains every activity queued on main during start-up, so later next and null checks see
        // only what the test's own taps started.
        while (shadowOf(main).nextStartedActivity != null) Unit
        return main to rv
    }

    /**
     * Rows of a list nested inside the store list's first row, found by id.
     */
    private fun inner(rv: RecyclerView, id: Int) = rv.rows()[0].requireViewById<RecyclerView>(id).rows()
    private fun names(rows: List<View>) = rows.map { it.text(R.id.tv_name) }
    /**
     * Starts the list through its own start. The four arguments come back as the PARENT_ID,
     * PRODUCT_TYPE, SEARCH_TEXT and PARENT_NAME extras, which the tests check in that order.
     */
    private fun openList(parentId: String, type: Int, text: String, name: String) =
            open(ProductListActivity::class.java) { ProductListActivity.start(it, parentId, type, text, name) }

    /**
     * The default area shows three banner pages, two categories, three specials and four goods.
     * Goods order is not fixed, so names are compared as sets. The cash-gift button switches area:
     * the list becomes the header plus two goods, whose prices start with the gift label instead
     * of ￥.
     */
    @Test
    fun mallTabShowsBannerClassesSpecialAndRecommendedGoodsOfEachArea() {
        val (_, rv) = openStore()
        assertEquals(3, rv.rows()[0].requireViewById<Banner>(R.id.banner_store).pages().size)
        assertEquals(listOf("服饰鞋包", "家居数码"), names(inner(rv, R.id.rv_list_store_navigation)))
        assertEquals(listOf("纯棉圆领T恤", "轻便运动鞋", "无线蓝牙耳机"), names(inner(rv, R.id.rv_list_store_special)))
        val goods = rv.rows().drop(1)
        assertEquals(setOf("纯棉圆领T恤", "轻便运动鞋", "不锈钢保温杯", "无线蓝牙耳机"), names(goods).toSet())
        assertTrue(goods.all { it.text(R.id.tv_price).startsWith("￥") && it.text(R.id.tv_hits).endsWith(string(R.string.hits)) })

        rv.rows()[0].click(R.id.btn_cash_gift_store)
        // Waiting on both the row count of 3 and the new specials avoids reading the old area's
        // rows while the reload is still running.
        waitFor { rv.rows().size == 3 && names(inner(rv, R.id.rv_list_store_special)) == listOf("原木抽纸", "浓缩洗衣液") }
        assertEquals(setOf("原木抽纸", "浓缩洗衣液"), names(rv.rows().drop(1)).toSet())
        assertTrue(rv.rows().drop(1).all { it.text(R.id.tv_price).startsWith(string(R.string.gift)) })
    }

    /**
     * Banner page 0 starts nothing. Category index 1 starts the list with parent 2, type 1, empty
     * text and its name. Special index 2 opens goods 4.
     */
    @Test
    fun mallTapsOpenTheClassListAndProductDetails() {
        val (main, rv) = openStore()
        rv.rows()[0].requireViewById<Banner>(R.id.banner_store).pages()[0].performClick()
        assertNull(shadowOf(main).nextStartedActivity)

        inner(rv, R.id.rv_list_store_navigation)[1].click(R.id.cl_container)
        val list = next(main, ProductListActivity::class.java)
        assertEquals(listOf("2", 1, "", "家居数码"), listOf("PARENT_ID", "PRODUCT_TYPE", "SEARCH_TEXT", "PARENT_NAME").map { list.extras!!.get(it) })

        inner(rv, R.id.rv_list_store_special)[2].click(R.id.cl_container)
        assertEquals("4", next(main, ProductDetailActivity::class.java).getStringExtra("PRODUCT_ID"))

        // The first goods row must open the first item of area 1's first getGoods page, with type
        // 1.
        val first = call("api/freemall/v1/mall/getGoods", "area" to "1", "pageNo" to "1", "pageSize" to "10").getJSONArray("data").getJSONObject(0)
        rv.rows()[1].click(R.id.cl_container)
        val detail = next(main, ProductDetailActivity::class.java)
        assertEquals(first.getString("goodsId"), detail.getStringExtra("PRODUCT_ID"))
        assertEquals(1, detail.getIntExtra("PRODUCT_TYPE", 0))
    }

    /**
     * Banner page 2 opens WebViewActivity on the server's URL, and its web view never allows mixed
     * content. A url extra with an ftp scheme is not loaded at all.
     */
    @Test
    fun bannerOfTypeOneOpensItsWebPage() {
        val (main, rv) = openStore()
        rv.rows()[0].requireViewById<Banner>(R.id.banner_store).pages()[2].performClick()
        val web = Robolectric.buildActivity(WebViewActivity::class.java, next(main, WebViewActivity::class.java)).setup().get()
        assertEquals("https://www.example.com/member-day", shadowOf(web.requireViewById<WebView>(R.id.wv_content)).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.requireViewById<WebView>(R.id.wv_content).settings.mixedContentMode)

        val other = Intent(main, WebViewActivity::class.java).putExtra("url", "ftp://example.com/a")
        val notWeb = Robolectric.buildActivity(WebViewActivity::class.java, other).setup().get()
        assertNull(shadowOf(notWeb.requireViewById<WebView>(R.id.wv_content)).lastLoadedUrl)
    }

    /**
     * The account is created before the store opens but logged in only after the logged-out
     * message tap has started LoginActivity. One order is shipped, then the other gets a refund
     * request, so the later refund message is listed first.
     */
    @Test
    fun messagesOpenTheOrderOrTheServiceOrderTheyTellOf() {
        val phone = newAccount()
        val (main, rv) = openStore()
        val store = main.supportFragmentManager.fragments.filterIsInstance<StoreFragment>().single().requireView()
        store.click(R.id.btn_message)
        next(main, LoginActivity::class.java)

        val token = loginAs(phone)
        val api = { path: String, params: Array<Pair<String, String>> -> call("api/freemall/v1/$path", "v_zwsk" to token, *params) }
        val orders = paidOrders(phone, token, 2)
        server.shipOrder(orders[0].toInt(), "顺丰", "SF100")
        api("order/drawBack", arrayOf("dataId" to orders[1], "reason" to "不想要了"))

        store.click(R.id.btn_message)
        val messages = Robolectric.buildActivity(MessageActivity::class.java, next(main, MessageActivity::class.java)).setup().get()
        val list = messages.requireViewById<RecyclerView>(R.id.rv_list)
        waitFor { list.rows().size == 2 }
        assertEquals(listOf(string(R.string.refund_apply), string(R.string.send_product_success)), list.rows().map { it.text(R.id.tv_title) })
        assertTrue(list.rows()[1].text(R.id.tv_content).contains("SF100"))
        // The refund message's sourceId, taken from message/list page 1, is what
        // ServiceOrderDetailActivity receives as ORDER_ID. The shipping message passes its order
        // id instead.
        val service = api("message/list", arrayOf("pageNo" to "1", "pageSize" to "10")).getJSONArray("data").getJSONObject(0).getString("sourceId")
        list.rows()[0].click(R.id.btn_see_detail)
        assertEquals(service, next(messages, ServiceOrderDetailActivity::class.java).getStringExtra("ORDER_ID"))
        list.rows()[1].click(R.id.btn_see_detail)
        assertEquals(orders[0], next(messages, OrderDetailActivity::class.java).getStringExtra("ORDER_ID"))

        // Both messages fit on one page, so loading more toasts no_more_data and the list keeps
        // two rows.
        messages.onBGARefreshLayoutBeginLoadingMore(null)
        waitFor { lastToast() == string(R.string.no_more_data) }
        assertEquals(2, list.rows().size)

        (list.adapter as MessageAdapter).refreshData(listOf(MessageData.Body(content = "新消息", type = 4)))
        waitFor { list.rows().size == 1 }
        assertEquals("", list.rows()[0].text(R.id.tv_title))
        list.rows()[0].click(R.id.btn_see_detail)
        assertNull(shadowOf(messages).nextStartedActivity)
    }

    /** Pays [count] orders of one cash-gift goods for a logged-in account and returns their ids. */
    private fun paidOrders(phone: String, token: String, count: Int): List<String> {
        val api = { path: String, params: Array<Pair<String, String>> -> call("api/freemall/v1/$path", "v_zwsk" to token, *params) }
        // The code must be requested first so that server.smsCode has a code to return for this
        // phone and type.
        api("user/getSMSCode", arrayOf("account" to phone, "type" to "3"))
        api("user/SetPayPassword", arrayOf("payPwd" to "123456", "smsCode" to server.smsCode(phone, "3")))
        server.setFunds(phone, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal(1000))
        api("address/addAddress", arrayOf("recevier" to "张三", "phone" to phone, "area" to "北京市", "address" to "长安街1号"))
        val address = api("address/searchAddress", arrayOf()).getJSONArray("data").getJSONObject(0).getString("dataId")
        return (1..count).map {
            val cart = api("cart/buyNow", arrayOf("goodsId" to "6", "area" to "2", "num" to "1", "attrs" to "2kg")).getString("data")
            val order = api("order/createOrder", arrayOf("addressId" to address, "cartIds" to cart)).getJSONObject("data").getString("orderId")
            api("pay/orderPay", arrayOf("orderId" to order, "payWay" to "5", "payPwd" to "123456"))
            order
        }
    }

    /**
     * Eleven shipped orders give eleven messages, and the first page shows ten. failNext makes the
     * next message/list call fail, so the first load-more only toasts. The second load-more must
     * fetch that same page again and bring in row 11, so a failed page is not skipped.
     */
    @Test
    fun messagesLoadAFailedPageAgain() {
        val phone = newAccount()
        paidOrders(phone, loginAs(phone), 11).forEach { server.shipOrder(it.toInt(), "顺丰", "SF$it") }
        val messages = Robolectric.buildActivity(MessageActivity::class.java).setup().get()
        val list = messages.requireViewById<RecyclerView>(R.id.rv_list)
        waitFor { list.rows().size == 10 }
        server.failNext("message/list")
        messages.onBGARefreshLayoutBeginLoadingMore(null)
        waitFor { lastToast() != null }
        messages.onBGARefreshLayoutBeginLoadingMore(null)
        waitFor { list.rows().size == 11 }
    }

    /**
     * History survives pause/resume, so it is cleared first. A blank query is refused with the
     * input_product_name toast and starts nothing. Any other query starts the list with the
     * trimmed text and the current type: 1 by default, 2 after the cash-gift button.
     */
    @Test
    fun searchKeepsItsHistoryMostRecentFirstWithoutRepeats() {
        val (main, _) = openStore()
        main.supportFragmentManager.fragments.filterIsInstance<StoreFragment>().single().requireView().click(R.id.btn_search)
        val controller = Robolectric.buildActivity(SearchProductActivity::class.java, next(main, SearchProductActivity::class.java)).setup()
        val search = controller.get()
        search.click(R.id.btn_clear_search_history)
        val input = search.requireViewById<EditText>(R.id.et_search)
        // Types the text and fires the search action. When something starts, its extras must hold
        // an empty parent id and parent name, the given type and the trimmed text.
        fun find(text: String, type: Int? = null): Intent? {
            input.setText(text)
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            return shadowOf(search).nextStartedActivity?.also {
                assertEquals(listOf("", type, text.trim(), ""), listOf("PARENT_ID", "PRODUCT_TYPE", "SEARCH_TEXT", "PARENT_NAME").map { k -> it.extras!!.get(k) })
            }
        }
        assertNull(find("   "))
        assertEquals(string(R.string.input_product_name), lastToast())

        val tshirt = find("T恤", 1)!!
        search.click(R.id.btn_cash_gift)
        find("抽纸", 2)
        // Searching T恤 again moves it ahead of 抽纸 rather than adding a second entry, so after a
        // reload the history reads T恤, 抽纸.
        find("T恤", 2)
        controller.pause().resume()
        val history = search.requireViewById<ViewGroup>(R.id.fbl_container)
        assertEquals(listOf("T恤", "抽纸"), (0 until history.childCount).map { history.getChildAt(it).text(R.id.tv_child_name) })
        history.getChildAt(1).click(R.id.tv_child_name)
        assertEquals("抽纸", input.text.toString())

        // Clearing empties the chips, and they stay empty after a reload.
        search.click(R.id.btn_clear_search_history)
        assertEquals(0, history.childCount)
        controller.pause().resume()
        assertEquals(0, history.childCount)

        // The saved first-search intent, built only now, hides the sub-category button and lists
        // only the T-shirt.
        val found = Robolectric.buildActivity(ProductListActivity::class.java, tshirt).setup().get()
        assertEquals(View.INVISIBLE, found.requireViewById<View>(R.id.btn_main_two).visibility)
        val rows = found.requireViewById<RecyclerView>(R.id.rv_list)
        waitFor { names(rows.rows()) == listOf("纯棉圆领T恤") }
    }

    /**
     * Class 1 in area 1 holds two goods. The name search for 纯棉 returns the T-shirt first, and its
     * num and rate feed the evaluation labels. The price button flips the order on each click.
     * Sales order is taken from searchGoods with sellSort 1.
     */
    @Test
    fun productListSortsByPriceSalesAndNewest() {
        val list = openList("1", 1, "", "服饰鞋包")
        val rv = list.requireViewById<RecyclerView>(R.id.rv_list)
        assertEquals(View.VISIBLE, list.requireViewById<View>(R.id.btn_main_two).visibility)
        waitFor { names(rv.rows()).toSet() == setOf("纯棉圆领T恤", "轻便运动鞋") }
        val tshirt = rv.rows().first { it.text(R.id.tv_name) == "纯棉圆领T恤" }
        val item = call("api/freemall/v1/goods/searchGoods", "name" to "纯棉", "area" to "1").getJSONArray("data").getJSONObject(0)
        assertTrue(tshirt.text(R.id.tv_price).startsWith("￥59") && tshirt.text(R.id.tv_cash_gift).startsWith(string(R.string.cash_gift) + "10"))
        assertEquals(listOf(item.getString("num") + string(R.string.evaluate_num), item.getString("rate") + "%" + string(R.string.evaluate_good)),
                listOf(tshirt.text(R.id.tv_evaluate_num), tshirt.text(R.id.tv_evaluate_good)))

        list.click(R.id.btn_filter_price)
        // The expected names may already be on screen from an earlier load. Waiting for the
        // loading dialog to close first ties the check to this click's answer.
        waitLoaded { names(rv.rows()) == listOf("纯棉圆领T恤", "轻便运动鞋") }
        list.click(R.id.btn_filter_price)
        waitLoaded { names(rv.rows()) == listOf("轻便运动鞋", "纯棉圆领T恤") }

        list.click(R.id.btn_filter_sales_volume)
        val bySales = call("api/freemall/v1/goods/searchGoods", "classId" to "1", "area" to "1", "sellSort" to "1").getJSONArray("data")
        waitLoaded { names(rv.rows()) == (0 until bySales.length()).map { bySales.getJSONObject(it).getString("name") } }

        list.click(R.id.btn_filter_complex)
        // The sort menu is a PopupWindow. Robolectric's latest popup gives the content view that
        // holds the newest-first option, which also relabels the button.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.click(R.id.btn_evaluate_first)
        assertEquals(string(R.string.new_first_sort), list.text(R.id.btn_filter_complex))
        waitLoaded { names(rv.rows()) == listOf("轻便运动鞋", "纯棉圆领T恤") }

        rv.rows()[0].click(R.id.cl_container)
        val detail = next(list, ProductDetailActivity::class.java)
        assertEquals(listOf("2", 1), listOf(detail.getStringExtra("PRODUCT_ID"), detail.getIntExtra("PRODUCT_TYPE", 0)))
    }

    /**
     * Type 2 with no parent or text lists two gift goods. A search with no match empties the list
     * and shows tv_no_content. An empty search reloads both, and load more then ends with
     * no_more_data at two rows.
     */
    @Test
    fun productListSearchShowsNoContentAndPagingEnds() {
        val list = openList("", 2, "", "")
        val rv = list.requireViewById<RecyclerView>(R.id.rv_list)
        waitFor { rv.rows().size == 2 }
        assertTrue(rv.rows().all { it.text(R.id.tv_price).startsWith(string(R.string.gift)) })
        val input = list.requireViewById<EditText>(R.id.btn_search)
        input.setText("没有这种商品")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { rv.rows().isEmpty() && list.requireViewById<View>(R.id.tv_no_content).visibility == View.VISIBLE }

        input.setText("")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { rv.rows().size == 2 }
        list.onBGARefreshLayoutBeginLoadingMore(null)
        waitFor { lastToast() == string(R.string.no_more_data) }
        assertEquals(2, rv.rows().size)
    }

    /**
     * The picker is started for a result with request code 100 and titled with the parent name;
     * its left list holds 家居 and 数码. Closing without a choice cancels. Closing after a left pick
     * returns id 22 with an empty third id. A right pick returns OK with 22 and 221.
     */
    @Test
    fun subCategoryPickerNarrowsTheList() {
        val list = openList("2", 1, "", "家居数码")
        val rv = list.requireViewById<RecyclerView>(R.id.rv_list)
        waitFor { rv.rows().size == 2 }
        fun picker(): StoreTwoActivity {
            list.click(R.id.btn_main_two)
            val request = shadowOf(list).nextStartedActivityForResult
            assertEquals(100, request.requestCode)
            val two = Robolectric.buildActivity(StoreTwoActivity::class.java, request.intent).setup().get()
            assertEquals("家居数码", two.text(R.id.tv_toolbar_title))
            waitFor { names(two.requireViewById<RecyclerView>(R.id.rv_list_left).rows()) == listOf("家居", "数码") }
            return two
        }
        fun pickLeft(two: StoreTwoActivity) {
            two.requireViewById<RecyclerView>(R.id.rv_list_left).rows()[1].click(R.id.cl_item_store_two_left_container)
            assertEquals(listOf("耳机", "充电器"), names(two.requireViewById<RecyclerView>(R.id.rv_list_right).rows()))
        }
        val closed = picker()
        closed.click(R.id.btn_toolbar_left)
        assertTrue(closed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).resultCode)

        val backed = picker()
        pickLeft(backed)
        backed.click(R.id.btn_toolbar_left)
        assertEquals(listOf("22", ""), listOf(StoreTwoActivity.RESULT_TWO_ID, StoreTwoActivity.RESULT_THIRD_ID).map { shadowOf(backed).resultIntent.getStringExtra(it) })

        val chosen = picker()
        pickLeft(chosen)
        chosen.requireViewById<RecyclerView>(R.id.rv_list_right).rows()[0].click(R.id.cl_container)
        assertEquals(Activity.RESULT_OK, shadowOf(chosen).resultCode)
        val result = shadowOf(chosen).resultIntent
        assertEquals(listOf("22", "221"), listOf(StoreTwoActivity.RESULT_TWO_ID, StoreTwoActivity.RESULT_THIRD_ID).map { result.getStringExtra(it) })
        // The text typed before the result arrives is cleared. The list then shows only the goods
        // under 221.
        list.requireViewById<EditText>(R.id.btn_search).setText("杯")
        shadowOf(list).receiveResult(Intent(list, StoreTwoActivity::class.java), Activity.RESULT_OK, result)
        waitFor { names(rv.rows()) == listOf("无线蓝牙耳机") }
        assertEquals("", list.text(R.id.btn_search))
    }
}
