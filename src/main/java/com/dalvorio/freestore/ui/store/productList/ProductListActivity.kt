/*
 * Shows a paged product list for a category or search text, lets the user sort and filter it, and
 * opens a product's detail page on tap. All query state lives in this activity's fields: search
 * text, class ids, sort, price and sales order, and page number. Each user action changes those
 * fields and then calls getProductListData, which builds the request map from them and passes it
 * to the view model. Results come back through three observers set up in initViewModel. pageNum
 * decides whether the list is replaced or appended to, and which refresh indicator is stopped.
 */
package com.dalvorio.freestore.ui.store.productList

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.store.productDetail.ProductDetailActivity
import com.dalvorio.freestore.ui.store.storeTwo.StoreTwoActivity
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.freestore.widgets.CustomPopWindow
import kotlinx.android.synthetic.main.activity_product_list.*

class ProductListActivity() : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {
    // Read from the launching intent; sent as classId and also passed to StoreTwoActivity.
    private var parentId: String = ""
    // Defaults to 1 when the extra is absent; sent as "area" and forwarded to the detail page.
    private var productType: Int = 1
    private var searchText:String=""
    private var parentName:String=""
    // Set once in initView from the starting search text, so later typing never changes whether
    // btn_main_two is shown.
    private var isFromSearch:Boolean=false
    private var productListAdapter: ProductListAdapter? = null
    private var productListViewModel: ProductListViewModel? = null
    // Both class ids stay empty until StoreTwoActivity returns, and are still sent as empty
    // strings until then.
    private var twoClassId:String=""  //选中二类id
    private var thirClassId:String=""  //选中三类id
    // 1 means the list is replaced by the response and any higher value means it is appended;
    // every filter or search change resets it to 1 before the request.
    private var pageNum: Int = 1  //页数
    private var sort: Int = 1  //排序：1综合排序 2新品优先 3评价数优先
    // After any tap at most one of priceSort and sellSort is non-empty: tapping one button clears
    // the other, and a popup choice clears both.
    private var priceSort: String = ""  //价格排序
    private var sellSort: String = ""  //销量排序
    // The popup is rebuilt on every show, while its content view is inflated once and reused.
    private var filterShopPop: CustomPopWindow? = null  //筛选pop
    private var popFilterShopView: View? = null  //筛选pop
    private var btnHide:TextView?=null

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // Assigning systemUiVisibility replaces the existing flags, so on M and later only the
        // light status bar flag is set.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window = this.window
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = option
        }

        // Read before initToolbar, which puts this text in the search box and relies on
        // isFromSearch.
        searchText=intent.getStringExtra(SEARCH_TEXT)
        isFromSearch=if(searchText.isNotEmpty()){
                         true
                     } else{
                         false
                     }
        parentId=intent.getStringExtra(PARENT_ID)
        productType=intent.getIntExtra(PRODUCT_TYPE,1)
        parentName=intent.getStringExtra(PARENT_NAME)
        initToolbar()
        initViewModel()
        initPopFilterShop()
        // Matches the initial sort value of 1.
        btn_filter_complex?.isSelected=true
        rl_refresh?.setDelegate(this)
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        rv_list?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        productListAdapter = ProductListAdapter(this)
        productListAdapter?.setOnItemClickListener(object : ProductListAdapter.OnItemClickListener {
            override fun onContainerClick(value: ProductListData.Body) {
                ProductDetailActivity.start(this@ProductListActivity, value.goodsId.toString(),
                        productType)
            }
        })
        rv_list?.adapter = productListAdapter
        btn_filter_complex?.setOnClickListener {
            showPopFilterShop(btn_filter_complex)
        }
        // Price and sales buttons cycle their end arrow, which is index 2 of
        // compoundDrawablesRelative, with level 1 as the reset state. For example, the first tap
        // goes from level 1 to 2 with priceSort "1", the second from 2 to 3 with "2", and the
        // third back to 2 with "1".
        btn_filter_price?.setOnClickListener {
            btn_filter_price?.isSelected=true
            btn_filter_sales_volume?.isSelected=false
            sellSort=""
            // Resetting the sales arrow to level 1 makes the next sales tap start its cycle at
            // level 2.
            btn_filter_sales_volume?.compoundDrawablesRelative?.get(2)?.level=1
            when (btn_filter_price?.compoundDrawablesRelative?.get(2)?.level ?: 1) {
                2 -> {
                    btn_filter_price?.compoundDrawablesRelative?.get(2)?.level=3
                    priceSort = "2"
                }
                3 -> {
                    btn_filter_price?.compoundDrawablesRelative?.get(2)?.level=2
                    priceSort = "1"
                }
                else -> {
                    btn_filter_price?.compoundDrawablesRelative?.get(2)?.level=2
                    priceSort = "1"
                }
            }
            // The page is reset so the observer replaces the list instead of appending the new
            // order to the old one.
            UiUtil.showLoading(this@ProductListActivity)
            pageNum = 1
            getProductListData()
        }

        // Mirrors the price button, with the roles of the two buttons and of sellSort and
        // priceSort swapped.
        btn_filter_sales_volume?.setOnClickListener {
            btn_filter_sales_volume?.isSelected=true
            btn_filter_price?.isSelected=false
            priceSort=""
            btn_filter_price?.compoundDrawablesRelative?.get(2)?.level=1
            when (btn_filter_sales_volume?.compoundDrawablesRelative?.get(2)?.level ?: 1) {
                2 -> {
                    btn_filter_sales_volume?.compoundDrawablesRelative?.get(2)?.level=3
                    sellSort = "2"
                }
                3 -> {
                    btn_filter_sales_volume?.compoundDrawablesRelative?.get(2)?.level=2
                    sellSort = "1"
                }
                else -> {
                    btn_filter_sales_volume?.compoundDrawablesRelative?.get(2)?.level=2
                    sellSort = "1"
                }
            }
            UiUtil.showLoading(this@ProductListActivity)
            pageNum = 1
            getProductListData()
        }
    }

    override fun initData() {
        super.initData()
        // First load; pageNum is still 1 here, so the result fills an empty list.
        UiUtil.showLoading(this)
        getProductListData()
    }

    // Reads the current field values at call time, so callers must set pageNum, the sorts and the
    // ids first. Empty fields are sent as empty strings rather than left out, and the page size is
    // fixed at 10.
    private fun getProductListData() {
        val map = hashMapOf<String, String>()
        map["name"] = searchText
        map["classId"] = parentId  //商品分类id
        map["twoClassId"] = twoClassId  //二级分类id
        map["thirClassId"] = thirClassId  //三级分类id
        map["area"] = productType.toString()  //商品类型
        map["sort"] = sort.toString()  //排序：1综合排序 2新品优先 3评价数优先
        map["priceSort"] = priceSort  //价格排序
        map["sellSort"] = sellSort  //销量排序
        map["pageNo"] = pageNum.toString()  //页数
        map["pageSize"] = 10.toString()  //每页多少条数据
        productListViewModel?.getProductListData(map,this)

    }

    /**
     * 初始化筛选弹窗
     */
    private fun initPopFilterShop() {
        popFilterShopView = LayoutInflater.from(this).inflate(R.layout.pop_filter_product, null)
        // Kept as a field because showPopFilterShop resizes it each time before showing.
        btnHide=popFilterShopView?.findViewById(R.id.btn_hide)
        btnHide?.setOnClickListener {
            filterShopPop?.dissmiss()
        }
        // Each of the three options sets the button label and sort value, resets the page and both
        // arrow sorts, reloads and closes the popup.
        popFilterShopView?.findViewById<TextView>(R.id.btn_person_num_first)?.setOnClickListener {
            btn_filter_complex?.text=getString(R.string.composite_sort)
            sort=1
            pageNum=1
            clearPriceAndVolumeSort()
            UiUtil.showLoading(this)
            getProductListData()
            filterShopPop?.dissmiss()
        }
        popFilterShopView?.findViewById<TextView>(R.id.btn_evaluate_first)?.setOnClickListener {
            btn_filter_complex?.text=getString(R.string.new_first_sort)
            sort=2
            pageNum=1
            clearPriceAndVolumeSort()
            UiUtil.showLoading(this)
            getProductListData()
            filterShopPop?.dissmiss()
        }
        popFilterShopView?.findViewById<TextView>(R.id.btn_location_first)?.setOnClickListener {
            btn_filter_complex?.text=getString(R.string.evaluate_num_down_sort)
            sort=3
            pageNum=1
            clearPriceAndVolumeSort()
            UiUtil.showLoading(this)
            getProductListData()
            filterShopPop?.dissmiss()
        }
    }

    /**
     * 清空价格和销量排序
     */
    private fun clearPriceAndVolumeSort(){
        // Both arrows return to level 1, so either button's next tap starts again at level 2.
        btn_filter_price?.isSelected=false
        btn_filter_sales_volume?.isSelected=false
        btn_filter_price?.compoundDrawablesRelative?.get(2)?.level=1
        btn_filter_sales_volume?.compoundDrawablesRelative?.get(2)?.level=1
        priceSort=""
        sellSort=""
    }

    private fun showPopFilterShop(view: View) {
        // Returns without showing anything if initPopFilterShop has not inflated the view.
        if(popFilterShopView==null){
            return
        }
        val listLocation= intArrayOf(0, 0)
        val buttonLocation= intArrayOf(0, 0)
        rv_list?.getLocationOnScreen(listLocation)
        btn_filter_complex?.getLocationOnScreen(buttonLocation)

        // This is the distance from the sort button's bottom to the list's bottom, plus 45dp and
        // minus 120dp. For example, a list top at 300px with height 1500 and a button top at 200
        // with height 100 give 1800 − 300 = 1500. At density 3 that becomes 1500 + 135 − 360 =
        // 1275px.
        val pxDiff=listLocation[1]+(rv_list?.height?:0)-(buttonLocation[1]+(btn_filter_complex?.height?:0))+ SizeUtil.dp2px(App.appContext,45f)-
                SizeUtil.dp2px(App.appContext,120f)

        // Otherwise the height from the last positive result, or from the layout, is kept.
        if(pxDiff>0){
            val layoutParams=btnHide?.layoutParams
            layoutParams?.height=pxDiff
            btnHide?.layoutParams=layoutParams
        }
        // Shown directly below the tapped view with no offset; each call builds a new window
        // around the same view.
        filterShopPop = CustomPopWindow.PopupWindowBuilder(this)
                .setView(popFilterShopView)
                .size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .setFocusable(true)
                .setOutsideTouchable(true)
                .create()
                .showAsDropDown(view, 0, 0)
    }

    private fun initViewModel() {
        productListViewModel = ViewModelProviders.of(this).get(ProductListViewModel::class.java)
        productListViewModel?.getProductListData()?.observe(this, Observer {
            if(pageNum==1){
                // A null response is treated as an empty list, so page 1 can clear the adapter.
                productListAdapter?.refreshData(it?.data?: arrayListOf())
            } else{
                productListAdapter?.addData(it?.data?: arrayListOf())
                // The toast appears only when a later page comes back empty; pageNum is not rolled
                // back in that case.
                if((it?.data?.size?:0)<=0){
                    ToastUtil.showToast(App.appContext,getString(R.string.no_more_data))
                }
            }
        })
        productListViewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
            // Checked after the data observer has updated the adapter, so a failed later page
            // keeps earlier items and the empty view stays hidden.
            tv_no_content?.visibility=if((productListAdapter?.itemCount ?: 0)>0){  //没有商品内容显示
                View.INVISIBLE
            } else{
                View.VISIBLE
            }
            // pageNum tells which gesture started the request, so only that gesture's indicator is
            // stopped.
            if(pageNum==1){
                rl_refresh?.endRefreshing()
            } else{
                rl_refresh?.endLoadingMore()
            }
        })
        // A later page that failed is asked for again by the next load-more.
        productListViewModel?.errorMessage?.observe(this, Observer {
            // A failed first page leaves pageNum at 1, so nothing is decremented below the first
            // page.
            if (pageNum > 1) {
                rl_refresh?.endLoadingMore()
                pageNum--
            }
        })
    }

    // Keeps every filter and only restarts from page 1; no loading dialog is shown because the
    // refresh header already shows progress.
    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        pageNum=1
        getProductListData()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // Incremented before the request, so the request asks for the next page; errorMessage
        // undoes this on failure.
        pageNum++
        getProductListData()
        // Always true, so every load-more gesture sends a request; the indicator is stopped by the
        // isComplete or errorMessage observers.
        return true
    }

    override fun getLayoutId(): Int = R.layout.activity_product_list

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // REQUEST_STORE_TWO carries the chosen second and third class ids. Accepting them clears
        // the search text, so class and text filters are not combined from here.
        when(requestCode){
            StoreTwoActivity.REQUEST_STORE_TWO->{
                if(resultCode==Activity.RESULT_OK){
                    // Missing extras become empty strings, which clears any earlier class
                    // selection.
                    twoClassId=data?.getStringExtra(StoreTwoActivity.RESULT_TWO_ID)?:""
                    thirClassId=data?.getStringExtra(StoreTwoActivity.RESULT_THIRD_ID)?:""
                    searchText=""
                    btn_search?.setText(searchText)
                    pageNum=1
                    UiUtil.showLoading(this)
                    getProductListData()
                }
            }
        }
    }

    private fun initToolbar(){
        // Filled with the starting text before the watcher is added, so this assignment does not
        // go through afterTextChanged.
        btn_search?.setText(searchText)
        btn_search?.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Keeps searchText current, so a sort change or refresh also uses whatever is
                // typed, even if search was never pressed.
                searchText=s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // Only the IME search action sends a request and is consumed; other actions return false
        // and keep their default handling.
        btn_search?.setOnEditorActionListener { _, actionId, _ ->
            when(actionId){
                EditorInfo.IME_ACTION_SEARCH->{
                    pageNum=1
                    UiUtil.showLoading(this)
                    getProductListData()
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }
        btn_back?.setOnClickListener {
            finish()
        }
        btn_main_two?.visibility=if(isFromSearch){  //从搜索进入时不显示二级分类按钮
            View.INVISIBLE
        } else{
            View.VISIBLE
        }
        btn_main_two?.setOnClickListener {
            // parentId and parentName come from the launching intent and do not change during the
            // activity.
            StoreTwoActivity.start(this,parentId,parentName)
        }
    }

    companion object {
        /**
         * Keys shared by start and initView; start always puts all four extras.
         */
        private const val PARENT_ID= "PARENT_ID"
        private const val PARENT_NAME= "PARENT_NAME"
        private const val PRODUCT_TYPE= "PRODUCT_TYPE"
        private const val SEARCH_TEXT="SEARCH_TEXT"
        /**
         * 启动商品列表页
         */
        fun start(context: Context?, parentId: String, productType: Int, searchText: String,parentName:String) {
            val intent = Intent(context, ProductListActivity::class.java)
            intent.putExtra(PARENT_ID, parentId)
            intent.putExtra(PRODUCT_TYPE, productType)
            intent.putExtra(SEARCH_TEXT, searchText)
            intent.putExtra(PARENT_NAME, parentName)
            context?.startActivity(intent)
        }

    }
}
