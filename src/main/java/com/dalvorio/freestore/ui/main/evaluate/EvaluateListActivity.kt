/*
 * Shows a business's evaluations as a paged list with pull-to-refresh, load-more and filter tabs.
 * The activity builds the request maps and hands them to EvaluateListViewModel. Results come back
 * through the LiveData observers set up in initViewModel, which replace the list for page 1 and
 * append to it for later pages. pageNum, pageFilled and status are shared by the refresh
 * callbacks, the tab listener and the observers, and each gesture sets pageNum before calling
 * getEvaluateList. The counts request builds the tabs, and choosing a tab restarts the list at
 * page 1 with that tab's tag as status.
 */
package com.dalvorio.freestore.ui.main.evaluate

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
import com.dalvorio.freestore.ui.main.evaluateDetail.EvaluateDetailActivity
import com.dalvorio.freestore.ui.main.evaluateDetail.EvaluateDetailData
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_evaluate_list.*

class EvaluateListActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {

    private var viewModel: EvaluateListViewModel? = null

    private var evaluateListAdapter: EvaluateListAdapter? = null

    // Page asked for by the latest request; 1 means the list is replaced rather than extended.
    var pageNum = 1

    // Whether the page asked for by the last load-more brought rows; if not, it is asked for again.
    private var pageFilled = false

    private var businessId: String = ""

    // Filter sent as status; 1 is the tag of the first tab, so the first load matches that tab.
    var status : Int= 1

    companion object {
        private const val BUSINESS_ID : String = "BUSINESS_ID"

        fun start(context: Context?, businessId : String){
            val intent = Intent(context, EvaluateListActivity::class.java)
            intent.putExtra(BUSINESS_ID, businessId)
            context?.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_evaluate_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // Expects the extra that start() puts; businessId goes into both requests.
        businessId = intent.getStringExtra(BUSINESS_ID)
        initToolbar()
        initViewModel()
        rl_refresh?.setDelegate(this)
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        rv_list?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        evaluateListAdapter = EvaluateListAdapter(this)
        evaluateListAdapter?.setOnItemClickListener(object : EvaluateListAdapter.OnItemClickListener{
            override fun onItemClick(value: EvaluateDetailData) {
                EvaluateDetailActivity.start(this@EvaluateListActivity, value)
            }

        })
        rv_list?.adapter = evaluateListAdapter
    }

    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        getEvaluateList()
        getEvaluateNum()
    }

    fun getEvaluateList(){
        val map = HashMap<String, String>()
        map["pageNo"] = pageNum.toString()
        // Ten rows per page; a load-more page with no rows is what marks the end of the list.
        map["pageSize"] = "10"
        map["businessId"] = businessId
        map["status"] = status.toString()
        viewModel?.getEvaluateList(map, this)
    }


    private fun getEvaluateNum(){
        val map = HashMap<String, String>()
        map["businessId"] = businessId
        viewModel?.getEvaluateNum(map, this)
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(EvaluateListViewModel::class.java)
        viewModel?.evaluateListData?.observe(this, Observer {
            if (pageNum == 1){
                evaluateListAdapter?.refreshData(it?.data?: arrayListOf())
            }else {
                evaluateListAdapter?.addData(it?.data?: arrayListOf())
                val size = it?.data?.size?: 0
                // Example: load-more asks for page 3 and gets 0 rows, so pageFilled stays false
                // and the toast shows; the completion observer then sets pageNum back to 2, and
                // the next load-more asks for page 3 again.
                pageFilled = size > 0
                if (size <= 0){
                    ToastUtil.showToast(App.appContext, getString(R.string.no_more_data))
                }
            }
        })
        viewModel?.evaluateNumData?.observe(this, Observer {
            tab_filter?.removeAllTabs()
            tab_filter?.addTab(tab_filter.newTab().setText("${getString(R.string.all)}（${it?.data?.allCount}）").setTag(1))
            tab_filter?.addTab(tab_filter.newTab().setText("${getString(R.string.with_image)}（${it?.data?.imgCount}）").setTag(2))
            tab_filter?.addTab(tab_filter.newTab().setText("${getString(R.string.bad_grade)}（${it?.data?.lowCount}）").setTag(3))
            tab_filter?.addTab(tab_filter.newTab().setText(getString(R.string.latest)).setTag(4))
            // The listener is attached after the tabs are added, so the first tab, which TabLayout
            // selects when it is added, does not start another fetch during the first build.
            tab_filter?.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // The tag set above is the status, and a tab without an Int tag falls back to
                    // 1. Any selection restarts from page 1 so the list is replaced.
                    status = tab?.tag as? Int?: 1
                    UiUtil.showLoading(this@EvaluateListActivity)
                    pageNum = 1
                    getEvaluateList()
                }

            })
        })
        // Completion ends whichever gesture matches pageNum: refresh (and a load-more still
        // pending) for page 1, load-more for later pages. A later page that failed or came back
        // empty is taken back, so the next load-more asks for it again.
        viewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
            if (pageNum == 1){
                rl_refresh?.endRefreshing()
                rl_refresh?.endLoadingMore()
            }else {
                rl_refresh?.endLoadingMore()
                if (!pageFilled) pageNum -= 1
            }
        })
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener {
            finish()
        }
        tv_toolbar_title?.text = getString(R.string.user_evaluate)
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        // Refresh keeps the current status and reloads from the first page; the observers then
        // replace the list and end refreshing.
        pageNum = 1
        getEvaluateList()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        pageNum += 1
        // Cleared before each load-more so a request whose data never arrives counts as empty when
        // completion comes.
        pageFilled = false
        getEvaluateList()
        // Returning true tells the refresh layout that loading more has begun; the isComplete()
        // observer ends it.
        return true
    }
}
