/*
 * Walks the shop-browsing screens with Robolectric against the test server: home categories, the
 * sub-category page, shop search, shop detail and the review list and detail. Shops are reached by
 * clicking rows of the home list, found through the HomeTest helpers, and each next activity is
 * built from the Intent the click started. Expected lists are often fetched straight from the
 * server API, so the checks compare the screen against the data and not against fixed copies.
 * Paging checks load more until the no_more_data toast appears, and one test makes the server fail
 * a page to check that loading can be retried.
 */
package com.dalvorio.freestore.main

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.main.evaluate.EvaluateListActivity
import com.dalvorio.freestore.ui.main.evaluateDetail.EvaluateDetailActivity
import com.dalvorio.freestore.ui.main.evaluateDetail.EvaluateDetailData
import com.dalvorio.freestore.ui.main.mainTwo.MainTwoActivity
import com.dalvorio.freestore.ui.main.pay.PayActivity
import com.dalvorio.freestore.ui.main.recharge.RechargeActivity
import com.dalvorio.freestore.ui.main.shopDetail.ShopDetailActivity
import com.dalvorio.freestore.ui.main.shopList.ShopListActivity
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
import java.math.BigDecimal
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShopTest : ServerTest() {
    /**
     * Clears any location fix or loading dialog left over from an earlier test.
     */
    @Before
    fun clean() = noFix()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens a shop's detail from the home list, as the user does. */
    private fun openShop(name: String): ShopDetailActivity {
        val a = HomeTest.launch().get()
        val rv = HomeTest.home(a).find<RecyclerView>(R.id.rv_list)
        waitFor { HomeTest.shops(HomeTest.home(a)).contains(name) }
        row(rv, R.id.tv_shop_name, name).find<View>(R.id.cl_container).performClick()
        return Robolectric.buildActivity(ShopDetailActivity::class.java, started(a)).setup().get()
    }

    /**
     * Maps the JSON array under key, by default "data", to the content string of each entry, in
     * order.
     */
    private fun contents(data: JSONObject, key: String = "data") = data.getJSONArray(key).let { l -> (0 until l.length()).map { l.getJSONObject(it).getString("content") } }

    @Test
    fun categoryOpensItsPageWithSubCategoriesSearchAndShops() {
        val a = HomeTest.launch().get()
        val rv = HomeTest.home(a).find<RecyclerView>(R.id.rv_list)
        // Waits for three category rows, then opens the named category, whose Intent carries
        // PARENT_ID 1.
        waitFor { rowTexts(rv, R.id.tv_name).size == 3 }
        row(rv, R.id.tv_name, "美食").find<View>(R.id.cl_container).performClick()
        val intent = started(a)!!
        assertEquals(MainTwoActivity::class.java.name, intent.component!!.className)
        assertEquals("1", intent.getStringExtra("PARENT_ID"))
        val two = Robolectric.buildActivity(MainTwoActivity::class.java, intent).setup().get()
        val list = two.find<RecyclerView>(R.id.rv_list)
        // The sub-category page shows two sub-category rows and two shop rows. The shop names must
        // equal what HomeTest.serverShops returns for 3 and top 1.
        waitFor { rowTexts(list, R.id.tv_name) == listOf("火锅", "快餐") && rowTexts(list, R.id.tv_shop_name).size == 2 }
        assertEquals(HomeTest.serverShops(3, "top" to "1"), rowTexts(list, R.id.tv_shop_name))
        // There is only one page, so loading more ends with the no_more_data toast.
        two.find<BGARefreshLayout>(R.id.rl_refresh).run { beginLoadingMore(); assertTrue(isLoadingMore) }
        waitFor { lastToast() == two.getString(R.string.no_more_data) }

        row(list, R.id.tv_name, "火锅").find<View>(R.id.cl_container).performClick()
        val sub = started(two)!!
        assertEquals(ShopListActivity::class.java.name, sub.component!!.className)
        // A sub-category opens the shop list with the parent id and the sub-category name as
        // search text; here it matches exactly one shop.
        assertEquals("1", sub.getStringExtra("PARENT_ID"))
        assertEquals("火锅", sub.getStringExtra("SEARCH_TEXT"))
        val found = Robolectric.buildActivity(ShopListActivity::class.java, sub).setup().get()
        waitFor { rowTexts(found.find(R.id.rv_list), R.id.tv_shop_name) == listOf("老街火锅") }

        two.find<View>(R.id.btn_search).performClick()
        // The search button opens the same list with an empty search text.
        started(two)!!.let { assertEquals("1", it.getStringExtra("PARENT_ID")); assertEquals("", it.getStringExtra("SEARCH_TEXT")) }
        row(list, R.id.tv_shop_name, "小城快餐").find<View>(R.id.cl_container).performClick()
        started(two)!!.let { assertEquals(ShopDetailActivity::class.java.name, it.component!!.className); assertEquals("102", it.getStringExtra("BUSINESS_ID")) }
        two.find<View>(R.id.btn_scan).performClick()
        // No account is logged in during this test, so scanning leads to LoginActivity.
        assertEquals(LoginActivity::class.java.name, started(two)!!.component!!.className)
    }

    @Test
    fun shopSearchWaitsForSearchThenListsMatchesOrNoContentAndEndsPaging() {
        // An empty search text must list nothing. waitFor { true } lets queued work run once
        // before that check.
        val list = Robolectric.buildActivity(ShopListActivity::class.java, Intent(app, ShopListActivity::class.java)
                .putExtra("PARENT_ID", "").putExtra("SEARCH_TEXT", "")).setup().get()
        val rv = list.find<RecyclerView>(R.id.rv_list)
        val search = list.find<EditText>(R.id.et_search)
        waitFor { true }
        assertEquals(emptyList<String>(), rowTexts(rv, R.id.tv_shop_name))
        search.setText("KTV")
        // The IME search action on the field runs the search; the matching shop then appears and
        // the filter button is visible.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { rowTexts(rv, R.id.tv_shop_name) == listOf("星光KTV") }
        assertEquals(View.VISIBLE, list.find<View>(R.id.btn_filter).visibility)
        list.find<BGARefreshLayout>(R.id.rl_refresh).run { beginLoadingMore(); assertTrue(isLoadingMore) }
        waitFor { lastToast() == list.getString(R.string.no_more_data) }

        search.setText("没有这家店")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { list.find<View>(R.id.tv_no_content).visibility == View.VISIBLE }
        // A search with no match shows the no-content view and hides the filter button.
        assertEquals(View.INVISIBLE, list.find<View>(R.id.btn_filter).visibility)
    }

    @Test
    fun shopDetailShowsTheShopItsReviewsAndBalanceAndCallsIt() {
        val phone = newAccount()
        loginAs(phone)
        // Sets the balance to 88.50 so the detail screen's balance label has a known value to
        // check.
        server.setFunds(phone, BigDecimal("88.50"), BigDecimal.ZERO, BigDecimal.ZERO)
        val shop = openShop("老街火锅")
        val rv = shop.find<RecyclerView>(R.id.rv_list)
        // Fetches shop 101's details from the server. Its review count "num" and its "assets"
        // contents are what the card must show.
        val detail = call("api/freemall/v1/business/details", "businessId" to "101").getJSONObject("data")
        waitFor { rowTexts(rv, R.id.tv_content).isNotEmpty() && shop.find<TextView>(R.id.tv_balance).text.toString() == "88.50" }
        // The shop card is the second row of the detail list.
        val card = rows(rv)[1]
        assertEquals("老街火锅", card.find<TextView>(R.id.tv_shop_name).text.toString())
        assertEquals("10%", card.find<TextView>(R.id.tv_cash_gift).text.toString())
        assertEquals("营业中", card.find<TextView>(R.id.tv_in_operation).text.toString())
        assertEquals("西湖区文一路1号", card.find<TextView>(R.id.tv_location).text.toString())
        assertEquals(String.format(shop.getString(R.string.more_evaluate), detail.getInt("num")), card.find<TextView>(R.id.tv_more_evaluate).text.toString())
        assertEquals(contents(detail, "assets"), rowTexts(rv, R.id.tv_content))
        assertEquals("88.50", shop.find<TextView>(R.id.tv_balance).text.toString())

        card.find<View>(R.id.btn_call).performClick()
        // The call button dials the shop's number, while tapping the address starts nothing.
        started(shop)!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals(Uri.parse("tel:0571-00000101"), it.data) }
        card.find<View>(R.id.tv_location).performClick()
        assertNull(started(shop))
        shop.find<View>(R.id.btn_pay).performClick()
        started(shop)!!.let { assertEquals(PayActivity::class.java.name, it.component!!.className); assertEquals("101", it.getStringExtra("BUSINESS_ID")) }
        shop.find<View>(R.id.btn_charge).performClick()
        assertEquals(RechargeActivity::class.java.name, started(shop)!!.component!!.className)

        loggedOut()
        // Rebuilds the detail screen after logout. The balance is hidden, and both pay and
        // recharge lead to LoginActivity.
        val out = Robolectric.buildActivity(ShopDetailActivity::class.java, shop.intent).setup().get()
        assertEquals(View.INVISIBLE, out.find<View>(R.id.tv_balance).visibility)
        out.find<View>(R.id.btn_pay).performClick()
        assertEquals(LoginActivity::class.java.name, started(out)!!.component!!.className)
        out.find<View>(R.id.btn_charge).performClick()
        assertEquals(LoginActivity::class.java.name, started(out)!!.component!!.className)
    }

    @Test
    fun reviewsListFiltersByTabPagesToTheEndAndOpensOneReview() {
        val shop = openShop("老街火锅")
        val srv = shop.find<RecyclerView>(R.id.rv_list)
        waitFor { rowTexts(srv, R.id.tv_content).isNotEmpty() }
        // The card's more-reviews link opens the review list for shop 101.
        rows(srv)[1].find<View>(R.id.tv_more_evaluate).performClick()
        val intent = started(shop)!!
        assertEquals("101", intent.getStringExtra("BUSINESS_ID"))
        val list = Robolectric.buildActivity(EvaluateListActivity::class.java, intent).setup().get()
        val tabs = list.find<TabLayout>(R.id.tab_filter)
        val rv = list.find<RecyclerView>(R.id.rv_list)
        val num = call("api/freemall/v1/business/getAssessNum", "businessId" to "101").getJSONObject("data")
        // Fetches the first ten reviews of shop 101 for a given status, to compare with the tab
        // showing that status.
        fun server(status: Int) = contents(call("api/freemall/v1/business/assess", "businessId" to "101", "status" to "$status", "pageNo" to "1", "pageSize" to "10"))
        waitFor { tabs.tabCount == 4 && rowTexts(rv, R.id.tv_content).isNotEmpty() }
        // The first three tabs show their counts from getAssessNum in full-width brackets; the
        // fourth tab has no count.
        assertEquals(listOf("${list.getString(R.string.all)}（${num.getInt("allCount")}）", "${list.getString(R.string.with_image)}（${num.getInt("imgCount")}）",
                "${list.getString(R.string.bad_grade)}（${num.getInt("lowCount")}）", list.getString(R.string.latest)), (0 until 4).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(server(1), rowTexts(rv, R.id.tv_content))
        for (status in listOf(2, 3, 4)) {
            // Tab index status − 1 maps tabs 1 to 3 onto statuses 2 to 4. Each switch must reload
            // the list to match the server.
            tabs.getTabAt(status - 1)!!.select()
            waitFor { rowTexts(rv, R.id.tv_content) == server(status) }
        }
        list.find<BGARefreshLayout>(R.id.rl_refresh).beginLoadingMore()
        waitFor { lastToast() == list.getString(R.string.no_more_data) }

        val first = rows(rv)[0]
        val content = first.find<TextView>(R.id.tv_content).text.toString()
        first.find<View>(R.id.cl_container).performClick()
        val open = started(list)!!
        // The review's content travels to the detail screen inside a serialized
        // EvaluateDetailData, and the detail screen shows it.
        assertEquals(content, (open.getSerializableExtra("EVALUATE_DETAIL_DATA") as EvaluateDetailData).content)
        val one = Robolectric.buildActivity(EvaluateDetailActivity::class.java, open).setup().get()
        assertEquals(content, one.find<TextView>(R.id.tv_content).text.toString())

        // Back on the shop detail, the first row with review content also opens the review detail.
        rows(srv).first { it.findViewById<View>(R.id.tv_content) != null }.find<View>(R.id.cl_container).performClick()
        assertEquals(EvaluateDetailActivity::class.java.name, started(shop)!!.component!!.className)
    }

    @Test
    fun reviewsLoadMoreWaitsForItsPageAndAsksAgainForAFailedOne() {
        val token = loginAs(newAccount())
        // Eleven reviews on shop 105 fill the first page of ten and leave at least one for the
        // next page.
        repeat(11) { call("api/freemall/v1/business/saveBusinessAssessInfo", "businessId" to "105", "score" to "5", "content" to "干净$it", "v_zwsk" to token) }
        val list = Robolectric.buildActivity(EvaluateListActivity::class.java, Intent(app, EvaluateListActivity::class.java).putExtra("BUSINESS_ID", "105")).setup().get()
        val rv = list.find<RecyclerView>(R.id.rv_list)
        val more = list.find<BGARefreshLayout>(R.id.rl_refresh)
        waitFor { rowTexts(rv, R.id.tv_content).size == 10 }
        // Makes the next review-list call fail, so the load-more started next ends without new
        // rows.
        server.failNext("business/assess")
        more.beginLoadingMore()
        assertTrue(more.isLoadingMore)
        // Advances the main looper 300 ms at a time until loading ends. A second load-more must
        // then fetch the page and go past ten rows.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); !more.isLoadingMore }
        more.beginLoadingMore()
        waitFor { rowTexts(rv, R.id.tv_content).size > 10 }
    }
}
