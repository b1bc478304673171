/*
 * Shows the second-level home page of one parent category: a banner, a five-column navigation
 * grid, a sort header and a paged shop list, all stacked in one RecyclerView through vlayout's
 * DelegateAdapter. Two ViewModels load the data, and their LiveData observers feed the adapters
 * and end the refresh and loading states. Requests start from initData, onResume, pull-to-refresh,
 * load-more and the sort popup. pageNum and pageFilled are shared between the load-more callback
 * and the observers: load-more raises the page, the list observer records whether shops came back,
 * and the completion observer steps the page back when none did. The toolbar offers back, search
 * and ZXing code scanning, and a scan holding a JSON "code" opens payment.
 */
package com.dalvorio.freestore.ui.main.mainTwo

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.GridLayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.google.zxing.integration.android.IntentIntegrator
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.hepler.BannerAdapter
import com.dalvorio.freestore.hepler.FilterTitleAdapter
import com.dalvorio.freestore.hepler.NavigationAdapter
import com.dalvorio.freestore.hepler.ShopAdapter
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.main.main.MainInfoData
import com.dalvorio.freestore.ui.main.pay.PayActivity
import com.dalvorio.freestore.ui.main.shopDetail.ShopDetailActivity
import com.dalvorio.freestore.ui.main.shopList.ShopListActivity
import com.dalvorio.freestore.ui.main.shopList.ShopListData
import com.dalvorio.freestore.ui.main.shopList.ShopListViewModel
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.freestore.widgets.CustomNormalRefreshViewHolder
import com.dalvorio.freestore.widgets.CustomPopWindow

import kotlinx.android.synthetic.main.activity_main_two.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the BGARefreshLayout delegate, so pull-to-refresh and load-more on rl_refresh call back
 * into this activity.
 */
class MainTwoActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {
    override fun getLayoutId() = R.layout.activity_main_two

    /*vlayout变量===========================================================================================================*/
    private var delegateAdapter: DelegateAdapter? = null
    /**
     * The four section adapters are added to delegateAdapter in the order banner, navigation,
     * filter, shop, and that order fixes their vertical order on screen.
     */
    private var bannerAdapter: BannerAdapter? = null
    private var navigationAdapter: NavigationAdapter? = null
    private var filterAdapter: FilterTitleAdapter? = null
    private var shopAdapter: ShopAdapter? = null

    /*Pop变量===============================================================================================================*/
    private var filterShopPop: CustomPopWindow? = null     //过滤商铺的窗口
    /**
     * Inflated once in initPopFilterShop and reused by every popup built in showPopFilterShop.
     */
    private var popFilterShopView: View? = null            //过滤商铺的view
    private var btnHide: TextView? = null                  //隐藏按钮
    /**
     * Set to the header's TextView when it is tapped, so a sort choice can relabel it and the
     * popup can be sized from its position on screen.
     */
    private var btnFilter: TextView? = null                //主页的过滤按钮

    /*viewModel变量=========================================================================================================*/
    private var viewModel: MainTwoViewModel? = null
    private var shopListViewModel: ShopListViewModel? = null

    /*其它变量===============================================================================================================*/
    private var sortFilter = 3
    /**
     * One-based page number. Page 1 replaces the shop list, and any higher page is appended to it.
     */
    private var pageNum = 1
    // Whether the page asked for by the last load-more brought shops; if not, it is asked for again.
    private var pageFilled = false
    /**
     * Sent as "parentId" for the page info and as "top" for the shop list. The navigation grid and
     * search pass it on to ShopListActivity.
     */
    private var parentId = ""

    /*初始化布局===========================================================================================================*/
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        parentId = intent.getStringExtra(PARENT_ID)
        // initViewModel must run before any request so that the observers exist when results
        // arrive, and initPopFilterShop must run before the header can be tapped.
        initToolbar()
        initViewModel()
        initPopFilterShop()

        /*新版上下拉控件===========================================================================================================*/
        rl_refresh?.setDelegate(this)
        //设置下拉控件的样式
        rl_refresh?.setRefreshViewHolder(
            CustomNormalRefreshViewHolder(
                this,
                group_toolbar,
                true
            )
        )

        //初始化RecyclerView
        val layoutManager = VirtualLayoutManager(this)
        // DelegateAdapter must be built on the same VirtualLayoutManager that the RecyclerView
        // uses, since the layout helpers place items through it.
        rv_list?.layoutManager = layoutManager
        delegateAdapter = DelegateAdapter(layoutManager)

        //1.初始化广告轮播图
        val bannerLayoutHelper = SingleLayoutHelper()
        // The banner section holds exactly one item, which hosts the whole carousel.
        bannerLayoutHelper.setItemCount(1)
        bannerAdapter = BannerAdapter(bannerLayoutHelper, this)
        delegateAdapter?.addAdapter(bannerAdapter)

        //2.初始化导航栏
        val navigationLayoutHelper = GridLayoutHelper(5)
        // A five-column grid. setAutoExpand(false) stops a short last row from being stretched
        // across the full width.
        navigationAdapter = NavigationAdapter(navigationLayoutHelper, null, this)
        navigationAdapter?.setOnItemClickListener(object : NavigationAdapter.OnItemClickListener {
            override fun onItemClick(value: MainInfoData.BodyNavigationItem) {
                ShopListActivity.start(this@MainTwoActivity, parentId, value.name ?: "")
            }
        })
        navigationLayoutHelper.setAutoExpand(false)
        delegateAdapter?.addAdapter(navigationAdapter)

        /*3.bga过滤排序===========================================================================================================*/
        val filterLayoutHelper = SingleLayoutHelper()
        filterLayoutHelper.setItemCount(1)
        filterAdapter = FilterTitleAdapter(filterLayoutHelper, false)
        filterAdapter?.setOnItemClickListener(object : FilterTitleAdapter.OnItemClickListener {
            override fun onItemClick(view: TextView) {
                // Remember which view was tapped, because the sort buttons and the popup geometry
                // read btnFilter.
                btnFilter = view
                showPopFilterShop(view)
            }
        })
        delegateAdapter?.addAdapter(filterAdapter)

        //4.商铺项目
        val linearLayoutHelper = LinearLayoutHelper()
        shopAdapter = ShopAdapter(linearLayoutHelper, null, this)
        delegateAdapter?.addAdapter(shopAdapter)
        shopAdapter?.setOnItemClickListener(object : ShopAdapter.OnItemClickListener {
            override fun onItemClick(value: ShopListData.Body) {
                ShopDetailActivity.start(this@MainTwoActivity, value.businessId ?: "")
            }
        })

        //设置adapter
        rv_list?.adapter = delegateAdapter

        //监听上滑事件
        rv_list?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The first attached child tells whether the banner is still on screen.
                val firstItemView = recyclerView.layoutManager?.getChildAt(0)

                //处理 toolbar 背景的透明度渐变
                if (firstItemView != null && firstItemView.id == R.id.cl_banner_container) {
                    // Fades the toolbar in as the banner scrolls up. Example: banner height 400
                    // and top -100 give alpha 0.25, and top 0 gives 0. Once the banner has left
                    // the screen, child 0 is another item and the else branch sets full opacity.
                    val alpha = -firstItemView.top.toFloat() / firstItemView.height.toFloat()
                    v_toolbar_bg?.alpha = alpha
                    v_custom_status_bar.alpha = alpha
                } else {
                    v_toolbar_bg?.alpha = 1f
                    v_custom_status_bar?.alpha = 1f
                }
            }
        })
    }

    override fun initData() {
        super.initData()
        // Only the page info is requested here. onResume asks for the info again and loads shop
        // page 1.
        UiUtil.showLoading(this)
        getMainTwoInfo()
    }

    override fun onResume() {
        super.onResume()
        // Each return to the screen reloads the info and resets the list to page 1, so the list
        // shows a fresh first page.
        getMainTwoInfo()
        pageNum = 1
        getShopData()
    }

    /**
     * 获取二级首页的信息数据
     */
    private fun getMainTwoInfo() {
        val params = HashMap<String, String>()
        params["parentId"] = parentId

        viewModel?.getMainTwoInfo(params, this)
    }

    /**
     * 获取商铺数据
     */
    private fun getShopData() {
        val params = HashMap<String, String>()
        params["pageNo"] = pageNum.toString()
        // Fixed page size of 10 shops per request.
        params["pageSize"] = "10"
        params["lat"] = Constant.locationLatitude
        params["lon"] = Constant.locationLongitude
        params["sort"] = sortFilter.toString()
        params["top"] = parentId            //按二级分类查询
        params["city"] = ""

        shopListViewModel?.getShopList(params, this)
    }

    /**
     * init viewModel
     */
    private fun initViewModel() {
        // The ViewModels are scoped to this activity, and the observers below are tied to its
        // lifecycle.
        viewModel = ViewModelProviders.of(this).get(MainTwoViewModel::class.java)
        shopListViewModel = ViewModelProviders.of(this).get(ShopListViewModel::class.java)

        viewModel?.mainInfoData?.observe(this, Observer { data: MainInfoData? ->
            //1.banner
            bannerAdapter?.setData(data?.data?.sysbannerResultDtos ?: arrayListOf())
            //2.navigation
            navigationAdapter?.setData(data?.data?.businessSecCategoryResultDtos ?: arrayListOf())
        })

        // Example: load-more asks for page 3 and gets 0 shops. pageFilled stays false and the "no
        // more data" toast shows, then the isComplete observer drops pageNum back to 2, so the
        // next load-more asks for page 3 again.
        shopListViewModel?.shopListData?.observe(this, Observer { data: ShopListData? ->
            if (pageNum == 1) {
                shopAdapter?.refreshData(data?.data ?: arrayListOf())
            } else {
                shopAdapter?.addData(data?.data ?: arrayListOf())
                pageFilled = (data?.data?.size ?: 0) > 0
                if ((data?.data?.size ?: 0) <= 0) {
                    ToastUtil.showToast(App.appContext, this@MainTwoActivity.getString(R.string.no_more_data))
                }
            }
        })

        // Completion of the page-info request hides the loading dialog and ends a pull-to-refresh.
        viewModel?.isComplete?.observe(this, Observer<Boolean> {
            /*隐藏加载框*/
            UiUtil.hideLoading()
            /*结束刷新*/
            this@MainTwoActivity.rl_refresh?.endRefreshing()
        })

        // After each shop request the empty hint is shown only when the adapter has no items.
        shopListViewModel?.isComplete?.observe(this, Observer<Boolean> {
            /*隐藏加载框*/
            UiUtil.hideLoading()
            /*无内容提示*/
            tv_no_content?.visibility = if (shopAdapter?.itemCount ?: 0 > 0) View.INVISIBLE else View.VISIBLE
            /*结束刷新*/
            // Page 1 also ends a load-more still pending. A later page that failed or came back
            // empty is taken back, so the next load-more asks for it again.
            if (pageNum == 1) {
                this@MainTwoActivity.rl_refresh?.endRefreshing()
                this@MainTwoActivity.rl_refresh?.endLoadingMore()
            } else {
                this@MainTwoActivity.rl_refresh?.endLoadingMore()
                if (!pageFilled) pageNum--
            }
        })
    }

    /**
     * init toolbar
     */
    private fun initToolbar() {
        // Sizes the custom status-bar view to the device's status bar, so the toolbar sits below
        // it.
        SizeUtil.resetCustomStatusBarHeight(App.appContext, v_custom_status_bar)

        //返回
        btn_back?.setOnClickListener {
            finish()
        }
        //搜索
        btn_search?.setOnClickListener {
            ShopListActivity.start(this, parentId, "")
        }
        //扫码点餐
        btn_scan?.setOnClickListener {
            // Scanning needs a login. With an empty token the user is sent to the login screen and
            // no scan starts.
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(this)
                return@setOnClickListener
            }
            // initiateScan opens the scanner activity, and its result comes back through
            // onActivityResult.
            IntentIntegrator(this).run {
                setOrientationLocked(false)
                setBeepEnabled(false)
                setPrompt(getString(R.string.hint_scan))
                initiateScan()                             // 初始化扫描
            }
        }
    }

    /**
     * Pull-to-refresh reloads both requests. pageNum is reset before getShopData, so the result
     * replaces the list.
     */
    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        getMainTwoInfo()
        pageNum = 1
        getShopData()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // pageNum is raised before the request so that the list observer sees a page above 1 and
        // appends the shops.
        pageNum++
        pageFilled = false
        getShopData()
        // Returning true keeps the layout in its loading-more state until endLoadingMore is called
        // from the isComplete observer, so no further page is asked for meanwhile.
        return true
    }

    /**
     * 过滤商铺
     */
    private fun initPopFilterShop() {
        // 一个自定义的布局，作为显示的内容
        popFilterShopView = LayoutInflater.from(this).inflate(R.layout.pop_filter_shop, null)

        btnHide = popFilterShopView?.findViewById(R.id.btn_hide)
        btnHide?.setOnClickListener {
            // The hide view is stretched in showPopFilterShop to cover the space below the
            // options, and tapping it closes the popup.
            filterShopPop?.dissmiss()
        }

        val btnPersonNumFirst = popFilterShopView?.findViewById<TextView>(R.id.btn_person_num_first)
        btnPersonNumFirst?.setOnClickListener {
            // Each sort button relabels the header, sets sortFilter, resets to page 1 so the list
            // is replaced, fetches the shops and closes the popup. The other two buttons differ
            // only in label and sort value.
            btnFilter?.text = getString(R.string.person_num_first)
            sortFilter = 1
            pageNum = 1
            getShopData()
            filterShopPop?.dissmiss()
        }
        val btnEvaluateFirst = popFilterShopView?.findViewById<TextView>(R.id.btn_evaluate_first)
        btnEvaluateFirst?.setOnClickListener {
            btnFilter?.text = getString(R.string.evaluate_first)
            sortFilter = 2
            pageNum = 1
            getShopData()
            filterShopPop?.dissmiss()
        }
        val btnLocationFirst = popFilterShopView?.findViewById<TextView>(R.id.btn_location_first)
        btnLocationFirst?.setOnClickListener {
            btnFilter?.text = getString(R.string.location_first)
            sortFilter = 3
            pageNum = 1
            getShopData()
            filterShopPop?.dissmiss()
        }
    }

    /**
     * 弹出 "过滤商铺" 的 popWindow
     */
    private fun showPopFilterShop(view: View) {
        // Without the inflated content view there is nothing to show.
        if (popFilterShopView == null) return

        val leftOffset = 0
        val verticalOffset = 0

        val rvLocation = IntArray(2) { 0 }
        val btnLocation = IntArray(2) { 0 }
        rv_list?.getLocationOnScreen(rvLocation)
        btnFilter?.getLocationOnScreen(btnLocation)
        // Distance from the bottom of the header to the bottom of the list, plus 45dp, minus
        // 120dp. Example: the list spans 200 to 1800 px, the header ends at 600, and the density
        // is 3 (45dp = 135 px, 120dp = 360 px), giving 1200 + 135 - 360 = 975 px.
        val hideHeight = rvLocation[1] + (rv_list?.height ?: 0) - (btnLocation[1] + (btnFilter?.height ?: 0)) +
                SizeUtil.dp2px(App.appContext, 45f) - SizeUtil.dp2px(App.appContext, 120f)
        // btnHide takes this height only when it is positive. Otherwise it keeps its current
        // height.
        if (hideHeight > 0) {
            val params = btnHide?.layoutParams
            params?.height = hideHeight
            btnHide?.layoutParams = params
        }

        // A new popup is built on every tap, around the same reused content view, and anchored
        // just below the tapped header.
        filterShopPop = CustomPopWindow.PopupWindowBuilder(this@MainTwoActivity)
            .setView(popFilterShopView)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .setFocusable(true)
            .setOutsideTouchable(true)
            .create() //创建
            .showAsDropDown(view, leftOffset, verticalOffset) //显示
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseActivityResult returns null for results that don't belong to the scanner, so other
        // activity results fall through.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null && result.contents != null) {
            // Scan contents that aren't valid JSON are dropped without any message.
            val jsonObj = try {
                JSONObject(result.contents)
            } catch (e: JSONException) {
                return
            }
            // Only a non-empty "code" field starts PayActivity, and the code is passed on as is.
            if (jsonObj.has("code") && jsonObj.getString("code").isNotEmpty()) {
                //扫码正常执行
                PayActivity.start(this, jsonObj.getString("code"))
            }
        }
    }

    /*跳转===============================================================================================================*/
    companion object {
        /**
         * Intent extra key under which start() stores the parent category id that initView reads.
         */
        private const val PARENT_ID = "PARENT_ID"

        fun start(context: Context?, parentId: String) {
            val intent = Intent(context, MainTwoActivity::class.java)
            intent.putExtra(PARENT_ID, parentId)
            context?.startActivity(intent)
        }
    }
}
