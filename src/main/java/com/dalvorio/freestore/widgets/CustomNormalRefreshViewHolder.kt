package com.dalvorio.freestore.widgets

import android.content.Context
import android.view.View
import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder

/**
 * Normal refresh header that hides the toolbar group laid over the list while the header is
 * pulled down or refreshing, and shows it again when the list is back at rest.
 */
class CustomNormalRefreshViewHolder(context: Context?, private val toolbarGroup: View?, isLoadingMoreEnabled: Boolean) :
    BGANormalRefreshViewHolder(context, isLoadingMoreEnabled) {

    /**
     * Each state calls super first, so the header view updates as usual before the group changes.
     */
    override fun changeToIdle() {
        super.changeToIdle()
        toolbarGroup?.visibility = View.VISIBLE
    }

    override fun changeToPullDown() {
        super.changeToPullDown()
        // GONE, not INVISIBLE, so the hidden group gives up its layout space too.
        toolbarGroup?.visibility = View.GONE
    }

    override fun onEndRefreshing() {
        super.onEndRefreshing()
        // A null group is skipped in every state.
        toolbarGroup?.visibility = View.VISIBLE
    }
}
