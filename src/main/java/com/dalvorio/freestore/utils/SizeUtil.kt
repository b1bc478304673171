/*
 * Converts dp to pixels and sizes custom views to the status bar height, which is read from the
 * platform's status_bar_height dimension; when that resource is not found the height is 0. Both
 * reset methods return without change for a null view.
 */
package com.dalvorio.freestore.utils

import android.content.Context
import android.view.View
import android.view.ViewGroup

object SizeUtil {

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
     * 0.5, which becomes 28 px.
     */
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }

    /** Makes the placeholder view as tall as the status bar. */
    fun resetCustomStatusBarHeight(context: Context, view: View?) {
        val params = view?.layoutParams ?: return
        params.height = getStatusBarHeight(context)
        view.layoutParams = params
    }

    /** Moves the toolbar below the status bar. */
    fun resetCustomToolbarMarginTop(context: Context, view: View?) {
        // Returns without change when the view's params carry no margins.
        val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.topMargin = getStatusBarHeight(context)
        view.layoutParams = params
    }
}
