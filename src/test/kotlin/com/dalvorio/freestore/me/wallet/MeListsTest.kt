/*
 * Tests three "me" screens against the test server: the list of accounts registered with the
 * user's UID, the favourites list, and the invitation screen's QR code and saving. Each test first
 * builds its data through direct server calls (call, ok, loginAs, registerInvitedBy), then builds
 * the activity with Robolectric and polls with waitFor until the asynchronous loads reach the
 * adapter. The screens are read through the helpers in WalletTest.kt (v, text, click, list, rows,
 * refresh, failedPageComesWithTheNextLoadMore). Constant.appToken decides which account a screen
 * acts for, so a test that logs in a second account sets it back before opening the screen.
 */
package com.dalvorio.freestore.me.wallet

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.ui.me.collect.CollectListActivity
import com.dalvorio.freestore.ui.me.invitation.InvitationActivity
import com.dalvorio.freestore.ui.me.recommend.RecommendListActivity
import com.dalvorio.freestore.ui.store.productDetail.ProductDetailActivity
import com.dalvorio.freestore.utils.PathConstants
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MeListsTest : ServerTest() {

    /**
     * Reads the account's UID from user info; ok fails the test with the server's reply if success
     * is false.
     */
    private fun uid(token: String) = ok(call("api/freemall/v1/user/getUserInfo", "v_zwsk" to token)).getJSONObject("data").getString("uid")

    /** Registers a phone with my UID as its inviter, as RegisterActivity sends it. */
    private fun registerInvitedBy(uid: String): String {
        // A random phone of a fixed prefix and eight zero-padded digits: nextInt giving 42 yields
        // "13700000042".
        val phone = "137%08d".format(java.util.Random().nextInt(100000000))
        // Registering needs an image code; its key comes from verifyCode/base64, and
        // server.imageCode(key) gives the answer used for both the SMS request and the register
        // call.
        val key = call("verifyCode/base64").getString("key")
        call("api/freemall/v1/user/getSMSCode", "account" to phone, "type" to "1", "codekey" to key, "code" to server.imageCode(key))
        // The "uid" parameter records the given UID as the new account's inviter; the SMS code is
        // the one sent under type "1" just before.
        ok(call("api/freemall/v1/user/register", "account" to phone, "password" to "123456", "codeKey" to key, "uid" to uid,
                "code" to server.imageCode(key), "smsCode" to server.smsCode(phone, "1")!!))
        return phone
    }

    /**
     * The list shows one row per account registered with my UID, plus their count, and a pull-down
     * refresh picks up a later registration.
     */
    @Test
    fun recommendListShowsWhoRegisteredWithMyUidAndRefreshes() {
        val me = loginAs(newAccount())
        val first = registerInvitedBy(uid(me))
        // Logging in the invitee makes its token current, so the next line points the app back at
        // the inviter before the screen opens.
        val firstUid = uid(loginAs(first))
        Constant.appToken = me
        val a = Robolectric.buildActivity(RecommendListActivity::class.java).setup().get()
        val rows = a.list().adapter!!
        waitFor { rows.itemCount == 1 }
        val row = a.rows()[0]
        // The count text is "1" and the phone is masked as its first three digits, four stars and
        // its last four, so "13700000042" shows as "137****0042" after the phone label.
        assertEquals(listOf("1", a.getString(R.string.phone) + first.take(3) + "****" + first.takeLast(4), a.getString(R.string.uid) + firstUid),
                listOf(a.text(R.id.tv_recommend_num)) + listOf(R.id.tv_phone, R.id.tv_uid).map { row.findViewById<TextView>(it)!!.text.toString() })

        registerInvitedBy(uid(me))
        // beginRefreshing reloads from the server, so the second invitee raises the count to "2".
        a.refresh().beginRefreshing()
        waitFor { rows.itemCount == 2 }
        assertEquals("2", a.text(R.id.tv_recommend_num))
    }

    /** Favourites page by ten, newest first (a page that failed comes with the next pull-up); back from a product the first page is shown anew. */
    @Test
    fun collectListShowsFavouritesReloadsOnResumeAndOpensTheProduct() {
        val token = loginAs(newAccount())
        // Nine new goods are favourited first and goods 1 and 5 last: eleven favourites, one more
        // than a page of ten.
        val older = (1..9).map { "收藏$it" }
        for (id in older.map { server.addGoods(it).toString() } + listOf("1", "5"))
            ok(call("api/freemall/v1/goods/collection/add", "v_zwsk" to token, "dataId" to id))
        // The controller is kept so that the screen can later be paused and resumed.
        val screen = Robolectric.buildActivity(CollectListActivity::class.java).setup()
        val a = screen.get()
        val rows = a.list().adapter!!
        val names = { a.rows().map { it.findViewById<TextView>(R.id.tv_name)!!.text.toString() } }
        waitFor { rows.itemCount == 10 }
        // Newest first, the first page holds the two seeded goods and then 收藏9 down to 收藏2, which
        // is ten rows.
        assertEquals(listOf("原木抽纸", "纯棉圆领T恤") + older.drop(1).reversed(), names())
        // The eleventh favourite, 收藏1, only comes with the load-more that follows a failed one.
        a.failedPageComesWithTheNextLoadMore("goods/collection/list")
        assertEquals("收藏1", names()[10])

        // The first row is goods 5, so its tap must start the product screen with PRODUCT_ID "5"
        // and PRODUCT_TYPE 2.
        a.rows()[0].findViewById<View>(R.id.cl_container)!!.performClick()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(ProductDetailActivity::class.java.name, open.component!!.className)
        assertEquals(listOf("5", 2), listOf(open.getStringExtra("PRODUCT_ID"), open.getIntExtra("PRODUCT_TYPE", 0)))

        ok(call("api/freemall/v1/goods/collection/delete", "v_zwsk" to token, "dataId" to "5"))
        // Goods 5 is removed on the server and the resume reloads the first page: ten rows, now
        // ending with 收藏1.
        screen.pause().resume()
        waitFor { names() == listOf("纯棉圆领T恤") + older.reversed() }
        a.refresh().beginLoadingMore()
        // A load-more past the eleventh favourite finds nothing: the no-more-data toast appears
        // and the count stays at ten.
        waitFor { lastToast() == a.getString(R.string.no_more_data) }
        assertEquals(10, rows.itemCount)
    }

    /**
     * The invitation screen encodes {"UID": uid} as a QR code; the save button writes one image to
     * the QR-code folder and asks the media scanner to index it, and a long-press on the code
     * saves again.
     */
    @Test
    fun invitationShowsMyUidAsQrCodeAndSavesIt() {
        val uid = uid(loginAs(newAccount()))
        val app = RuntimeEnvironment.getApplication()
        InvitationActivity.start(app, uid)
        // start() was given the application context, so its Intent is read from the application's
        // shadow.
        val a = Robolectric.buildActivity(InvitationActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Runs the work posted to the main looper, so the UID and the QR bitmap are in place
        // before they are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(uid, a.text(R.id.tv_me_uid))
        val qr = (a.v<ImageView>(R.id.iv_qr_code).drawable as BitmapDrawable).bitmap
        // getPixels copies ARGB ints row by row with a stride of the width, the layout
        // RGBLuminanceSource reads.
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals("{\"UID\":\"$uid\"}", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px)))).text)

        val dir = File(PathConstants.getqrCodePath(a))
        // The folder is emptied first so that one save can be counted as exactly one file.
        dir.listFiles()!!.forEach { it.delete() }
        a.click(R.id.btn_save_image)
        assertEquals(a.getString(R.string.success), lastToast())
        val saved = dir.listFiles()!!.single()
        // Compares the saved file's first two bytes with a fixed header.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), saved.readBytes().take(2))
        // The last broadcast must be a media-scan request for that file's path.
        val scan = shadowOf(app).broadcastIntents.last()
        assertEquals(listOf(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, saved.path), listOf(scan.action, scan.data!!.path))
        Thread.sleep(2)   // each save is named by its millisecond
        a.v<View>(R.id.iv_qr_code).performLongClick()
        assertEquals(2, dir.listFiles()!!.size)
    }

    /**
     * An empty UID gives no QR drawable; neither the button nor the long-press writes a file or
     * shows a toast, yet the long-press still returns true.
     */
    @Test
    fun invitationWithoutUidShowsNoQrCodeAndSavesNothing() {
        val a = Robolectric.buildActivity(InvitationActivity::class.java, Intent().putExtra("UID", "")).setup().get()
        assertNull(a.v<ImageView>(R.id.iv_qr_code).drawable)
        val dir = File(PathConstants.getqrCodePath(a))
        dir.listFiles()!!.forEach { it.delete() }
        a.click(R.id.btn_save_image)
        assertTrue(a.v<View>(R.id.iv_qr_code).performLongClick())
        assertEquals(listOf(null, 0), listOf(lastToast(), dir.listFiles()!!.size))
    }
}
