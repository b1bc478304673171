/*
 * Fills a bar from the left edge in proportion to progress. init stores the value and
 * setStartColor changes the paint; each then calls invalidate so onDraw repaints.
 */
package com.dalvorio.freestore.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * 网页加载进度条：按进度(0-100)画出已加载的部分
 */
class WebProgressView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint().apply { color = Color.parseColor("#ff8d3b") }
    private var progress = 0

    fun setStartColor(color: String) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        paint.color = Color.parseColor(color)
        invalidate()
    }

    fun init(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // With width 400 and progress 25, this draws from 0 to 100 px. Values above 100 reach past
        // the right edge.
        canvas.drawRect(0f, 0f, width * progress / 100f, height.toFloat(), paint)
    }
}
