/*
 * Builds the home screen: a pull-to-refresh layout around one RecyclerView whose
 * VirtualLayoutManager stacks four sub-adapters (banner, category grid, sort-filter title, shop
 * list) through a single DelegateAdapter. Two fragment-scoped ViewModels load the data, and their
 * LiveData observers fill the adapters, hide the loading spinner and stop the refresh indicators.
 * Each shop request is built from shared state: pageNum, sortFilter and the location values kept
 * in Constant. Resume, becoming visible, pull-to-refresh, a location fix, a city pick and a sort
 * choice all reset pageNum to 1 before reloading, while load-more increments it and the list's
 * isComplete observer takes it back after an empty or failed page. The fragment also starts a QR
 * scan and opens payment when the scanned JSON carries a "code".
 */
package com.dalvorio.freestore.ui.main.main

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.GridLayoutHelper
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.baidu.location.BDAbstractLocationListener
import com.baidu.location.BDLocation
import com.google.zxing.integration.android.IntentIntegrator
import com.dalvorio.common.utils.PackgeInfoUtil
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseFragment
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.hepler.BannerAdapter
import com.dalvorio.freestore.hepler.FilterTitleAdapter
import com.dalvorio.freestore.hepler.LocationService
import com.dalvorio.freestore.hepler.NavigationAdapter
import com.dalvorio.freestore.hepler.ShopAdapter
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.main.countryList.CountryListActivity
import com.dalvorio.freestore.ui.main.mainTwo.MainTwoActivity
import com.dalvorio.freestore.ui.main.pay.PayActivity
import com.dalvorio.freestore.ui.main.shopDetail.ShopDetailActivity
import com.dalvorio.freestore.ui.main.shopList.ShopListActivity
import com.dalvorio.freestore.ui.main.shopList.ShopListData
import com.dalvorio.freestore.ui.main.shopList.ShopListViewModel
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.freestore.widgets.CustomPopWindow
import com.dalvorio.freestore.widgets.UpdateAppDialog
import kotlinx.android.synthetic.main.fragment_main.*
import org.json.JSONException
import org.json.JSONObject

/**
 *@description:首页
 */
class MainFragment : BaseFragment(), BGARefreshLayout.BGARefreshLayoutDelegate {
    companion object {
        /**
         * Takes no arguments; all state is filled in later by initView and initData.
         */
        fun newInstance() = MainFragment()
    }

    /**
     * Taken from App in initLocation, where the listener that feeds location into Constant is
     * registered.
     */
    private var locationService: LocationService? = null

    private var viewModel: MainViewModel? = null
    private var shopListViewModel: ShopListViewModel? = null
    private var bannerAdapter: BannerAdapter? = null
    private var navigationAdapter: NavigationAdapter? = null
    private var filterAdapter: FilterTitleAdapter? = null
    private var shopAdapter: ShopAdapter? = null
    private var delegateAdapter: DelegateAdapter? = null
    /**
     * Sent as the "sort" parameter: 1 person count first, 2 rating first, 3 location first, as set
     * by the popup buttons; the default 3 matches the location-first option.
     */
    private var sortFilter = 3
    private var filterShopPop: CustomPopWindow? = null
    /**
     * Inflated once in initPopFilterShop and reused by every popup that showPopFilterShop creates.
     */
    private var popFilterShopView: View? = null//筛选商铺弹窗
    /**
     * Its height is set in showPopFilterShop so the area below the sort options stretches down
     * toward the bottom of the list.
     */
    private var btnHide: TextView? = null
    /**
     * The clicked filter title; the popup anchors under it, and a chosen sort writes its label
     * here.
     */
    private var btnFilter: TextView? = null

    override fun getLayoutId() = R.layout.fragment_main

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        initToolbar()
        initViewModel(view.context)
        initPopFilterShop()

        // A city found by an earlier fix is shown at once and made the active city, before this
        // screen's own location callback arrives.
        if (Constant.locationCity.isNotEmpty()) {
            btn_location?.text = Constant.locationCity
            Constant.useLocationCity = Constant.locationCity
        }
        rl_refresh?.setDelegate(this)
        // The true argument enables load-more, which is what calls
        // onBGARefreshLayoutBeginLoadingMore.
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(activity, true));

        //layoutManager
        val layoutManager = VirtualLayoutManager(view.context)
        rv_list?.layoutManager = layoutManager

        // The order of the addAdapter calls below sets the order of the sections on screen.
        delegateAdapter = DelegateAdapter(layoutManager)
        //1.banner
        bannerAdapter = BannerAdapter(SingleLayoutHelper().apply { itemCount = 1 }, activity).apply {
            delegateAdapter?.addAdapter(this)
        }
        //2.分类
        navigationAdapter = NavigationAdapter(GridLayoutHelper(5).apply { setAutoExpand(false) },
            this, null).apply {
            delegateAdapter?.addAdapter(this)
            setOnItemClickListener(object : NavigationAdapter.OnItemClickListener {
                override fun onItemClick(value: MainInfoData.BodyNavigationItem) {
                    // A missing id is passed as an empty string rather than null.
                    MainTwoActivity.start(activity, value.id ?: "")
                }

            })
        }
        //3.筛选
        filterAdapter = FilterTitleAdapter(SingleLayoutHelper().apply { itemCount = 1 }, true).apply {
            delegateAdapter?.addAdapter(this)
            setOnItemClickListener(object : FilterTitleAdapter.OnItemClickListener {
                override fun onItemClick(view: TextView) {
                    // Stored before the popup opens so that showPopFilterShop and the sort buttons
                    // can use this view.
                    btnFilter = view
                    showPopFilterShop(view)
                }

            })
        }
        //4.数据
        shopAdapter = ShopAdapter(LinearLayoutHelper(), this, null).apply {
            delegateAdapter?.addAdapter(this)
            setOnItemClickListener(object : ShopAdapter.OnItemClickListener {
                override fun onItemClick(value: ShopListData.Body) {
                    ShopDetailActivity.start(activity, value.businessId ?: "")
                }

            })
        }

        // Set only after all four sub-adapters are registered with the delegate.
        rv_list?.adapter = delegateAdapter
    }

    override fun initData(view: View) {
        super.initData(view)
        // Hidden again by either isComplete observer, whichever request finishes first.
        UiUtil.showLoading(view.context)
        viewModel?.getMainInfo(this)
        getShopData()
        initLocation()
        // Its result reaches the updateAppData observer, which decides whether to show the update
        // dialog.
        viewModel?.updateApp(this)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The visibility hint can arrive before initView has created the ViewModels; in that case
        // nothing is loaded.
        if (viewModel == null || shopListViewModel == null) {
            return
        }
        if (isVisibleToUser) {
            viewModel?.getMainInfo(this)
            pageNum = 1
            getShopData()
        }
    }

    override fun onResume() {
        super.onResume()
        // Every return to the screen reloads the header data and restarts the shop list from page
        // 1.
        viewModel?.getMainInfo(this)
        pageNum = 1
        getShopData()
    }

    /**
     * Builds the query for the page in pageNum: 10 shops per page, coordinates from Constant and
     * the current sortFilter.
     */
    private fun getShopData() {
        val map = HashMap<String, String>()
        map["pageNo"] = pageNum.toString()
        map["pageSize"] = "10"
        map["lat"] = Constant.locationLatitude
        map["lon"] = Constant.locationLongitude
        map["sort"] = sortFilter.toString()
        map["city"] = ""
        shopListViewModel?.getShopList(map, this)
    }

    private fun initViewModel(context: Context) {
        // Both are scoped to this fragment, and every observer below uses the fragment as
        // lifecycle owner.
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        shopListViewModel = ViewModelProviders.of(this).get(ShopListViewModel::class.java)
        //监听mainInfo
        viewModel?.mainInfoData?.observe(this, Observer {
            // A null response becomes an empty list, which clears the banner and category
            // sections.
            bannerAdapter?.setData(it?.data?.sysbannerResultDtos ?: ArrayList())
            navigationAdapter?.setData(it?.data?.topCategoryResultDtos ?: ArrayList())
        })
        //监听更新
        viewModel?.updateAppData?.observe(this, Observer {
            // The update payload is stored globally before the version check, so the dialog can
            // read it.
            Constant.updateAppData = it
            // A missing version becomes -1, so no dialog appears; for example, a server version of
            // 12 against a local 11 shows it.
            val versionNumber = it?.data?.versionNumber ?: -1
            val localVersionCode = PackgeInfoUtil.getVersionCode(App.appContext)
            if (versionNumber > localVersionCode) {
                UpdateAppDialog(context, activity).show()
            }
        })
        // Ends the loading spinner and the pull-to-refresh once the header request completes.
        viewModel?.isComplete?.observe(this, Observer {
            UiUtil.hideLoading()
            rl_refresh?.endRefreshing()
        })
        //监听店铺列表
        shopListViewModel?.shopListData?.observe(this, Observer {
            // Page 1 replaces the list so a restart drops old shops; later pages append to it.
            if (pageNum == 1) {
                shopAdapter?.refreshData(it?.data ?: ArrayList())
            } else {
                shopAdapter?.addData(it?.data ?: ArrayList())
                val listSize = it?.data?.size ?: 0
                pageFilled = listSize > 0
                // An empty later page means the end of the data. The user is told there is no
                // more, and the isComplete observer takes pageNum back.
                if (listSize <= 0) {
                    ToastUtil.showToast(App.appContext, getString(R.string.no_more_data))
                }
            }
        })
        shopListViewModel?.isComplete?.observe(this, Observer {
            UiUtil.hideLoading()
            // The empty-state text is visible only while the shop adapter holds no items.
            tv_no_content?.visibility =
                if ((shopAdapter?.itemCount ?: 0) > 0) View.INVISIBLE else View.VISIBLE
            // Which refresh indicator to stop depends on the page just requested: pull-to-refresh
            // for page 1 (and a load-more still pending when the list restarted), load-more
            // otherwise. A later page that failed or came back empty is taken back, so the next
            // load-more asks for it again.
            if (pageNum == 1) {
                rl_refresh?.endRefreshing()
                rl_refresh?.endLoadingMore()
            } else {
                rl_refresh?.endLoadingMore()
                if (!pageFilled) pageNum--
            }
        })

    }

    /**
     * Page number of the shop request in flight or last made; it starts at 1.
     */
    private var pageNum = 1
    // Whether the page asked for by the last load-more brought shops; if not, it is asked for again.
    private var pageFilled = false

    /**
     * 重置Toolbar顶部Margin距离，设置搜索和扫码按钮
     */
    private fun initToolbar() {
        // Sets the toolbar's top margin through SizeUtil before the buttons are wired.
        SizeUtil.resetCustomToolbarMarginTop(App.appContext, v_toolbar_bg)

        btn_search?.setOnClickListener {
            //跳转店铺列表
            ShopListActivity.start(activity, "", "")
        }
        btn_scan?.setOnClickListener {
            //跳转扫一扫
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
                return@setOnClickListener
            }
            // Created for a support fragment so the scan result comes back to this fragment's
            // onActivityResult.
            val intentIntegrator = IntentIntegrator.forSupportFragment(this)
            intentIntegrator.setOrientationLocked(false)
            intentIntegrator.setBeepEnabled(false)//关闭声音提示
            intentIntegrator.setPrompt(getString(R.string.hint_scan))//设置提示信息
            intentIntegrator.initiateScan()//开始扫码
        }
    }

    private fun initLocation() {
        locationService = App.locationService
        locationService?.registerListener(object : BDAbstractLocationListener() {
            override fun onReceiveLocation(location: BDLocation?) {
                // For example, a fix without a city shows the location_error text, stores an empty
                // city and stores coordinates as "0" when the location is null.
                btn_location?.let {
                    it.text = if ((location?.city ?: "").isNotEmpty()) {
                        location?.city
                    } else {
                        getString(R.string.location_error)
                    }
                }
                Constant.locationCity = location?.city ?: ""
                Constant.useLocationCity = location?.city ?: ""
                Constant.locationLatitude = location?.latitude?.toString() ?: "0"
                Constant.locationLongitude = location?.longitude?.toString() ?: "0"

                // Each fix reloads the list from page 1 with the new coordinates.
                pageNum = 1
                getShopData()

            }
        })

        // Started after the listener is registered so the first fix is not missed.
        locationService?.start()
        btn_location?.setOnClickListener {
            // The request code is matched in onActivityResult to read the city chosen in the
            // country list.
            startActivityForResult(Intent(activity, CountryListActivity::class.java), CountryListActivity.REQUEST_TYPE_SELECT_COUNTRY)
        }
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {//下拉刷新
        // Pull-to-refresh reloads the header data and page 1 together.
        viewModel?.getMainInfo(this)
        pageNum = 1
        getShopData()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // For example, if page 3 comes back empty, pageFilled stays false and the isComplete
        // observer sets pageNum back to 2, so the next load-more asks for page 3 again.
        pageNum++//上拉分页
        pageFilled = false
        getShopData()
        // Returning true keeps the layout in its loading-more state until endLoadingMore is
        // called from the isComplete observer.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result that does not belong to the scanner gives null, so the city-picker branch below
        // is still reached for the country list's request.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            //扫码支付
            if (result.contents != null) {
                try {
                    // Only JSON with a non-empty "code" string opens the payment screen; any other
                    // content does nothing.
                    val originalJson = JSONObject(result.contents)
                    if (originalJson.has("code") && originalJson.getString("code").isNotEmpty()) {
                        PayActivity.start(activity, originalJson.getString("code"))
                    }
                } catch (e: JSONException) {
                    // 非JSON格式的二维码，忽略
                }
            }
        }

        // An empty or missing extra leaves the active city empty and shows the location_error
        // text; either way the list reloads from page 1.
        if (requestCode == CountryListActivity.REQUEST_TYPE_SELECT_COUNTRY && resultCode == Activity.RESULT_OK) {
            Constant.useLocationCity = data?.getStringExtra(CountryListActivity.RESULT_COUNTRY_DATA) ?: ""
            btn_location?.text =
                if (Constant.useLocationCity.isEmpty()) getString(R.string.location_error) else Constant.useLocationCity
            pageNum = 1
            getShopData()
        }
    }

    /**
     * Each of the three sort buttons sets its label on btnFilter, stores its sort value, restarts
     * the list at page 1 and closes the popup.
     */
    private fun initPopFilterShop() {
        val inflater = LayoutInflater.from(context)
        popFilterShopView = inflater.inflate(R.layout.pop_filter_shop, null).apply {
            btnHide = findViewById(R.id.btn_hide)
            btnHide?.setOnClickListener {
                // Named as CustomPopWindow spells it.
                filterShopPop?.dissmiss()
            }
            findViewById<TextView>(R.id.btn_person_num_first)?.setOnClickListener {
                btnFilter?.text = getString(R.string.person_num_first)
                sortFilter = 1
                pageNum = 1
                getShopData()
                filterShopPop?.dissmiss()
            }
            findViewById<TextView>(R.id.btn_evaluate_first)?.setOnClickListener {
                btnFilter?.text = getString(R.string.evaluate_first)
                sortFilter = 2
                pageNum = 1
                getShopData()
                filterShopPop?.dissmiss()
            }
            findViewById<TextView>(R.id.btn_location_first)?.setOnClickListener {
                btnFilter?.text = getString(R.string.location_first)
                sortFilter = 3
                pageNum = 1
                getShopData()
                filterShopPop?.dissmiss()
            }
        }
    }

    /**
     * 展示筛选弹窗
     */
    private fun showPopFilterShop(view: View) {
        // Does nothing if the popup view was never inflated.
        if (popFilterShopView == null) {
            return
        }
        val rvLocation: IntArray = intArrayOf(0, 0)
        val btnLocation: IntArray = intArrayOf(0, 0)
        rv_list?.getLocationOnScreen(rvLocation)
        btnFilter?.getLocationOnScreen(btnLocation)
        // Screen y of the list's bottom edge, from its on-screen top plus its height.
        val recyclerBottom = rvLocation[1] + (rv_list?.height ?: 0)
        val btnBottom = btnLocation[1] + (btnFilter?.height ?: 0)
        val addHeight = 45
        val hideReduceHeight = 100 + 20
        // For example, with the list bottom at 1800 px, the button bottom at 700 px and a density
        // of 3: 1800 − 700 + 135 − 360 = 875 px.
        val childHeight = recyclerBottom - btnBottom + SizeUtil.dp2px(App.appContext, addHeight.toFloat()) - SizeUtil.dp2px(App.appContext, hideReduceHeight.toFloat())
        // A zero or negative result leaves the earlier height of btnHide unchanged.
        if (childHeight > 0) {
            val lp = btnHide?.layoutParams
            lp?.height = childHeight
            btnHide?.layoutParams = lp
        }
        // A new popup is built on each click around the same view: full width, wrapped height,
        // focusable, closing on outside touches and dropped below the clicked title.
        filterShopPop = CustomPopWindow.PopupWindowBuilder(context)
            .setView(popFilterShopView)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .setFocusable(true)
            .setOutsideTouchable(true)
            .create()
            .showAsDropDown(view)
    }

}
