/*
 * Serves EasyPhotos image requests through Glide. The constructor is private, so all callers share
 * one lazily created instance, reached through instance or getInstance.
 */
package com.dalvorio.freestore.hepler

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.huantansheng.easyphotos.engine.ImageEngine

class EasyPhotoGlideEngine private constructor() : ImageEngine {
    override fun loadPhoto(context: Context, photoPath: String, imageView: ImageView) {
        Glide.with(context).load(photoPath).into(imageView)
    }

    override fun loadGifAsBitmap(context: Context, gifPath: String, imageView: ImageView) {
        Glide.with(context).asBitmap().load(gifPath).into(imageView)
    }

    override fun loadGif(context: Context, gifPath: String, imageView: ImageView) {
        Glide.with(context).asGif().load(gifPath).into(imageView)
    }

    /**
     * submit(width, height).get() blocks the calling thread until the bitmap is decoded at that
     * size. Glide rejects this call on the main thread, so it must be made from a background
     * thread.
     */
    override fun getCacheBitmap(
        context: Context,
        path: String,
        width: Int,
        height: Int
    ): Bitmap = Glide.with(context).asBitmap().load(path).submit(width, height).get()

    companion object {
        val instance: EasyPhotoGlideEngine by lazy { EasyPhotoGlideEngine() }
        @JvmName("getInstanceKt") fun getInstance() = instance
    }

}
