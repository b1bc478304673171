/*
 * Shows the recommendation list with pull-to-refresh. initView sets up the toolbar, the view model
 * observers and the list, and initData shows a loading indicator and requests the data. The view
 * model's response fills the adapter and the count label. Its completion signal hides the loading
 * indicator, switches the empty label and ends refreshing.
 */
package com.dalvorio.freestore.ui.me.recommend

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.activity_recommend_list.*

class RecommendListActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {

    override fun getLayoutId(): Int = R.layout.activity_recommend_list
    private var viewModel: RecommendViewModel? = null
    private var recommendListAdapter: RecommendListAdapter? = null

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // The light status bar flag exists only from API 23, so older versions keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        initToolbar()
        // The view model is created here because initData and the refresh callback reach it
        // through a safe call, so while it is null they silently do nothing.
        initViewModel()
        rl_refresh?.setDelegate(this)
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, false))
        rv_list?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recommendListAdapter = RecommendListAdapter()
        rv_list?.adapter = recommendListAdapter
    }

    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        viewModel?.getRecommendListInfo(this)
    }

    private fun initViewModel() {
        viewModel=ViewModelProviders.of(this).get(RecommendViewModel::class.java)

        viewModel?.recommendData?.observe(this, Observer {
            // A null response falls back to an empty list, and the adapter copies the entries into
            // its own list.
            recommendListAdapter?.data = it?.data ?: mutableListOf()
            tv_recommend_num?.text = it?.data?.size.toString()
        })

        viewModel?.isComplete?.observe(this,Observer{
            UiUtil.hideLoading()
            // This reads the adapter's count after the data update, so the empty label is visible
            // only when the adapter holds no rows.
            tv_no_content?.visibility = if ((recommendListAdapter?.itemCount ?: 0) > 0)
                View.INVISIBLE else View.VISIBLE
            rl_refresh?.endRefreshing()
        })
    }

    private fun initToolbar() {
        custom_toolbar?.setBackgroundColor(
            ContextCompat.getColor(
                App.appContext,
                R.color.colorWhite
            )
        )
        btn_toolbar_left?.setOnClickListener { finish() }
        tv_toolbar_title?.text = getString(R.string.my_recommend1)
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        viewModel?.getRecommendListInfo(this)
    }

    // Returning false disables load-more, so the list is only reloaded as a whole through refresh.
    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        return false
    }
}
