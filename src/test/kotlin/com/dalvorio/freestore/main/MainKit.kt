package com.dalvorio.freestore.main

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.dalvorio.freestore.ServerTest
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.utils.UiUtil
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * The !! makes a missing id fail right at the lookup instead of as a null later in the test.
 */
fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

fun <T : View> Dialog.find(id: Int): T = findViewById<T>(id)!!

/** Lays a RecyclerView out tall enough for all its rows and returns the row views in adapter order. */
fun rows(rv: RecyclerView): List<View> {
    // An exact 20000px height lets every row be laid out at once, so each adapter position has a
    // holder; a row below that height would be silently dropped by mapNotNull.
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
    rv.layout(0, 0, 1080, 20000)
    return (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
}

/** The texts of view [id] in each row that has it. */
fun rowTexts(rv: RecyclerView, id: Int): List<String> = rows(rv).mapNotNull { it.findViewById<TextView>(id)?.text?.toString() }

/** The row whose view [id] shows [text]. */
fun row(rv: RecyclerView, id: Int, text: String): View = rows(rv).first { it.findViewById<TextView>(id)?.text?.toString() == text }

fun started(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

/** Waits until [activity] starts another one and returns its Intent. */
fun waitStarted(activity: Activity): Intent {
    var next: Intent? = null
    // nextStartedActivity removes the Intent when read, so it is kept in next on the same poll
    // that sees it.
    ServerTest.waitFor { started(activity)?.also { next = it } != null }
    return next!!
}

/** Sets the account's pay password through the server's own SMS-checked endpoint. */
fun setPayPassword(phone: String, token: String, pwd: String) {
    // The code must be requested first so the test server holds one for type "3"; the second call
    // reads it back from the server instead of an SMS.
    ServerTest.call("api/freemall/v1/user/getSMSCode", "account" to phone, "type" to "3", "v_zwsk" to token)
    ServerTest.call("api/freemall/v1/user/SetPayPassword", "payPwd" to pwd, "smsCode" to ServerTest.server.smsCode(phone, "3")!!, "v_zwsk" to token)
}

/** A real PNG file, as the album would hand back. */
fun pngFile(name: String): File = File.createTempFile("album-$name", ".png").apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", this) }

/** Nothing carried over from another test: no location fix, no loading dialog of a screen already gone. */
fun noFix() {
    // These fields are static, so they are cleared through reflection; otherwise a dialog tied to
    // an earlier test's activity would be reused.
    for (name in listOf("loadingDialog", "loadingContext")) UiUtil::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    Constant.locationCity = ""
    Constant.useLocationCity = ""
    // Coordinates go back to "0" as strings, matching the string type of these fields.
    Constant.locationLatitude = "0"
    Constant.locationLongitude = "0"
}
