package com.dalvorio.freestore.utils

import android.content.Context
import android.os.Environment
import java.io.File

object PathConstants {

    /** Directory for saved QR code images, created if missing; ends with a separator. */
    fun getqrCodePath(context: Context): String {
        // getExternalFilesDir returns null when external storage is unavailable, so the folder
        // then goes under internal files instead.
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir, "qrCode")
        dir.mkdirs()
        return dir.absolutePath + File.separator
    }
}
