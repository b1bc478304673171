/*
 * Shows a paged shop list for a parent id and search text passed in the intent, with a search box,
 * a sort popup and pull-to-refresh. initView wires up the views, and initData loads the first page
 * only when both extras are non-empty. Every request goes through getShopData, which builds its
 * parameters from pageNum, sortFilter, searchText and parentId and passes them to the view model.
 * Two LiveData observers then fill the adapter and stop the refresh indicators. pageNum is shared
 * state: search, refresh and sort choices reset it to 1, load-more advances it, and the completion
 * observer steps it back when pageFilled is still false.
 */
package com.dalvorio.freestore.ui.main.shopList

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.hepler.ShopAdapter
import com.dalvorio.freestore.ui.main.shopDetail.ShopDetailActivity
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.freestore.widgets.CustomPopWindow
import android.support.v7.widget.RecyclerView

/**
 * The activity is its own BGARefreshLayout delegate, so pull-down and pull-up gestures call back
 * into the paging methods below.
 */
class ShopListActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {

    private var shopListViewModel: ShopListViewModel? = null
    private var shopAdapter: ShopAdapter? = null
    private var delegateAdapter: DelegateAdapter? = null

    private var popFilterShopView: View? = null
    private var btnHide: TextView? = null
    private var filterShopPop: CustomPopWindow? = null

    /**
     * Sent as pageNo; both observers also read it to decide whether results replace the list or
     * extend it.
     */
    private var pageNum: Int = 1
    // Whether the page asked for by the last load-more brought shops; if not, it is asked for again.
    private var pageFilled = false
    /**
     * Sent as sort; the popup sets 1, 2 or 3, and 3 is the same code the location-first option
     * uses.
     */
    private var sortFilter: Int = 3
    /**
     * The text watcher keeps this in step with the search box, but it only reaches the server when
     * some request is made.
     */
    private var searchText: String = ""
    private var parentId: String = ""

    override fun getLayoutId(): Int = R.layout.activity_shop_list

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //黑色状态栏字体
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Missing extras become empty strings, which initData treats as a reason not to load
        // automatically.
        parentId = intent.getStringExtra(PARENT_ID) ?: ""
        searchText = intent.getStringExtra(SEARCH_TEXT) ?: ""

        // The text is set before the watcher below is added, so this fires no afterTextChanged;
        // searchText already holds the same value.
        findViewById<EditText>(R.id.et_search)?.setText(searchText)

        initViewModel()

        initPopFilterShop()

        //取消按钮
        findViewById<TextView>(R.id.btn_cancel)?.setOnClickListener { finish() }

        //回车搜索
        findViewById<EditText>(R.id.et_search)?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the keyboard's search action restarts from page 1; returning false leaves
                // every other action to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    pageNum = 1
                    getShopData()
                    return true
                }
                return false
            }

        })

        //监听搜索字符串的改变
        findViewById<EditText>(R.id.et_search)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // This only stores the text; typing alone sends no request.
                searchText = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        //分类
        findViewById<TextView>(R.id.btn_filter)?.setOnClickListener {
            showPopFilterShop(findViewById<TextView>(R.id.btn_filter))
        }

        //店铺列表
        findViewById<BGARefreshLayout>(R.id.rl_refresh)?.setDelegate(this)

        findViewById<BGARefreshLayout>(R.id.rl_refresh)?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))

        // 创建VirtualLayoutManager对象为了后续一系列的自定义的布局管理器来使用
        val layoutManager = VirtualLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_list)?.layoutManager = layoutManager
        //创建DelegateAdapter为了后续追加adapter来使用
        delegateAdapter = DelegateAdapter(layoutManager)

        // The adapter starts with no data and is filled by the list observer through refreshData
        // or addData.
        shopAdapter = ShopAdapter(LinearLayoutHelper(), null, this)
        shopAdapter?.setOnItemClickListener(object : ShopAdapter.OnItemClickListener {
            override fun onItemClick(value: ShopListData.Body) {
                // A shop with a null businessId still opens the detail screen, with an empty id.
                ShopDetailActivity.start(this@ShopListActivity, value.businessId ?: "")
            }

        })
        // The DelegateAdapter holds just this one adapter, which the LinearLayoutHelper lays out
        // as a single column.
        delegateAdapter?.addAdapter(shopAdapter)
        findViewById<RecyclerView>(R.id.rv_list)?.adapter = delegateAdapter
    }

    override fun initData() {
        super.initData()
        // With either extra empty, the list stays blank until the user searches. The loading
        // overlay is shown only here, and the completion observer hides it.
        if (parentId.isNotEmpty() && searchText.isNotEmpty()) {
            UiUtil.showLoading(this)
            getShopData()
        }
    }

    private fun initViewModel() {
        shopListViewModel = ViewModelProviders.of(this).get(ShopListViewModel::class.java)
        shopListViewModel?.getShopListData()?.observe(this, Observer {
            if (pageNum == 1) {
                // A first page replaces the shown items, so results from an earlier search or sort
                // never mix with new ones; a null result clears the list.
                shopAdapter?.refreshData(it?.data ?: mutableListOf())
            } else {
                shopAdapter?.addData(it?.data ?: mutableListOf())
                // An empty later page means the list has run out; the completion observer takes
                // the counter back, so another pull-up asks for the same page again.
                pageFilled = (it?.data?.size ?: 0) > 0
                if ((it?.data?.size ?: 0) <= 0) {
                    ToastUtil.showToast(App.appContext, getString(R.string.no_more_data))
                }
            }
        })
        shopListViewModel?.isComplete()?.observe(this, Observer {
            // This runs on every completion, including requests started without the overlay.
            UiUtil.hideLoading()

            // Both visibility lines depend on the adapter's item count. With 0 items, the filter
            // button is hidden and the no-content text is shown; with any items, the reverse.
            findViewById<TextView>(R.id.btn_filter)?.visibility = if ((shopAdapter?.itemCount ?: 0) > 0) View.VISIBLE else View.INVISIBLE
            findViewById<TextView>(R.id.tv_no_content)?.visibility = if ((shopAdapter?.itemCount ?: 0) > 0) View.INVISIBLE else View.VISIBLE

            // The counter picks which indicator to stop, so a first page ends the pull-down
            // refresh (and a load-more still pending) and any later page ends the load-more; a
            // later page that failed or came back empty is taken back.
            if (pageNum == 1) {
                findViewById<BGARefreshLayout>(R.id.rl_refresh)?.endRefreshing()
                findViewById<BGARefreshLayout>(R.id.rl_refresh)?.endLoadingMore()
            } else {
                findViewById<BGARefreshLayout>(R.id.rl_refresh)?.endLoadingMore()
                if (!pageFilled) pageNum--
            }
        })
    }

    private fun getShopData() {
        // Each call rebuilds the parameters from the current fields. pageSize is fixed at 10, city
        // is always empty, and the coordinates are whatever Constant holds at this moment.
        val params = HashMap<String, String>()
        params["pageNo"] = pageNum.toString()
        params["pageSize"] = "10"
        params["lat"] = Constant.locationLatitude
        params["lon"] = Constant.locationLongitude
        params["sort"] = sortFilter.toString()
        params["search"] = searchText
        params["top"] = parentId
        params["city"] = ""
        shopListViewModel?.getShopList(params, this)
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        // Resetting to 1 makes the list observer replace the list and the completion observer end
        // the refresh.
        pageNum = 1
        getShopData()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // The counter is advanced before the request so the new page number goes into the
        // parameters; returning true keeps the layout in its loading-more state until
        // endLoadingMore is called from the completion observer.
        pageNum++
        pageFilled = false
        getShopData()
        return true
    }

    private fun initPopFilterShop() {
        // The popup content is inflated once, with no parent, and reused on each show, so its
        // click handlers are set only here.
        popFilterShopView = LayoutInflater.from(this).inflate(R.layout.pop_filter_shop, null)
        btnHide = popFilterShopView?.findViewById<TextView>(R.id.btn_hide)

        btnHide?.setOnClickListener { filterShopPop?.dissmiss() }
        // Each sort option sets the button label and sort code, then restarts at page 1 and closes
        // the popup. A page counter left higher would skip results.
        popFilterShopView?.findViewById<TextView>(R.id.btn_person_num_first)?.setOnClickListener {
            findViewById<TextView>(R.id.btn_filter)?.text = getString(R.string.person_num_first)
            sortFilter = 1
            pageNum = 1
            getShopData()
            filterShopPop?.dissmiss()
        }
        popFilterShopView?.findViewById<TextView>(R.id.btn_evaluate_first)?.setOnClickListener {
            findViewById<TextView>(R.id.btn_filter)?.text = getString(R.string.evaluate_first)
            sortFilter = 2
            pageNum = 1
            getShopData()
            filterShopPop?.dissmiss()
        }
        popFilterShopView?.findViewById<TextView>(R.id.btn_location_first)?.setOnClickListener {
            findViewById<TextView>(R.id.btn_filter)?.text = getString(R.string.location_first)
            sortFilter = 3
            pageNum = 1
            getShopData()
            filterShopPop?.dissmiss()
        }
    }

    private fun showPopFilterShop(view: View) {
        // Without inflated content there is nothing to show.
        if (popFilterShopView == null)
            return
        val location = intArrayOf(0, 0)
        val locationPop = intArrayOf(0, 0)
        findViewById<RecyclerView>(R.id.rv_list)?.getLocationOnScreen(location)
        findViewById<TextView>(R.id.btn_filter)?.getLocationOnScreen(locationPop)

        // This computes the list's bottom edge minus the button's bottom edge, plus 45dp, minus
        // 120dp. At a density of 3, with the list top at 300 and height 1500 and the button top at
        // 200 and height 100, that is 1800 - 300 + 135 - 360 = 1275px for btnHide.
        val popHeight = location[1] + (findViewById<RecyclerView>(R.id.rv_list)?.height
                ?: 0) - (locationPop[1] + (findViewById<TextView>(R.id.btn_filter)?.height
                ?: 0)) + SizeUtil.dp2px(App.appContext, 45f) - SizeUtil.dp2px(App.appContext, 120f)
        // If the result is not positive, btnHide keeps its current height.
        if (popHeight > 0) {
            val layoutParams = btnHide?.layoutParams
            layoutParams?.height = popHeight
            btnHide?.layoutParams = layoutParams
        }

        // A new popup is built on every show and stored so that btnHide and the option handlers
        // can dismiss it. It drops down directly under the anchor view with no offset.
        filterShopPop = CustomPopWindow.PopupWindowBuilder(this)
            .setView(popFilterShopView)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .setFocusable(true)
            .setOutsideTouchable(true)
            .create()
            .showAsDropDown(view, 0, 0)
    }

    companion object {
        private const val PARENT_ID: String = "PARENT_ID"
        private const val SEARCH_TEXT: String = "SEARCH_TEXT"

        /**
         * A null context skips startActivity through the safe call, but the intent is still built
         * with both extras.
         */
        fun start(context: Context?, parentId: String, searchText: String) {
            val intent = Intent(context, ShopListActivity::class.java)
            intent.putExtra(PARENT_ID, parentId)
            intent.putExtra(SEARCH_TEXT, searchText)
            context?.startActivity(intent)
        }
    }

}
