/*
 * Reads the image list, start index and listener that Mango holds, and pages through the images
 * with ViewPageAdapter. Each page change keeps the counter, the adapter's position and the
 * listener in step.
 */
package com.dalvorio.imagebrowser

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.dalvorio.imagebrowser.adapter.ViewPageAdapter

/**
 * Full-screen pager over Mango's images with an "n/total" counter; a tap on a photo closes it.
 */
class ImageBrowserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_browser)
        val images = Mango.imageList
        val adapter = ViewPageAdapter(this, images)
        val tvCount = findViewById<TextView>(R.id.tv_image_count)
        val viewPager = findViewById<ViewPager>(R.id.vp_image)
        viewPager?.adapter = adapter
        viewPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                adapter.position = position
                // resets the zoom of the page just left
                adapter.updatePhotoView(adapter.prePosition)
                tvCount?.text = "${position + 1}/${images.size}"
                // Reports each newly selected index to the listener set on Mango, if there is one.
                Mango.selectListener?.select(position)
            }
        })
        // An out-of-range start, such as 5 with three images, falls back to the first page.
        val start = if (Mango.startPosition in images.indices) Mango.startPosition else 0
        adapter.position = start
        viewPager?.currentItem = start
        // Writes the counter for the starting page directly, so start 1 of 3 shows "2/3", and an
        // empty list shows "0/0".
        tvCount?.text = "${if (images.isEmpty()) 0 else start + 1}/${images.size}"
    }
}
