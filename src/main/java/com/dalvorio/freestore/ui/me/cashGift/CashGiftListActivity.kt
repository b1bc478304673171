/*
 * Shows a paged list of cash-gift records, fetched ten at a time through BountyViewModel with type
 * "4". The refresh layout calls back into this activity, which sets pageNum and sends a request,
 * and three LiveData observers handle the reply. The data observer replaces or appends rows, the
 * completion observer hides the spinner and empty text and ends the right indicator, and the error
 * observer steps back a failed later page. pageNum is the shared state: it decides both which page
 * is requested and how the reply is applied.
 */
package com.dalvorio.freestore.ui.me.cashGift

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.me.bounty.BountyData
import com.dalvorio.freestore.ui.me.bounty.BountyViewModel
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.activity_cash_gift_list.*

/**
 *以现金礼包的形式拨付
 */
class CashGiftListActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {
    // Stays null until initViewModel runs, and while it is null getCashGiftData sends nothing
    // because of the safe call.
    private var viewModel: BountyViewModel? = null
    private var cashGiftListAdapter: CashGiftListAdapter? = null
    // Page index starting at 1, where 1 means replace the list and end pull-to-refresh, and
    // anything higher means append and end load-more.
    private var pageNum = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_cash_gift_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        initToolbar()
        initViewModel()
        rl_refresh?.let {
            it.setDelegate(this)
        }
        rl_refresh?.let {
            it.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        }
        rv_list?.let {
            it.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        }
        // Observers were registered before this, but they reach the adapter through the nullable
        // field, so a reply arriving later still finds it.
        cashGiftListAdapter = CashGiftListAdapter()
        rv_list?.let {
            it.adapter = cashGiftListAdapter
        }
    }

    override fun initData() {
        super.initData()
        // The spinner is hidden only by the isComplete observer, so a request that never completes
        // leaves it showing.
        UiUtil.showLoading(this@CashGiftListActivity)
        getCashGiftData()
    }

    private fun getCashGiftData() {
        val map = hashMapOf<String, String>()
        // After two load-mores this is "3", which with a pageSize of 10 asks for the third page of
        // ten.
        map["pageNo"] = "$pageNum"
        map["pageSize"] = "10"
        //4=以现金礼包形式拨付
        map["type"] = "4"
        viewModel?.getBountyListInfo(map, this)
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(BountyViewModel::class.java)
        viewModel?.getBountyData()?.observe(this, object : Observer<BountyData> {
            override fun onChanged(data: BountyData?) {
                // pageNum is read when the reply arrives, not when the request was sent, so a
                // refresh started meanwhile makes this reply replace the list.
                if (pageNum == 1) {
                    cashGiftListAdapter?.refreshData(data?.data?.list ?: ArrayList())
                } else {
                    cashGiftListAdapter?.addData(data?.data?.list ?: ArrayList())
                    //如果没有新数据
                    if ((data?.data?.list?.size ?: 0) <= 0) {
                        ToastUtil.showToast(this@CashGiftListActivity, getString(R.string.no_more_data))
                    }
                }
            }
        })
        viewModel?.isComplete()?.observe(this, object : Observer<Boolean> {
            override fun onChanged(complete: Boolean?) {
                UiUtil.hideLoading()
                /**
                 * 根据数据显示或隐藏无内容提示
                 */
                tv_no_content?.let {
                    // For example, an empty first page gives itemCount 0, so the placeholder is
                    // shown; INVISIBLE hides it while keeping its layout space.
                    it.visibility = if ((cashGiftListAdapter?.itemCount ?: 0) > 0) View.INVISIBLE else View.VISIBLE
                }
                if (pageNum == 1) {
                    rl_refresh?.endRefreshing()
                } else {
                    rl_refresh?.endLoadingMore()
                }
            }
        })
        // A later page that failed is asked for again by the next load-more.
        viewModel?.errorMessage?.observe(this, Observer {
            // On page 1 a failure changes nothing here and pageNum stays 1.
            if (pageNum > 1) {
                rl_refresh?.endLoadingMore()
                pageNum--
            }
        })
    }

    /**
     * 初始化TitleBar
     */
    private fun initToolbar() {
        btn_toolbar_left?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    this@CashGiftListActivity.finish()
                }
            })
        }
        tv_toolbar_title?.let {
            it.text = getString(R.string.cash_gift)
        }
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // The page is advanced before the request so the request carries the new number, and
        // returning true lets the layout show loading-more until endLoadingMore.
        pageNum++
        getCashGiftData()
        return true
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        // Resetting to 1 makes the reply replace all rows rather than append to them.
        pageNum = 1
        getCashGiftData()
    }
}
