/*
 * A static holder for the browser. Callers set the images, start position and listener, then call
 * open; ImageBrowserActivity reads the same fields when created, so the setters must run before
 * open. Values stay until replaced, so a later open without setters reuses them.
 */
package com.dalvorio.imagebrowser

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Holds the images and start page for the next browser, then opens ImageBrowserActivity.
 */
object Mango {
    internal var imageList: List<MultiplexImage> = ArrayList()
    internal var startPosition = 0
    internal var selectListener: ImageSelectListener? = null

    fun setImages(images: List<MultiplexImage>) {
        // Copies the list so later changes to the caller's list do not reach the browser.
        imageList = ArrayList(images)
    }

    fun setPosition(position: Int) {
        startPosition = position
    }

    fun setImageSelectListener(listener: ImageSelectListener?) {
        selectListener = listener
    }

    fun open(context: Context) {
        val intent = Intent(context, ImageBrowserActivity::class.java)
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
