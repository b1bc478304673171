/*
 * Shows bounty entries in a pull-to-refresh list that loads ten entries per page. A pull refresh
 * resets pageNum to 1 and a load-more increments it, and each then calls getBountyData to ask the
 * view model for that page. The view model's LiveData drives the screen. A new page replaces or
 * extends the adapter's items depending on pageNum. Completion hides the loading dialog, toggles
 * the empty text and ends the matching refresh indicator, and an error steps pageNum back. pageNum
 * is the state all observers read, so it must be set before each request.
 */
package com.dalvorio.freestore.ui.me.bounty

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_bounty_list.*

class BountyListActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {

    override fun getLayoutId(): Int = R.layout.activity_bounty_list
    private var viewModel: BountyViewModel? = null
    // Page of the latest request; observers compare it with 1 to choose between replacing and
    // appending items.
    private var pageNum = 1
    private var bountyListAdapter: BountyListAdapter? = null

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag exists only from API 23, hence the version check.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        initToolbar()
        initViewModel()
        rl_refresh?.setDelegate(this)
        // The true argument turns on the load-more footer, which leads to
        // onBGARefreshLayoutBeginLoadingMore.
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        rv_list?.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        bountyListAdapter = BountyListAdapter()
        rv_list?.adapter = bountyListAdapter
    }

    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        getBountyData()
    }

    private fun getBountyData() {
        val bodyData = HashMap<String, String>()
        // For example, a third page sends pageNo=3, pageSize=10 and type=3, all as strings.
        bodyData["pageNo"] = pageNum.toString()
        bodyData["pageSize"] = 10.toString()
        bodyData["type"] = 3.toString()
        viewModel?.getBountyListInfo(bodyData, this)
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(BountyViewModel::class.java)
        viewModel?.bountyData?.observe(this, object : Observer<BountyData> {
            override fun onChanged(data: BountyData?) {
                // Page 1 (first load or pull refresh) replaces the list and later pages append. A
                // later page that comes back empty marks the end, so a toast says there is no more
                // data. A null body or list is treated as empty.
                if (pageNum == 1) {
                    bountyListAdapter?.refreshData(
                        data?.data?.list ?: ArrayList()
                    )
                } else {
                    bountyListAdapter?.addData(
                        data?.data?.list ?: ArrayList()
                    )
                    if ((data?.data?.list?.size ?: 0) <= 0) {
                        ToastUtil.showToast(this@BountyListActivity, getString(R.string.no_more_data))
                    }
                }

            }
        })
        viewModel?.isComplete()?.observe(this, object : Observer<Boolean> {
            override fun onChanged(isComplete: Boolean?) {
                UiUtil.hideLoading()

                // The empty text shows only when the adapter holds no items once a response ends,
                // such as a first page with zero entries.
                tv_no_content?.visibility = if ((bountyListAdapter?.itemCount ?: 0) > 0) View.INVISIBLE else View.VISIBLE
                // pageNum decides which indicator this request started and so which one to stop.
                if (pageNum == 1) {
                    rl_refresh?.endRefreshing()
                } else {
                    rl_refresh?.endLoadingMore()
                }
            }
        })
        // A later page that failed is asked for again by the next load-more.
        viewModel?.errorMessage?.observe(this, Observer {
            // Only later pages are stepped back. For example, a load-more sets pageNum to 3 and
            // the request fails, so pageNum returns to 2. Page 1 is left unchanged.
            if (pageNum > 1) {
                rl_refresh?.endLoadingMore()
                pageNum--
            }
        })
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        tv_toolbar_title?.text = getString(R.string.bounty)

    }


    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // pageNum is incremented before the request so that getBountyData sends the new page.
        // Returning true tells the layout that loading more has begun.
        pageNum++
        getBountyData()
        return true
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        // Resetting to 1 makes the response replace the list instead of appending to it.
        pageNum = 1
        getBountyData()
    }
}
