package com.dalvorio.freestore.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.youth.banner.Banner

/**
 * Banner placed inside a vertical list: keeps horizontal swipes for itself and hands vertical
 * drags back to the list.
 */
class CustomBanner(context: Context, attrs: AttributeSet?) : Banner(context, attrs) {
    private var downX = 0f
    private var downY = 0f

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                // The gesture is claimed at once, before its direction is known, so the list
                // cannot take it first.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            // Movement since down that is mostly vertical goes back to the list; an exact tie
            // stays with the banner.
            MotionEvent.ACTION_MOVE -> if (Math.abs(ev.y - downY) > Math.abs(ev.x - downX)) {
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
