/*
 * Shows a paged list of orders, filtered by a status tab and by one of two product areas, with
 * pull-to-refresh and load-more. Each filter change, refresh, resume, and completed cancel or
 * confirm-receipt request sets pageNum, then calls getMeOrder, which sends area, status and page
 * to MeOrderViewModel. The LiveData observers set up in initViewModel then fill or extend the
 * adapter and close the loading indicators. orderStatus, orderType and pageNum are shared by the
 * request builder and the observers, so they must be set before each request. Row buttons open
 * other screens with the order's dataId.
 */
package com.dalvorio.freestore.ui.me.meOrder

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.me.applyRefund.ApplyRefundActivity
import com.dalvorio.freestore.ui.me.evaluateProductCenter.EvaluateProductCenterActivity
import com.dalvorio.freestore.ui.me.logistics.LogisticsActivity
import com.dalvorio.freestore.ui.me.orderDetail.OrderDetailActivity
import com.dalvorio.freestore.ui.me.payProduct.PayProductActivity
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.activity_me_order.*

class MeOrderActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {

    companion object {
        private const val ORDER_STATUS = "ORDER_STATUS"

        /**
         * Does nothing when context is null; orderStatus becomes the tab selected on arrival,
         * expected to be 0 to 3.
         */
        fun start(context: Context?, orderStatus: Int) {
            context ?: return
            val intent = Intent(context, MeOrderActivity::class.java)
            intent.putExtra(ORDER_STATUS, orderStatus)
            context?.startActivity(intent)
        }
    }

    private var meOrderViewModel: MeOrderViewModel? = null
    private var meOrderAdapter: MeOrderAdapter? = null
    // Holds the selected tab position, which is also sent as the server's status value.
    var orderStatus = 0
    // One-based page index, with 10 orders per page.
    private var pageNum = 1
    // 1 while the hot-sale button is selected and 2 for the cash-gift button; sent as the area
    // parameter.
    var orderType = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_me_order
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // A missing extra gives 0, which selects the first tab.
        orderStatus = intent.getIntExtra(ORDER_STATUS, 0)
        initToolbar()
        initViewModel()
        // Matches the button state to orderType's starting value of 1 without issuing a request.
        selectProductType(btn_hot_sale_order)
        rl_refresh?.setDelegate(this)
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        rv_list?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        meOrderAdapter = MeOrderAdapter(this)
        meOrderAdapter?.setOnItemClickListener(object : MeOrderAdapter.OnItemClickListener {
            override fun onEvaluateClick(value: MeOrderData.Product) {
                // Opens the evaluation screen without passing which order was tapped.
                startActivity(Intent(this@MeOrderActivity, EvaluateProductCenterActivity::class.java))
            }

            override fun onContainerClick(value: MeOrderData.Product) {
                // Rows of one order share its dataId, so tapping any product opens the whole
                // order.
                OrderDetailActivity.start(this@MeOrderActivity, "${value.dataId}")
            }

            override fun onPayClick(value: MeOrderData.Product) {
                // toPlainString keeps the amount out of exponent form; a total stored as 1E+2 is
                // passed as "100".
                PayProductActivity.start(this@MeOrderActivity, "${value.dataId}", orderType, value.total.toPlainString())
            }

            override fun onCancelClick(value: MeOrderData.Product) {
                // The dialog shown here is closed only by the isComplete observer.
                UiUtil.showLoading(this@MeOrderActivity)
                cancelOrder("${value.dataId}")
            }

            override fun onApplyRefundClick(value: MeOrderData.Product) {
                // The status passed is the order's status, copied onto every product row.
                ApplyRefundActivity.start(this@MeOrderActivity, orderType, value.status, "${value.dataId}")
            }

            override fun onConfirmReceiveClick(value: MeOrderData.Product) {
                UiUtil.showLoading(this@MeOrderActivity)
                confirmReceive("${value.dataId}")
            }

            override fun onSeeLogisticsClick(value: MeOrderData.Product) {
                LogisticsActivity.start(this@MeOrderActivity, "${value.dataId}")
            }

        })
        rv_list?.adapter = meOrderAdapter
        // The listener is attached before any tab exists, so the tab added with true below fires
        // onTabSelected and loads that status.
        tl_order_state?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                UiUtil.showLoading(this@MeOrderActivity)
                // Tab position 0 to 3 is used directly as the status; a null tab falls back to 0.
                orderStatus = tab?.position ?: 0
                pageNum = 1
                getMeOrder()
            }

        })
        // Each branch adds the same four tabs and selects only the one at index orderStatus; for
        // example, 2 selects the third tab. A value outside 0 to 3 adds no tabs at all.
        when (orderStatus) {
            0 -> {
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.all)), true)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_pay_order)), false)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_send_order)), false)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_receive_order)), false)
            }
            1 -> {
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.all)), false)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_pay_order)), true)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_send_order)), false)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_receive_order)), false)
            }
            2 -> {
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.all)), false)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_pay_order)), false)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_send_order)), true)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_receive_order)), false)
            }
            3 -> {
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.all)), false)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_pay_order)), false)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_send_order)), false)
                tl_order_state?.addTab(tl_order_state.newTab().setText(getString(R.string.wait_receive_order)), true)
            }
        }
    }

    // Reloads page 1 every time the screen comes back, such as after paying or refunding on a
    // screen opened from here.
    override fun onResume() {
        super.onResume()
        pageNum = 1
        getMeOrder()
    }

    /**
     * 获取订单信息
     */
    private fun getMeOrder() {
        // All parameters are strings; pageSize is fixed at 10 and must match the page step used by
        // load-more.
        val map = hashMapOf<String, String>()
        map["area"] = "$orderType"
        map["status"] = "$orderStatus"
        map["pageNo"] = "$pageNum"
        map["pageSize"] = "10"
        // The result is not returned here; it arrives through the meOrderData, isComplete and
        // errorMessage observers.
        meOrderViewModel?.getMeOrder(map, this)
    }

    /**
     * 确认收货
     */
    private fun confirmReceive(dataId: String) {
        // On success the isConfirmReceive observer reloads the list from page 1.
        val map = hashMapOf<String, String>()
        map["dataId"] = dataId
        meOrderViewModel?.confirmReceive(map, this)
    }

    /**
     * 取消订单
     */
    private fun cancelOrder(dataId: String) {
        // On success the isCancelOrder observer reloads the list from page 1.
        val map = hashMapOf<String, String>()
        map["dataId"] = dataId
        meOrderViewModel?.cancelOrder(map, this)
    }

    private fun initViewModel() {
        // Scoped to this activity, so the same view model and its LiveData survive a configuration
        // change.
        meOrderViewModel = ViewModelProviders.of(this)[MeOrderViewModel::class.java]
        meOrderViewModel?.meOrderData?.observe(this, Observer {
            val list = mutableListOf<MeOrderData.Product>()
            // Each order is flattened into one row per product. Each row copies the order's total,
            // item count (as totalNum), dataId, status and needAssess, so every product of one order
            // carries the same dataId. For example, 2 orders with 3 and 1 goods give 4 rows.
            it?.data?.forEach { orderData ->
                orderData.goods.forEach { goodsData ->
                    list.add(goodsData.copy(total = orderData.total, totalNum = orderData.num, dataId = orderData.dataId, status = orderData.status, needAssess = orderData.needAssess))
                }
            }

            // Only the newest request's result arrives here (the view model drops older ones), so
            // pageNum is still the page it asked for.
            if (pageNum == 1) {
                // The current area is handed to the adapter with each batch, so rows render for
                // the area that was requested.
                meOrderAdapter?.setOrderType(orderType)
                meOrderAdapter?.refreshData(list)
            } else {
                meOrderAdapter?.setOrderType(orderType)
                meOrderAdapter?.addData(list)
                // An empty later page adds nothing and shows the no-more-data toast; an empty
                // first page is left to the isComplete observer's empty view.
                if ((it?.data?.size ?: 0) <= 0) {
                    ToastUtil.showToast(App.appContext, getString(R.string.no_more_data))
                }
            }
        })
        // Any emission, whatever its value, reloads from page 1 so the changed order shows its new
        // status.
        meOrderViewModel?.isConfirmReceive?.observe(this, Observer {
            pageNum = 1
            getMeOrder()
        })
        meOrderViewModel?.isCancelOrder?.observe(this, Observer {
            pageNum = 1
            getMeOrder()
        })
        // This is the only place the loading dialog and the refresh or load-more indicators are
        // dismissed. Every request path relies on it being emitted when the call finishes. A
        // load-more whose answer was dropped (the tab, type or page changed since) ends here too.
        meOrderViewModel?.isComplete?.observe(this, Observer {
            UiUtil.hideLoading()
            // The empty view depends on the rows already in the adapter, so a failed load-more
            // keeps the earlier rows and the empty view stays hidden.
            tv_no_content?.visibility = if ((meOrderAdapter?.itemCount ?: 0) > 0) View.INVISIBLE else View.VISIBLE
            // Only a first-page request can come from a pull-down, so only then is the refresh
            // header closed; endLoadingMore is called each time.
            if (pageNum == 1)
                rl_refresh?.endRefreshing()
            rl_refresh?.endLoadingMore()
        })
        // A later page that failed is asked for again by the next load-more.
        meOrderViewModel?.errorMessage?.observe(this, Observer {
            if (pageNum > 1) pageNum--
        })
    }

    /**
     * 下拉刷新
     */
    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        // A pull-down starts again from page 1, and the observer replaces the rows instead of
        // appending.
        pageNum = 1
        getMeOrder()
    }

    /**
     * 上拉加载
     */
    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // The page is advanced before the request and rolled back by the errorMessage observer if
        // the request fails. Returning true keeps the load-more indicator shown until
        // endLoadingMore is called from the isComplete observer.
        pageNum++
        getMeOrder()
        return true
    }

    /**
     * 设置商品分类
     */
    private fun selectProductType(view: View?) {
        // Exactly one button is selected when view is one of the two; a null view deselects both.
        btn_hot_sale_order?.isSelected = view?.id == R.id.btn_hot_sale_order
        btn_cash_gift_order?.isSelected = view?.id == R.id.btn_cash_gift_order
    }

    private fun initToolbar() {
        btn_back?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
        btn_hot_sale_order?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Tapping the area that is already selected returns early, so no request is made.
                if (btn_hot_sale_order?.isSelected == true)
                    return
                selectProductType(btn_hot_sale_order)
                UiUtil.showLoading(this@MeOrderActivity)
                // orderType and pageNum are set before getMeOrder because it reads both when
                // building the request.
                orderType = 1
                pageNum = 1
                getMeOrder()
            }

        })
        btn_cash_gift_order?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (btn_cash_gift_order?.isSelected == true)
                    return
                selectProductType(btn_cash_gift_order)
                UiUtil.showLoading(this@MeOrderActivity)
                orderType = 2
                pageNum = 1
                getMeOrder()
            }

        })
    }

}
