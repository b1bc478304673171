/*
 * Shows a product's reviews in pages of ten, with pull-to-refresh, load-more and four filter tabs.
 * pageNum and status are the shared query state. A refresh or a tab change resets pageNum to 1,
 * load-more increments it, and getEvaluateProductList sends both. Results arrive through LiveData.
 * The list observer replaces or appends depending on pageNum. The count observer fills in the good
 * rate and rebuilds the tabs. The completion observer hides loading, toggles the empty text and
 * ends whichever gesture matches pageNum.
 */
package com.dalvorio.freestore.ui.store.evaluateProductListActivity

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
import com.dalvorio.freestore.ui.me.evaluateProductDetail.EvaluateProductDetailActivity
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_evaluate_product_list.*

class EvaluateProductListActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {

    // Null until initViewModel runs. Every call goes through ?..
    private var viewModel: EvaluateProductListViewModel? = null

    private var evaluateProductListAdapter: EvaluateProductListAdapter? = null

    // One-based page index; 1 replaces the list, above 1 appends.
    private var pageNum = 1

    // Set from the launching Intent and sent as goodsId with both requests.
    private var productId: String = ""

    // Filter sent as status: 1 all, 2 with images, 3 bad, 4 latest (the tab tags).
    private var status: Int = 1

    companion object {
        private const val PRODUCT_ID: String = "PRODUCT_ID"

        fun start(context: Context?, productId: String) {
            val intent = Intent(context, EvaluateProductListActivity::class.java)
            intent.putExtra(PRODUCT_ID, productId)
            context?.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_evaluate_product_list

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        productId = intent.getStringExtra(PRODUCT_ID)
        btn_toolbar_left?.setOnClickListener { finish() }
        tv_toolbar_title?.text = getString(R.string.user_evaluate)
        initViewModel()
        rl_refresh?.setDelegate(this)
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        rv_list?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        evaluateProductListAdapter = EvaluateProductListAdapter(this)
        evaluateProductListAdapter?.onItemClickListener = object : EvaluateProductListAdapter.OnItemClickListener {
            override fun onItemClick(value: EvaluateProductListBodyData) {
                // Opens the detail screen with the review's dataID as a string.
                EvaluateProductDetailActivity.start(this@EvaluateProductListActivity, value.dataID.toString())
            }
        }
        rv_list?.adapter = evaluateProductListAdapter
    }

    // Two requests start at once: the current filter's page and the counts for the tabs. The
    // isComplete observer hides the loading dialog.
    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        getEvaluateProductList()
        val map = HashMap<String, String>()
        map["goodsId"] = productId
        viewModel?.getEvaluateProductListNumData(map, this)
    }

    private fun getEvaluateProductList() {
        val map = HashMap<String, String>()
        map["goodsId"] = productId
        map["status"] = status.toString()
        map["pageNo"] = pageNum.toString()
        // Page size is fixed at 10 to match the one-based pageNo.
        map["pageSize"] = "10"
        viewModel?.getEvaluateProductListData(map, this)
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(EvaluateProductListViewModel::class.java)
        viewModel?.evaluateProductListData?.observe(this, Observer {
            // pageNum is read when the reply arrives, not when the request was sent. It must
            // therefore not change while a request is in flight.
            if (pageNum == 1) {
                evaluateProductListAdapter?.refreshData(it?.data ?: arrayListOf())
            } else {
                evaluateProductListAdapter?.addData(it?.data ?: arrayListOf())
                // An empty later page is treated as the end of the list and shows no_more_data.
                if ((it?.data?.size ?: 0) <= 0) {
                    ToastUtil.showToast(App.appContext, getString(R.string.no_more_data))
                }
            }
        })
        viewModel?.evaluateProductListNumData?.observe(this, Observer {
            // The rate is shown as a percentage: a rate of 98 gives the label followed by "98%".
            // It shows 0 when missing.
            tv_good_rate?.text = "${getString(R.string.evaluate_good_rate)}${it?.data?.rate ?: 0}%"
            // Rebuilt on every count update, so the counts stay current.
            tab_filter?.clearOnTabSelectedListeners()
            tab_filter?.removeAllTabs()
            // Tags 1 to 4 carry the status values. The full-width parentheses are part of the
            // label.
            tab_filter?.addTab(tab_filter.newTab().setText("${getString(R.string.all)}（${it?.data?.total ?: 0}）").setTag(1))
            tab_filter?.addTab(tab_filter.newTab().setText("${getString(R.string.with_image)}（${it?.data?.imgNum ?: 0}）").setTag(2))
            tab_filter?.addTab(tab_filter.newTab().setText("${getString(R.string.bad_grade)}（${it?.data?.lowNum ?: 0}）").setTag(3))
            tab_filter?.addTab(tab_filter.newTab().setText(getString(R.string.latest)).setTag(4))
            // Selects the tab for the current status (tags start at 1, positions at 0) before the
            // listener is attached. Restoring the selection therefore does not send another
            // request.
            tab_filter?.getTabAt(status - 1)?.select()
            tab_filter?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Falls back to 1, which means all reviews, if the tag isn't an Int.
                    status = tab?.tag as? Int ?: 1
                    UiUtil.showLoading(this@EvaluateProductListActivity)
                    // A new filter always starts again from the first page, which replaces the
                    // list.
                    pageNum = 1
                    getEvaluateProductList()
                }
            })
        })
        // Completion ends the gesture that matches pageNum.
        viewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
            // The empty text shows whenever the adapter has no items, whichever request just
            // finished.
            tv_no_content?.visibility =
                    if ((evaluateProductListAdapter?.itemCount ?: 0) > 0) View.INVISIBLE else View.VISIBLE
            if (pageNum == 1) {
                rl_refresh?.endRefreshing()
            } else {
                rl_refresh?.endLoadingMore()
            }
        })
    }

    // A pull-to-refresh reloads the first page with the current filter.
    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        pageNum = 1
        getEvaluateProductList()
    }

    // Returning true tells the layout that a load is under way. The isComplete observer ends it
    // with endLoadingMore.
    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        pageNum += 1
        getEvaluateProductList()
        return true
    }
}
