/*
 * Observer that hides the shared loading indicator on every change and ignores the emitted
 * Boolean.
 */
package com.dalvorio.freestore.ui.me.orderDetail

import android.arch.lifecycle.Observer
import com.dalvorio.freestore.utils.UiUtil

internal object HideLoadingObserver : Observer<Boolean> {
    override fun onChanged(t: Boolean?) {
        UiUtil.hideLoading()
    }
}
