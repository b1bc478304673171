/*
 * Shows one filtered page of orders: newInstance packs the order type and state into the arguments
 * Bundle, and onCreate reads them back. initView then attaches a BGARefreshLayout with this
 * fragment as its refresh and load-more delegate.
 */
package com.dalvorio.freestore.ui.me.meOrder

import android.os.Bundle
import android.view.View
import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseFragment

class OrderListFragment : BaseFragment(), BGARefreshLayout.BGARefreshLayoutDelegate {

    private var meOrderAdapter: MeOrderAdapter? = null
    /**
     * Stays -1 only when the fragment has no arguments Bundle at all.
     */
    private var paramOrderType = -1
    private var paramOrderState = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getInt returns 0, not -1, when a Bundle lacks the key, so a Bundle built outside
            // newInstance yields 0.
            paramOrderType = it.getInt(PARAM_ORDER_TYPE)
            paramOrderState = it.getInt(PARAM_ORDER_STATE)
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        // view!! throws if this runs before the fragment's view has been created.
        this.view!!.findViewById<BGARefreshLayout>(R.id.rl_refresh)?.setDelegate(this)
        this.view!!.findViewById<BGARefreshLayout>(R.id.rl_refresh)?.setRefreshViewHolder(
            BGANormalRefreshViewHolder(
                activity,
                true
            )
        )
    }

    override fun initData(view: View) {
        super.initData(view)
    }

    override fun getLayoutId() = R.layout.fragment_order_list

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?) = true

    companion object {

        private const val PARAM_ORDER_TYPE = "paramOrderType"
        private const val PARAM_ORDER_STATE = "paramOrderState"

        /**
         * The only path here that puts both keys into the arguments.
         */
        fun newInstance(orderType: Int, orderState: Int) =
            OrderListFragment().apply {
                arguments = Bundle().apply {
                    putInt(PARAM_ORDER_TYPE, orderType)
                    putInt(PARAM_ORDER_STATE, orderState)
                }
            }
    }
}
