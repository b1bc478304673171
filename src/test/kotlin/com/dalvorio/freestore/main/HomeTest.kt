/*
 * Starts the launcher activity under Robolectric against the test server and checks the home page:
 * the four tabs, banners, categories and the nearby-shops list, the three sorts and paging,
 * location and the city picker, search and scan, and the update and notification prompts. The
 * companion holds the shared steps: launching through the package manager's launch intent, waiting
 * for dialogs to close, finding the home fragment's view, and reading shop names from the list or
 * straight from the server for comparison. Several tests change global Constant fields, or reach
 * private fields by reflection (the location service's geocoder, the server's seeded version), and
 * put them back in finally blocks where later tests depend on them. Every test first calls noFix.
 */
package com.dalvorio.freestore.main

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.ui.WebViewActivity
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.main.countryList.CountryListActivity
import com.dalvorio.freestore.ui.main.main.MainFragment
import com.dalvorio.freestore.ui.main.pay.PayActivity
import com.dalvorio.freestore.ui.main.shopDetail.ShopDetailActivity
import com.dalvorio.freestore.ui.main.shopList.ShopListActivity
import com.dalvorio.freestore.ui.me.me.MeFragment
import com.dalvorio.freestore.ui.shoppingCart.shoppingCart.ShoppingCartFragment
import com.dalvorio.freestore.ui.store.store.StoreFragment
import com.dalvorio.freestore.widgets.UpdateAppDialog
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeTest : ServerTest() {
    companion object {
        /** Starts the app's launcher activity as the launcher does. */
        fun launch(): ActivityController<MainActivity> {
            val app = RuntimeEnvironment.getApplication()
            // The launch intent is resolved from the package, and the assertion proves it targets
            // MainActivity, so the test opens the screen the launcher would; setup runs create,
            // start and resume.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }

        /** Waits until no dialog (the loading one included) is showing, so that the next screen starts clean. */
        fun settle() = waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }

        /**
         * The home fragment is found by type, not by position; the view!! fails if its view was
         * never created.
         */
        fun home(a: MainActivity) = a.supportFragmentManager.fragments.filterIsInstance<MainFragment>().first().view!!

        fun shops(home: View) = rowTexts(home.find(R.id.rv_list), R.id.tv_shop_name)

        /** Shop names in the server's own answer for this sort and the app's current location. */
        fun serverShops(sort: Int, vararg more: Pair<String, String>): List<String> {
            // Asks for the first page of ten with the latitude and longitude the app currently
            // holds, so the expected names match what the app itself requests; more appends extra
            // query pairs.
            val data = call("api/freemall/v1/business/list", "pageNo" to "1", "pageSize" to "10", "sort" to sort.toString(),
                    "lat" to Constant.locationLatitude, "lon" to Constant.locationLongitude, *more).getJSONArray("data")
            return (0 until data.length()).map { data.getJSONObject(it).getString("name") }
        }
    }

    @Before
    fun clean() = noFix()

    @Test
    fun launcherShowsFourTabsSwitchedFromTheBottomBar() {
        val a = launch().get()
        val bar = a.find<ViewGroup>(R.id.bbl_navigation)
        val pager = a.find<ViewPager>(R.id.vp_main)
        assertEquals(listOf("首页", "商城", "购物车", "我的"), texts(bar))
        // The bar's children are tapped in order; each tap must move the pager to page i and make
        // fragment i added and user-visible, and only then is the tab's selected state checked.
        listOf(MainFragment::class.java, StoreFragment::class.java, ShoppingCartFragment::class.java, MeFragment::class.java).forEachIndexed { i, cls ->
            bar.getChildAt(i).performClick()
            waitFor { pager.currentItem == i }
            assertTrue(cls.isInstance(a.fragments[i]))
            assertTrue(a.fragments[i]!!.isAdded && a.fragments[i]!!.userVisibleHint)
            assertTrue(bar.getChildAt(i).isSelected)
        }
    }

    @Test
    fun homeShowsBannersCategoriesAndNearbyShops() {
        val home = home(launch().get())
        val rv = home.find<RecyclerView>(R.id.rv_list)
        // Shops, categories and the empty-list view come from separate answers, so the wait covers
        // all three before anything is compared.
        waitFor { shops(home).size == 6 && rowTexts(rv, R.id.tv_name).size == 3 && home.find<View>(R.id.tv_no_content).visibility == View.INVISIBLE }
        assertEquals(listOf("美食", "休闲娱乐", "生活服务"), rowTexts(rv, R.id.tv_name))
        // With no choice made, the list matches the server's sort 3, the value the location-first
        // button sends.
        assertEquals(serverShops(3), shops(home))
        val first = row(rv, R.id.tv_shop_name, "老街火锅")
        assertEquals("10%", first.find<TextView>(R.id.tv_cash_gift).text.toString())
        // The tag text is shown with two spaces on each side, and the assertion matches it
        // exactly.
        assertEquals("  川味锅底  ", first.find<TextView>(R.id.tv_tag).text.toString())
    }

    @Test
    fun bannerTapOpensTheWebPageOrTheShop() {
        val a = launch().get()
        val rv = home(a).find<RecyclerView>(R.id.rv_list)
        // Searches the banner recursively and keeps image views that have click listeners; these
        // are the banner pages.
        fun clickable(v: View): List<View> = if (v is ImageView && v.hasOnClickListeners()) listOf(v)
            else if (v is ViewGroup) (0 until v.childCount).flatMap { clickable(v.getChildAt(it)) } else emptyList()
        fun pages() = clickable(rows(rv)[0].find<ViewGroup>(R.id.banner_main))
        waitFor { pages().size >= 2 }
        val pages = pages()
        pages[0].performClick()
        // started(a) returns the next intent the activity started, or null when there is none, as
        // the scan test relies on.
        val web = started(a)!!
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals(server.baseUrl() + "img/notice.png", web.getStringExtra("url"))
        // Building WebViewActivity from the same intent shows that the URL extra is loaded into
        // its web view.
        val page = Robolectric.buildActivity(WebViewActivity::class.java, web).setup().get()
        assertEquals(server.baseUrl() + "img/notice.png", shadowOf(page.find<WebView>(R.id.wv_content)).lastLoadedUrl)

        pages[1].performClick()
        val shop = started(a)!!
        assertEquals(ShopDetailActivity::class.java.name, shop.component!!.className)
        assertEquals("101", shop.getStringExtra("BUSINESS_ID"))
    }

    @Test
    fun theThreeSortsAreSentAndPagingEndsWithNoMoreData() {
        val a = launch().get()
        val home = home(a)
        val rv = home.find<RecyclerView>(R.id.rv_list)
        waitFor { shops(home).size == 6 }
        // Each filter button is paired with the sort number the server is asked for: 1, 2 and 3.
        for ((button, sort) in listOf(R.id.btn_person_num_first to 1, R.id.btn_evaluate_first to 2, R.id.btn_location_first to 3)) {
            // The filter button sits in one of the list's rows, so it is searched across the rows
            // again in each round.
            val filter = rows(rv).mapNotNull { it.findViewById<TextView>(R.id.btn_filter) }.first()
            filter.performClick()
            val pop = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            val choice = pop.contentView.find<TextView>(button)
            choice.performClick()
            // The list must equal the server's answer for that sort; the filter row's label then
            // shows the chosen option.
            waitFor { shops(home) == serverShops(sort) }
            assertEquals(choice.text.toString(), rows(rv).mapNotNull { it.findViewById<TextView>(R.id.btn_filter) }.first().text.toString())
        }
        // The server has six shops, fewer than a page of ten, so loading more adds nothing and
        // shows no_more_data.
        home.find<BGARefreshLayout>(R.id.rl_refresh).run { beginLoadingMore(); assertTrue(isLoadingMore) }
        waitFor { lastToast() != null }
        assertEquals(a.getString(R.string.no_more_data), lastToast())
        assertEquals(6, shops(home).size)
    }

    private fun locationManager() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))

    @Test
    fun locationShowsTheCityAndSortsByDistanceOrShowsLocationError() {
        val app = RuntimeEnvironment.getApplication()
        // Permission is granted but both providers are off, so locating fails while the shops
        // still load.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val failed = launch()
        waitFor { home(failed.get()).find<TextView>(R.id.btn_location).text.toString() == app.getString(R.string.location_error) && shops(home(failed.get())).size == 6 }
        // A failed location leaves locationCity empty.
        assertEquals("", Constant.locationCity)
        // The failed launch's dialogs must be gone before the second launch.
        settle()

        // Reads the location service's private client and its geocoder by reflection, so the
        // shadow geocoder can return an address whose locality becomes the shown city.
        val client = App.locationService.javaClass.getDeclaredField("client").apply { isAccessible = true }.get(App.locationService)
        val geocoder = client.javaClass.getDeclaredField("geocoder").apply { isAccessible = true }.get(client) as Geocoder
        shadowOf(geocoder).setFromLocation(listOf(Address(Locale.CHINA).apply { locality = "杭州市" }))
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The fix's time is set to now so that it counts as a current last known location.
        locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 30.2701; longitude = 120.1699; time = System.currentTimeMillis()
        })
        // Home asks for shops at start, on resume and with the location; answered one at a time, the located list comes last.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.single() }
        // The scheduler override is reset in finally, so later tests keep their own threading.
        try {
            val home = home(launch().get())
            waitFor { home.find<TextView>(R.id.btn_location).text.toString() == "杭州市" }
            assertEquals("杭州市", Constant.locationCity)
            // Latitude and longitude are stored as strings with the exact decimals of the fix.
            assertEquals("30.2701", Constant.locationLatitude)
            assertEquals("120.1699", Constant.locationLongitude)
            // The located request's answer puts this shop first, and the wait holds until that
            // answer has been shown.
            waitFor { shops(home).firstOrNull() == "洁净洗衣" }
            assertEquals(serverShops(3), shops(home))
            // The distance is shown as whole metres, for example "850m".
            assertTrue(rowTexts(home.find(R.id.rv_list), R.id.tv_location)[0].matches(Regex("\\d+m")))
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun cityListPicksACityOrTheCurrentLocation() {
        // Set beforehand so that the current-location row has a city to return.
        Constant.locationCity = "杭州市"
        val a = launch().get()
        val home = home(a)
        for (city in listOf("苏州市", "杭州市")) {
            home.find<View>(R.id.btn_location).performClick()
            val request = shadowOf(a).nextStartedActivityForResult
            // started(a) takes the same intent off the started queue, so later calls do not see
            // it.
            started(a)
            assertEquals(CountryListActivity::class.java.name, request.intent.component!!.className)
            val list = Robolectric.buildActivity(CountryListActivity::class.java, request.intent).setup().get()
            val rv = list.find<RecyclerView>(R.id.rv_list)
            if (city == "苏州市") {
                waitFor { rowTexts(rv, R.id.tv_country_name).size == 4 }
                assertEquals(listOf("杭州市", "南京市", "宁波市", "苏州市"), rowTexts(rv, R.id.tv_country_name))
                // The letter index has one entry per distinct initial: three letters for four
                // cities, as two start with N.
                assertEquals(listOf("H", "N", "S"), texts(list.find<View>(R.id.ll_letter_container)))
                // Typing into the search field filters the list at once, with no submit.
                list.find<TextView>(R.id.btn_search).text = "苏"
                assertEquals(listOf("苏州市"), rowTexts(rv, R.id.tv_country_name))
                row(rv, R.id.tv_country_name, "苏州市").find<View>(R.id.tv_country_name).performClick()
            } else rows(rv)[0].find<View>(R.id.tv_current_location).performClick()
            assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
            assertEquals(city, shadowOf(list).resultIntent.getStringExtra("resultCountryData"))
            // Robolectric does not deliver the result by itself, so it is handed back to the
            // activity by hand; the home button then shows the city and useLocationCity holds it.
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).resultIntent)
            assertEquals(city, home.find<TextView>(R.id.btn_location).text.toString())
            assertEquals(city, Constant.useLocationCity)
        }
    }

    @Test
    fun searchOpensTheShopListAndScanOpensPayOnlyForTheShopsCode() {
        val a = launch().get()
        val home = home(a)
        home.find<View>(R.id.btn_search).performClick()
        val search = started(a)!!
        assertEquals(ShopListActivity::class.java.name, search.component!!.className)
        // The search button opens the shop list with an empty parent id and empty search text.
        assertEquals("", search.getStringExtra("PARENT_ID"))
        assertEquals("", search.getStringExtra("SEARCH_TEXT"))

        home.find<View>(R.id.btn_scan).performClick()
        // While logged out, the scan button opens the login screen instead of the scanner.
        assertEquals(LoginActivity::class.java.name, started(a)!!.component!!.className)

        loginAs(newAccount())
        // Four payloads: not JSON, an empty code, no "code" key, and code "101"; only the last
        // starts PayActivity, with BUSINESS_ID "101", and the others start nothing.
        for ((scanned, shop) in listOf("not json" to null, "{\"code\":\"\"}" to null, "{\"id\":\"101\"}" to null, "{\"code\":\"101\"}" to "101")) {
            home.find<View>(R.id.btn_scan).performClick()
            val scan = shadowOf(a).nextStartedActivityForResult
            started(a)
            assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
            shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", scanned))
            val next = started(a)
            if (shop == null) assertNull(next) else {
                assertEquals(PayActivity::class.java.name, next!!.component!!.className)
                assertEquals(shop, next.getStringExtra("BUSINESS_ID"))
            }
        }
    }

    private fun setServerVersion(number: Int) {
        // Walks the server's private seed by reflection to set the version number it reports.
        val seed = server.javaClass.getDeclaredField("seed").apply { isAccessible = true }.get(server)
        val version = seed.javaClass.getDeclaredField("version").apply { isAccessible = true }.get(seed)
        version.javaClass.getDeclaredField("versionNumber").apply { isAccessible = true }.setInt(version, number)
    }

    @Test
    fun updatePromptShowsOnlyForANewerVersion() {
        // Cleared so that the launch asks for version data again; a non-null value means the check
        // has been answered.
        Constant.updateAppData = null
        launch().get()
        waitFor { Constant.updateAppData != null }
        // settle would wait for a prompt that stays open, so at the current version no update
        // dialog stays shown.
        settle()
        setServerVersion(2)
        try {
            Constant.updateAppData = null
            launch().get()
            waitFor { ShadowDialog.getShownDialogs().any { it is UpdateAppDialog && it.isShowing } }
            val dialog = ShadowDialog.getShownDialogs().first { it is UpdateAppDialog }
            // The dialog shows the newer version number and the update content from the stored
            // answer.
            assertEquals("2", dialog.find<TextView>(R.id.tv_version).text.toString())
            assertEquals(Constant.updateAppData!!.data!!.updateContent, dialog.find<TextView>(R.id.tv_content).text.toString())
            dialog.find<View>(R.id.btn_cancel).performClick()
            assertTrue(!dialog.isShowing)
        } finally {
            // Puts version 1 back even after a failure, as later tests share the server.
            setServerVersion(1)
        }
    }

    @Test
    fun notificationPromptAsksOnceWhenNotificationsAreOff() {
        val app = RuntimeEnvironment.getApplication()
        // With notifications turned off, the launch shows an alert dialog asking for them.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val a = launch().get()
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>().last()
        assertTrue(dialog.isShowing)
        assertTrue(texts(dialog.window!!.decorView).contains(app.getString(R.string.request_notification_title)))
        // The positive button opens the app's details settings for this package.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        val settings = waitStarted(a)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
        settle()
        ShadowDialog.reset()
        // With notifications still off, a second launch shows no alert dialog.
        launch()
        assertTrue(ShadowDialog.getShownDialogs().none { it is android.app.AlertDialog })
    }
}
