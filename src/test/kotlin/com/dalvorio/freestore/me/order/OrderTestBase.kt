package com.dalvorio.freestore.me.order

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.constant.Constant
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.huantansheng.easyphotos.ui.EasyPhotosActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal

/** Shoppers with orders made through the server itself, and the few steps the order screens' tests share. */
abstract class OrderTestBase : ServerTest() {
    /**
     * Reads a string resource from the test application, for comparing against screen text.
     */
    fun s(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    /** A direct server call as the logged-in user; it must succeed. */
    fun api(path: String, vararg p: Pair<String, String>): JSONObject =
            call("api/freemall/v1/$path", "v_zwsk" to Constant.appToken, *p).also { assertTrue(it.toString(), it.getBoolean("success")) }

    /** A logged-in account with an address, pay password 123456 (set by SMS), balance and cash gift. */
    fun shopper(): String {
        // newAccount and loginAs come first because the address and pay-password calls go out as
        // the logged-in user through Constant.appToken.
        val phone = newAccount()
        loginAs(phone)
        api("address/addAddress", "recevier" to "张三", "phone" to phone, "area" to "广东省深圳市南山区", "address" to "科技路1号")
        api("user/getSMSCode", "account" to phone, "type" to "3")
        // The code is looked up under type "3", the same type the SMS request above used.
        api("user/SetPayPassword", "smsCode" to server.smsCode(phone, "3"), "payPwd" to "123456")
        server.setFunds(phone, BigDecimal(5000), BigDecimal.ZERO, BigDecimal(1000))
        return phone
    }

    /** An order brought to [status] (1 pending, 2 paid, 3 shipped, 4 received, 5 refund asked, 7 cancelled); goods 5 and 6 are cash-gift goods. */
    fun order(status: Int, goods: Int = 3, attrs: String = ""): Int {
        val cart = api("cart/buyNow", "goodsId" to "$goods", "attrs" to attrs, "num" to "1").getString("data")
        // shopper() adds exactly one address, so the first one listed is that address.
        val address = api("address/searchAddress").getJSONArray("data").getJSONObject(0).getString("dataId")
        val id = api("order/createOrder", "addressId" to address, "cartIds" to cart).getJSONObject("data").getInt("orderId")
        // Statuses 2 to 5 all start from a paid order. Goods ids of 5 and above pay with payWay 5
        // (cash gift); all others pay with payWay 1.
        if (status in 2..5) api("pay/orderPay", "orderId" to "$id", "payWay" to if (goods >= 5) "5" else "1", "payPwd" to "123456")
        // Only 3 and 4 are shipped. Status 5 asks for a refund on a paid order that was never
        // shipped.
        if (status in 3..4) server.shipOrder(id, "顺丰速运", "SF$id")
        // Receipt can only be confirmed after the shipping step just above.
        if (status == 4) api("order/confirmReceipt", "dataId" to "$id")
        if (status == 5) api("order/drawBack", "dataId" to "$id", "reason" to "不想要了")
        // Status 7 cancels an order that was never paid.
        if (status == 7) api("order/cancelOrder", "dataId" to "$id")
        return id
    }

    fun orderStatus(id: Int): Int = api("order/getDetails", "dataId" to "$id").getJSONObject("data").getInt("status")

    /** Starts the screen the app asked for with this Intent (checking it is [A]). */
    inline fun <reified A : Activity> open(intent: Intent?): A {
        // A null Intent gives a null class name, so this assertion fails instead of starting the
        // wrong screen.
        assertEquals(A::class.java.name, intent?.component?.className)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    inline fun <reified A : Activity> next(from: Activity): A = open(shadowOf(from).nextStartedActivity)

    /** The Intent the app's own start(...) builds. */
    fun startedBy(start: (Activity) -> Unit): Intent {
        // A bare host Activity, so the app's start(...) has a context whose started Intent can be
        // read back.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        start(a)
        return shadowOf(a).nextStartedActivity
    }

    /** The view with this id that is not inside a list's rows (screens reuse row ids for their own views). */
    fun own(root: View, id: Int): TextView? = if (root.id == id) root as TextView else if (root is ViewGroup && root !is RecyclerView)
        (0 until root.childCount).asSequence().mapNotNull { own(root.getChildAt(it), id) }.firstOrNull() else null

    /**
     * An Activity is searched from its decor view. The !! fails the test when no view outside list
     * rows has this id.
     */
    fun text(root: Any, id: Int): String = own(if (root is Activity) root.window.decorView else root as View, id)!!.text.toString()

    /** The texts of these views that are VISIBLE. */
    fun shown(root: View, vararg ids: Int): List<String> =
            ids.map { own(root, it)!! }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

    /** Every row of a list, laid out tall enough for all of them. */
    fun rows(rv: RecyclerView): List<View> {
        // The height is fixed and tall, so every row gets bound. findViewHolderForAdapterPosition
        // returns null for rows that were never laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 40000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Taps a photo slot and picks one new image in the album stand-in (through the system picker), handing the album's result back. */
    fun pickPhoto(screen: Activity, slot: View) {
        slot.performClick()
        // The slot must have started the album for a result. Its request Intent is reused below to
        // route the answer back.
        val toAlbum = shadowOf(screen).nextStartedActivityForResult
        val album = open<EasyPhotosActivity>(toAlbum.intent)
        // The nanoTime name makes each pick a new file, so a second pick never reuses the first
        // image.
        val file = File(screen.cacheDir, "photo${System.nanoTime()}.jpg")
        FileOutputStream(file).use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The album itself started the system picker. Answering that request with the file's Uri
        // is what makes the album finish with a selection.
        shadowOf(album).receiveResult(shadowOf(album).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertTrue(album.isFinishing)
        // Robolectric passes extras by reference: the album's list is the screen's own selection, so it is copied as a real result would be
        val photos = ArrayList(shadowOf(album).resultIntent.getParcelableArrayListExtra<Photo>(EasyPhotos.RESULT_PHOTOS)!!)
        // The screen gets the copied list under the album's own result code, keyed to the request
        // the slot made.
        shadowOf(screen).receiveResult(toAlbum.intent, shadowOf(album).resultCode, Intent().putParcelableArrayListExtra(EasyPhotos.RESULT_PHOTOS, photos))
    }
}
