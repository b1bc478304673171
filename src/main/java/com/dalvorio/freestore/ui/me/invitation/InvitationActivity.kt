/*
 * Shows a user's UID as text and as a QR code, and lets the user save that code as a JPEG image.
 * The UID arrives as an Intent extra set by start, is read once in initView, and gates every later
 * action: with an empty UID no code is drawn and both save triggers do nothing. Saving does not
 * encode the code again. It reads back the bitmap the ImageView is showing through its drawing
 * cache, writes it to a file named by timestamp, and asks the media scanner to index that file.
 */
package com.dalvorio.freestore.ui.me.invitation

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.PathConstants
import kotlinx.android.synthetic.main.activity_invitation.*
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONObject

class InvitationActivity : BaseActivity() {

    /**
     * start and initView share the UID key, so the extra written here is the one read back in
     * initView.
     */
    companion object {
        private const val UID = "UID"

        fun start(context: Context?, uid: String) {
            val intent = Intent(context, InvitationActivity::class.java)
            intent.putExtra(UID, uid)
            context?.startActivity(intent)
        }
    }

    /**
     * Stays empty when no UID is usable, and both save handlers check for that empty value before
     * saving.
     */
    private var uid = ""

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // Dark status bar icons on the light toolbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        uid = intent.getStringExtra(UID)
        initToolbar()

        if (uid.isNotEmpty()) {
            tv_me_uid?.text = uid

            // The QR payload is the JSON object, not the raw UID. For uid "abc" the encoded text
            // is {"UID":"abc"}, drawn as a 300 by 300 pixel bitmap.
            val mJsonObject = JSONObject()
            mJsonObject.put("UID", uid)
            val mBitmap = BarcodeEncoder().encodeBitmap(mJsonObject.toString(), BarcodeFormat.QR_CODE, 300, 300)
            iv_qr_code?.setImageBitmap(mBitmap)
        }

        // Returning true consumes the long press even when nothing is saved.
        iv_qr_code?.setOnLongClickListener {
            if (uid.isEmpty()) return@setOnLongClickListener true
            saveQrCode()
            true
        }

        btn_save_image?.setOnClickListener {
            if (uid.isEmpty()) return@setOnClickListener
            saveQrCode()
        }
    }

    private fun saveQrCode() {
        var bitmap: Bitmap? = null
        var bos: BufferedOutputStream? = null
        try {
            iv_qr_code?.isDrawingCacheEnabled = true
            iv_qr_code?.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_AUTO
            iv_qr_code?.buildDrawingCache()
            // The cache bitmap mirrors what the view currently displays, so the saved file matches
            // the code on screen.
            bitmap = iv_qr_code?.drawingCache

            // Naming the file by the current time in milliseconds keeps repeated saves from
            // overwriting one another.
            val fileName = PathConstants.getqrCodePath(this@InvitationActivity) + System.currentTimeMillis() + ".jpg"
            val file = File(fileName)
            bos = BufferedOutputStream(FileOutputStream(file))
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, bos)

            iv_qr_code?.isDrawingCacheEnabled = false

            val uri = Uri.fromFile(file)
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            ToastUtil.showToast(App.appContext, getString(R.string.success))

        } catch (e: Exception) {
            ToastUtil.showToast(App.appContext, getString(R.string.failed))
            e.printStackTrace()
        } finally {
            // Flush and close run on both the success and the failure path, so the file stream is
            // released even when opening the file or compressing throws.
            try {
                bos?.flush()
                bos?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        }
    }

    private fun initToolbar() {
        custom_toolbar?.setBackgroundColor(ContextCompat.getColor(App.appContext, R.color.colorWhite))
        btn_toolbar_left?.setOnClickListener { finish() }
        tv_toolbar_title?.text = getString(R.string.invitation)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_invitation
    }
}
