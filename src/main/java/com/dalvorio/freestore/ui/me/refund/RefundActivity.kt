/*
 * Shows the user's after-sale goods in a pull-to-refresh list that loads more pages on demand.
 * pageNum holds the page being requested, and AfterSaleViewModel reports back through three
 * LiveData outputs. Data either replaces or extends the adapter's rows, completion stops the
 * loading indicators and toggles the empty view, and an error steps the page counter back.
 * getAfterSale does nothing until initViewModel has set the view model.
 */
package com.dalvorio.freestore.ui.me.refund

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.me.serviceOrderDetail.ServiceOrderDetailActivity
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.activity_refund.*

/**
 * 退款售后页面
 */
class RefundActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {
    // Starts at 1, is reset to 1 by refresh and resume, and goes up by one for each load-more; the
    // observers read it to decide whether to replace or append.
    private var pageNum = 1

    private var afterSaleViewModel: AfterSaleViewModel? = null

    private var refundAdapter: RefundAdapter? = null

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        //将状态栏白色背景色与黑色字体
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val decorView = window.decorView // 获取Window的decorView
            // 设置系统的UI显示状态
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        initToolbar()
        initViewModel()
        rl_refresh?.setDelegate(this)
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        rv_list?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        refundAdapter = RefundAdapter(this)
        refundAdapter?.setOnItemClickListener(object : RefundAdapter.OnItemClickListener {
            override fun onItemClick(value: AfterSaleData.Product) {
                // Opens the detail of the whole after-sale record, using the dataId that was
                // copied from the record onto each good.
                ServiceOrderDetailActivity.start(this@RefundActivity,value.dataId.toString())
            }
        })
        rv_list?.adapter = refundAdapter
    }

    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        getAfterSale()
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts again from page 1, so the list is reloaded rather than extended.
        pageNum = 1
        getAfterSale()
    }

    // The page size is fixed at 10. For example, the third load-more after a refresh sends
    // pageNo=4 and pageSize=10.
    private fun getAfterSale() {
        val params = HashMap<String, String>()
        params["pageNo"] = pageNum.toString()
        params["pageSize"] = 10.toString()
        afterSaleViewModel?.getAfterSale(params, this)
    }

    private fun initViewModel() {
        afterSaleViewModel = ViewModelProviders.of(this).get(AfterSaleViewModel::class.java)
        afterSaleViewModel?.afterSaleData?.observe(this, object : Observer<AfterSaleData> {
            override fun onChanged(afterSaleData: AfterSaleData?) {
                // Flattens the records into one row per good. A record with orderNo A and two
                // goods gives two Products, each copied with A, the record's status and its
                // dataId.
                val refundList = mutableListOf<AfterSaleData.Product>()
                afterSaleData?.data?.forEach { data ->
                    data.goods.forEach {
                        refundList.add(
                            it.copy(
                                orderNo = data.orderNo,
                                status = data.status,
                                dataId = data.dataId
                            )
                        )
                    }

                }
                // Page 1 replaces the adapter's rows and later pages append to them. The
                // no-more-data toast appears only when a later page returns no records.
                if (pageNum == 1) {
                    refundAdapter?.refreshData(refundList)
                } else {
                    refundAdapter?.addData(refundList)
                    if ((afterSaleData?.data?.size ?: 0) <= 0) {
                        ToastUtil.showToast(
                            App.appContext,
                            getString(R.string.no_more_data)
                        )

                    }
                }
            }
        })
        afterSaleViewModel?.isComplete()?.observe(this, object : Observer<Boolean> {
            override fun onChanged(complete: Boolean?) {
                UiUtil.hideLoading()
                // The empty view is decided from the adapter's total count, so it reflects every
                // page loaded so far and not only the latest response.
                tv_no_content?.visibility = if ((refundAdapter?.itemCount ?: 0) > 0) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
                // pageNum tells which gesture started the request so the matching refresh or
                // load-more indicator is stopped; page 1 also ends a load-more still pending.
                if (pageNum == 1) {
                    rl_refresh?.endRefreshing()
                    rl_refresh?.endLoadingMore()
                } else {
                    rl_refresh?.endLoadingMore()
                }
            }
        })
        // A later page that failed is asked for again by the next load-more.
        afterSaleViewModel?.errorMessage?.observe(this, Observer {
            // A failure on page 1 leaves pageNum unchanged.
            if (pageNum > 1) {
                rl_refresh?.endLoadingMore()
                pageNum--
            }
        })
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        pageNum = 1
        getAfterSale()
    }

    // Returning true tells the layout that loading more has started. The indicator keeps running
    // until endLoadingMore is called by the completion or error observer.
    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        pageNum++
        getAfterSale()
        return true
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
        tv_toolbar_title?.text = getString(R.string.refund_and_after_sale)
    }

    override fun getLayoutId() = R.layout.activity_refund
}
