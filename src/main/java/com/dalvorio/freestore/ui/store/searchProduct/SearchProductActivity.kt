/*
 * Keeps a search screen whose queries are stored newest-first under the cache key "appSearch" and
 * shown as tappable chips. initView sets up the product-type toggle, the clear button and the
 * search action. onResume reloads the history from the cache and rebuilds the chips, so a query
 * saved before opening the product list shows up on return. The in-memory list and the cache are
 * written together whenever the history changes, and productType passes the chosen toggle into the
 * search call.
 */
package com.dalvorio.freestore.ui.store.searchProduct

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.dalvorio.common.utils.ACache
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.store.productList.ProductListActivity

import kotlinx.android.synthetic.main.activity_search_product.*

class SearchProductActivity : BaseActivity() {
    /** 商品类型 1：兑换商品(热销商品) 2：现金券 默认为兑换商品*/
    private var productType = 1
    // In-memory copy of the cached history; index 0 is the newest query.
    private var searchHistory = ArrayList<String>()
    override fun getLayoutId() = R.layout.activity_search_product

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // 设置状态栏字体颜色为黑色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // M的意思是6.0
            val window = window
            val decorView = window.decorView
            // 浅色状态栏，状态栏字体显示为深色
            val options = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = options
        }
        initToolbar()
        // Matches the default productType of 1, so the highlighted button agrees with what a
        // search will send.
        selectProductType(btn_hot_sale)
        btn_hot_sale?.setOnClickListener {
            selectProductType(btn_hot_sale)
            productType = 1
        }
        btn_cash_gift?.setOnClickListener {
            selectProductType(btn_cash_gift)
            productType = 2
        }

        // Saves the now-empty list, so the next onResume reload also shows no chips.
        btn_clear_search_history?.setOnClickListener {
            searchHistory.clear()
            ACache.get(this@SearchProductActivity)
                    .put("appSearch", searchHistory)
            fbl_container?.removeAllViews()
        }
    }

    private fun selectProductType(view: View) {
        btn_hot_sale?.isSelected = view.id == R.id.btn_hot_sale
        btn_cash_gift?.isSelected = view.id == R.id.btn_cash_gift
    }

    override fun onResume() {
        super.onResume()
        setSearchHistory()
    }

    // Rebuilds from the cache on every resume, clearing first so chips are never duplicated; a
    // missing cache entry leaves an empty list.
    private fun setSearchHistory() {
        searchHistory.clear()
        val history = ACache.get(this@SearchProductActivity)
                .getAsObject("appSearch")
        if (history != null) {
            searchHistory.addAll(history as ArrayList<String>)
        }
        fbl_container?.removeAllViews()

        searchHistory.forEach { history ->
            val child = LayoutInflater.from(this).inflate(R.layout.item_search_history, null)
            child.findViewById<TextView>(R.id.tv_child_name).let {
                it.text = history
                it.setOnClickListener {
                    // Tapping a chip only fills the search box; the search runs when the
                    // keyboard's search action fires.
                    et_search?.setText(history)
                }
            }
            fbl_container?.addView(child)
        }


    }


    private fun initToolbar() {


        et_search?.setOnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val content = et_search?.text?.trim().toString()
                // Input of only spaces trims to empty and shows a toast; it still returns true, so
                // the keyboard action is consumed.
                if (content.isEmpty()) {
                    ToastUtil.showToast(this, getString(R.string.input_product_name))
                    return@setOnEditorActionListener true
                }

                // Moves a repeated query to the front instead of adding it twice: history [a, b]
                // searched with b becomes [b, a].
                if (searchHistory.contains(content))
                    searchHistory.remove(content)
                searchHistory.add(0, content)
                ACache.get(this)
                        .put("appSearch", searchHistory)
                ProductListActivity.start(this, "", productType, content, "")
                return@setOnEditorActionListener true
            }
            // Other editor actions return false, so their default handling applies.
            return@setOnEditorActionListener false
        }

        btn_cancel?.setOnClickListener {
            finish()
        }
    }
}
