/*
 * Shows the user's collected products as a paged list with pull-to-refresh and load-more. initView
 * sets up the refresh layout, the list and its adapter, and each fetch goes through
 * getCollectListData to the view model. The results come back through the view model's
 * productListData, isComplete and errorMessage LiveData, which are observed here. The shared
 * pageNum is set before every request. Those observers read it to decide whether rows are replaced
 * or appended and which loading state to end, and the error observer winds it back.
 */
package com.dalvorio.freestore.ui.me.collect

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
import com.dalvorio.freestore.ui.store.productDetail.ProductDetailActivity
import com.dalvorio.freestore.ui.store.productList.ProductListData
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_collect_list.*
import java.util.ArrayList
import java.util.HashMap

/**
 * Registered as the refresh layout's delegate, so pulling down and scrolling to the end call the
 * two onBGARefreshLayout callbacks below.
 */
class CollectListActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {

    private var collectListViewModel: CollectListViewModel? = null
    private var collectListAdapter: CollectListAdapter? = null

    /**
     * Page number sent as "pageNo", starting at 1; the data and completion observers read it to
     * choose between replacing and appending rows.
     */
    private var pageNum = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_collect_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        //状态栏白底黑字处理
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // The light status bar flag needs API 23, hence the version check; the assignment
            // replaces any other systemUiVisibility flags already set.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        initToolbar()

        // The view model is observed before the adapter exists; the observers use safe calls, and
        // LiveData only delivers once the activity is at least started, by which point initView
        // has created the adapter.
        initViewModel()

        rl_refresh?.setDelegate(this)
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        rv_list?.layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)

        collectListAdapter = CollectListAdapter(this)
        collectListAdapter?.onItemClickListener = object :CollectListAdapter.OnItemClickListener{
            override fun onContainerClick(value: ProductListData.Body) {
                // area is forwarded along with the id; the adapter also uses area to choose how
                // the price is shown.
                ProductDetailActivity.start(this@CollectListActivity,value.goodsId.toString(),value.area)
            }
        }
        rv_list?.adapter = collectListAdapter

    }

    /**
     * Reloads the first page on every resume, so returning from product detail refetches the list.
     */
    override fun onResume() {
        super.onResume()
        UiUtil.showLoading(this)
        pageNum = 1
        getCollectListData()
    }

    /**
     * Builds the query for the current page, e.g. pageNum 3 sends pageNo=3 and pageSize=10.
     */
    private fun getCollectListData() {
        //准备数据
        var body: HashMap<String, String> = HashMap()
        body.put("pageNo", pageNum.toString())
        body.put("pageSize", 10.toString())

        // The activity is passed as the LifecycleProvider the request is bound to.
        collectListViewModel?.getCollectListData(body,this)
    }

    private fun initViewModel() {
        collectListViewModel = ViewModelProviders.of(this).get(CollectListViewModel::class.java)
        //获取商品列表数据
        collectListViewModel?.productListData?.observe(this, Observer {
            //初始化
            if (pageNum == 1) {
                // On page 1 a response without data clears the list instead of keeping old rows.
                collectListAdapter?.refreshData(it?.data ?: ArrayList())
            } else {
                collectListAdapter?.addData(it?.data ?: ArrayList())
                // An empty later page only shows a toast; pageNum keeps the number of that empty
                // page.
                if ((it?.data?.size ?: 0) <= 0) {
                    ToastUtil.showToast(App.appContext,getString(R.string.no_more_data))
                }
            }
        })
        collectListViewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()

            // INVISIBLE keeps the empty-state text's space in the layout, while VISIBLE shows it
            // whenever the adapter holds no rows.
            tv_no_content?.visibility = if ((collectListAdapter?.itemCount ?: 0) > 0) View.INVISIBLE else View.VISIBLE

            // Ends whichever state the layout entered, based on the page that was requested; page 1
            // also ends a load-more still pending (one left when the screen resumed).
            if (pageNum == 1) {
                rl_refresh?.endRefreshing()
                rl_refresh?.endLoadingMore()
            } else {
                rl_refresh?.endLoadingMore()
            }
        })
        // A later page that failed is asked for again by the next load-more.
        collectListViewModel?.errorMessage?.observe(this, Observer {
            if (pageNum > 1) {
                rl_refresh?.endLoadingMore()
                // For example, a failed page 3 sets pageNum back to 2, so the next load-more
                // increments it to 3 again.
                pageNum--
            }
        })
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        // A pull-to-refresh restarts at page 1, so the data observer replaces every row.
        pageNum = 1
        getCollectListData()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        pageNum++
        getCollectListData()
        // Returning true keeps the load-more indicator showing until an observer calls
        // endLoadingMore.
        return true
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener {
            finish()
        }
        tv_toolbar_title?.text = getString(R.string.me_collect)
    }
}
