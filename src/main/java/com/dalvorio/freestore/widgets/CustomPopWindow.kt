/*
 * Wraps a PopupWindow whose settings the nested builder collects, and applies them only when
 * create runs. The builder writes straight into the private fields of a single CustomPopWindow,
 * which is why the outer constructor is private. Until create runs, popupWindow is null, so the
 * show and dissmiss calls do nothing. The defaults are wrap-content size, focusable and
 * outside-touchable.
 */
package com.dalvorio.freestore.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/**
 * PopupWindow built through PopupWindowBuilder and shown below an anchor.
 */
class CustomPopWindow private constructor(private val context: Context?) {
    private var contentView: View? = null
    private var width = ViewGroup.LayoutParams.WRAP_CONTENT
    private var height = ViewGroup.LayoutParams.WRAP_CONTENT
    private var focusable = true
    private var outsideTouchable = true
    /**
     * Set by create; until then it stays null.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Returns this so the show can be chained right after create.
     */
    fun showAsDropDown(anchor: View): CustomPopWindow {
        popupWindow?.showAsDropDown(anchor)
        return this
    }

    fun showAsDropDown(anchor: View, xOff: Int, yOff: Int): CustomPopWindow {
        popupWindow?.showAsDropDown(anchor, xOff, yOff)
        return this
    }

    /**
     * Does nothing if create was never called.
     */
    fun dissmiss() {
        popupWindow?.dismiss()
    }

    class PopupWindowBuilder(context: Context?) {
        private val customPopWindow = CustomPopWindow(context)

        fun setView(view: View?): PopupWindowBuilder {
            customPopWindow.contentView = view
            return this
        }

        fun size(width: Int, height: Int): PopupWindowBuilder {
            customPopWindow.width = width
            customPopWindow.height = height
            return this
        }

        fun setFocusable(focusable: Boolean): PopupWindowBuilder {
            customPopWindow.focusable = focusable
            return this
        }

        fun setOutsideTouchable(outsideTouchable: Boolean): PopupWindowBuilder {
            customPopWindow.outsideTouchable = outsideTouchable
            return this
        }

        fun create(): CustomPopWindow {
            // The settings are copied at this moment. Builder calls made later change the fields
            // but not this PopupWindow unless create runs again, which replaces it with a new one.
            customPopWindow.popupWindow = PopupWindow(customPopWindow.context).apply {
                contentView = customPopWindow.contentView
                width = customPopWindow.width
                height = customPopWindow.height
                isFocusable = customPopWindow.focusable
                isOutsideTouchable = customPopWindow.outsideTouchable
                // a background is what lets an outside touch dismiss the window
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            return customPopWindow
        }
    }
}
