/*
 * Hosts the store home screen: a pull-to-refresh list with one header block (banners, category
 * navigation, a special section) above a two-column grid of recommended products that loads page
 * by page. initView wires the views and adapters, and initData fires the first three requests
 * through StoreViewModel. LiveData observers then push each result into the top or bottom adapter.
 * pageNum and productType are shared state: the requests read them, and the recommend and
 * completion observers use pageNum to choose between replacing or appending data and between
 * ending a refresh or a load-more. Picking a navigation title switches productType and reloads all
 * three sections from page 1.
 */
package com.dalvorio.freestore.ui.store.store

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.constraint.Group
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.GridLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseFragment
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.store.message.MessageActivity
import com.dalvorio.freestore.ui.store.productDetail.ProductDetailActivity
import com.dalvorio.freestore.ui.store.productList.ProductListActivity
import com.dalvorio.freestore.ui.store.searchProduct.SearchProductActivity
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.freestore.widgets.CustomNormalRefreshViewHolder

/**
 * Acts as the refresh layout's delegate, so pull-down and load-more gestures call back into the
 * two overrides at the end of the class.
 */
class StoreFragment : BaseFragment(), BGARefreshLayout.BGARefreshLayoutDelegate {

    private var storeViewModel: StoreViewModel? = null
    private var storeTopAdapter: StoreTopAdapter? = null
    private var storeBottomAdapter: StoreBottomAdapter? = null
    private var delegateAdapter: DelegateAdapter? = null
    /**
     * Current recommend page, starting at 1; it resets to 1 on refresh or area change and only
     * load-more increments it.
     */
    private var pageNum: Int = 1
    /**
     * Sent as the area parameter for the special and recommend requests and passed on when product
     * screens open; it stays 1 until a navigation title is chosen.
     */
    private var productType: Int = 1

    companion object {
        fun newInstance() =
            StoreFragment()
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        initToolbar()
        initViewModel()

        // Opening messages needs a token; with an empty token the login screen opens instead.
        requireView().findViewById<ImageView>(R.id.btn_message)?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
                return@setOnClickListener
            }
            startActivity(Intent(activity, MessageActivity::class.java))
        }

        requireView().findViewById<TextView>(R.id.btn_search)?.setOnClickListener {
            startActivity(Intent(activity, SearchProductActivity::class.java))
        }



        requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh)?.setDelegate(this)
        requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh)?.setRefreshViewHolder(
            CustomNormalRefreshViewHolder(
                activity,
                requireView().findViewById<Group>(R.id.group_toolbar),
                true
            )
        )

        val layoutManager = VirtualLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.rv_list)?.layoutManager = layoutManager
        // DelegateAdapter stacks child adapters in the order they are added, and each is laid out
        // by its own helper on this VirtualLayoutManager.
        delegateAdapter = DelegateAdapter(layoutManager)

        val singleLayoutHelper = SingleLayoutHelper()
        // One item, because the whole top area is a single view that StoreTopAdapter fills.
        singleLayoutHelper.itemCount = 1
        singleLayoutHelper.bgColor = ContextCompat.getColor(App.appContext, R.color.colorWhite)
        storeTopAdapter =
            StoreTopAdapter(
                singleLayoutHelper,
                activity,
                this
            )
        storeTopAdapter?.onItemClickListener = object : StoreTopAdapter.OnItemClickListener {
            override fun onNavigationTitleClick(value: Int) {
                productType = value
                // Paging restarts so the recommend observer replaces the grid instead of appending
                // to it.
                pageNum = 1
                UiUtil.showLoading(view.context)
                getNavigation()
                getSpecail()
                getRecommend()
            }

            override fun onNavigationItemClick(value: StoreNavigationData.BodyNavigationItem) {
                ProductListActivity.start(activity, value.id.toString(), productType, "", value.name.toString())
            }

            override fun onSpecialItemClick(value: StoreSpecialData.BodyNavigationItem) {
                ProductDetailActivity.start(activity, value.goodId.toString(), productType)
            }
        }
        // Added before the grid adapter so the header sits above the grid.
        delegateAdapter?.addAdapter(storeTopAdapter)

        val gridLayoutHelper = GridLayoutHelper(2)
        // Without auto-expand, a lone last item keeps half the width instead of stretching across
        // both columns.
        gridLayoutHelper.setAutoExpand(false)
        gridLayoutHelper.vGap = SizeUtil.dp2px(App.appContext, 1f)
        gridLayoutHelper.hGap = SizeUtil.dp2px(App.appContext, 1f)
        gridLayoutHelper.bgColor = ContextCompat.getColor(App.appContext, R.color.color_F3F3F3)
        storeBottomAdapter =
            StoreBottomAdapter(
                gridLayoutHelper,
                activity,
                this
            )
        storeBottomAdapter?.onItemClickListener = object : StoreBottomAdapter.OnItemClickListener {
            override fun onItemClick(value: StoreRecommendData.Body) {
                ProductDetailActivity.start(activity, value.goodsId.toString(), productType)
            }

        }
        delegateAdapter?.addAdapter(storeBottomAdapter)
        requireView().findViewById<RecyclerView>(R.id.rv_list)?.adapter = delegateAdapter


        requireView().findViewById<RecyclerView>(R.id.rv_list)?.addOnScrollListener(object:RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The first attached child is the header only while some of the header is still on
                // screen.
                val topView = recyclerView.layoutManager?.getChildAt(0)
                if(topView!=null && topView.id == R.id.cl_store_top_container){
                    // The header's top goes negative as it scrolls up, so the fraction scrolled
                    // off becomes the toolbar opacity: top -150 with height 300 gives 0.5, and a
                    // fully visible header gives 0.
                    val alpha = -topView.top.toFloat()/topView.height.toFloat()
                    requireView().findViewById<View?>(R.id.v_toolbar_bg)?.alpha = alpha
                    requireView().findViewById<View>(R.id.v_custom_status_bar).alpha = alpha
                }else{
                    // Once the header has scrolled away, the toolbar background and status bar
                    // stay fully opaque.
                    requireView().findViewById<View?>(R.id.v_toolbar_bg)?.alpha = 1f
                    requireView().findViewById<View?>(R.id.v_custom_status_bar)?.alpha = 1f
                }
            }
        })
    }


    override fun initData(view: View) {
        super.initData(view)
        // The isComplete observer hides this indicator.
        UiUtil.showLoading(view.context)
        getNavigation()
        getSpecail()
        getRecommend()
    }


    private fun getNavigation() {
        // Navigation is requested with no parameters, so it does not depend on productType.
        storeViewModel?.getNavigation(HashMap<String, String>(), this)
    }

    private fun getSpecail() {
        val params = HashMap<String, String>()
        params["area"] = productType.toString()
        storeViewModel?.getSpecail(params, this)
    }

    private fun getRecommend() {
        val params = HashMap<String, String>()
        params["area"] = productType.toString()
        params["pageNo"] = pageNum.toString()
        // Fixed page size of 10 items.
        params["pageSize"] = 10.toString()
        storeViewModel?.getRecommend(params, this)
    }


    private fun initViewModel() {
        // Observers are registered here, before initView creates the adapters, and they reach the
        // adapters through safe calls.
        storeViewModel = ViewModelProviders.of(this).get(StoreViewModel::class.java)
        storeViewModel?.navigationData?.observe(this, Observer {
            // Missing data becomes empty lists, so the adapter never receives null.
            storeTopAdapter?.setBannerData(it?.data?.banners ?: ArrayList<StoreNavigationData.BodyBannerItem>())
            storeTopAdapter?.setNavigationData(it?.data?.topClass ?: ArrayList<StoreNavigationData.BodyNavigationItem>())
        })
        storeViewModel?.specialData?.observe(this, Observer {
            storeTopAdapter?.setSpecialImageUrl(it?.data?.img.toString())
            storeTopAdapter?.setSpecialNavigationData(
                it?.data?.goods ?: ArrayList<StoreSpecialData.BodyNavigationItem>()
            )
        })
        storeViewModel?.recommendData?.observe(this, Observer {
            // Gives the grid the current area for its items.
            storeBottomAdapter?.productType = productType
            // Page 1 replaces the grid and later pages append to it.
            if (pageNum == 1) {
                storeBottomAdapter?.refreshData(it?.data ?: ArrayList<StoreRecommendData.Body>())
            } else {
                storeBottomAdapter?.addData(it?.data ?: ArrayList<StoreRecommendData.Body>())

                // An empty later page means the end of the list was reached; pageNum stays
                // incremented.
                if ((it?.data?.size ?: 0) <= 0) {
                    ToastUtil.showToast(App.appContext, getString(R.string.no_more_data))
                }

            }

        })

        // Runs after a request finishes; pageNum decides which refresh-layout state to end, so the
        // spinner that matches the gesture is the one closed.
        storeViewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
            if (pageNum == 1) {
                requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh)?.endRefreshing()
            } else {
                requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh)?.endLoadingMore()
            }
        })
    }


    override fun getLayoutId(): Int {
        return R.layout.fragment_store
    }


    private fun initToolbar() {
    }


    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // Incremented before the request so the observers see a page above 1, append the results
        // and end load-more.
        pageNum++
        getRecommend()
        // Returning true keeps the layout in its loading-more state until the completion observer
        // calls endLoadingMore.
        return true
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        // Resetting to 1 makes the observers replace the data and end the pull-down refresh.
        pageNum = 1
        getNavigation()
        getSpecail()
        getRecommend()
    }

}
