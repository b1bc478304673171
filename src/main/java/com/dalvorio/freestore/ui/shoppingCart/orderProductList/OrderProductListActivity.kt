/*
 * Lists the products of a cart settlement, showing their summed quantity and a title chosen by
 * product type. start packs the data and the type into the intent. initView reads them back before
 * calling initToolbar, which depends on productType already being set. The adapter gets the goods
 * list, or an empty list when no data arrived.
 */
package com.dalvorio.freestore.ui.shoppingCart.orderProductList

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.shoppingCart.shoppingCart.CartSettleProductListData

class OrderProductListActivity : BaseActivity() {
    companion object {
        private const val PRODUCT_LIST_DATA = "PRODUCT_LIST_DATA"
        private const val PRODUCT_TYPE = "PRODUCT_TYPE"
        /**
         * If context is null, no activity is started.
         */
        fun start(context: Context?, productListData: CartSettleProductListData?, productType: Int) {
            val intent = Intent(context, OrderProductListActivity::class.java)
            intent.putExtra(PRODUCT_LIST_DATA, productListData)
            intent.putExtra(PRODUCT_TYPE, productType)
            context?.startActivity(intent)
        }
    }

    private var orderProductListAdapter: OrderProductListAdapter? = null
    private var productListData: CartSettleProductListData? = null
    /**
     * Defaults to 1, the hot-sale type, and so does the intent read in initView.
     */
    private var productType = 1

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            // This replaces the decor's visibility flags with only the light status bar flag,
            // which exists from API 23.
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // A missing extra, or one of another type, yields null. The total then stays 0 and the
        // list stays empty.
        productListData = intent.getSerializableExtra(PRODUCT_LIST_DATA) as? CartSettleProductListData
        productType = intent.getIntExtra(PRODUCT_TYPE, 1)
        initToolbar()
        // Adds up each product's num. For example, two goods with num 2 and 3 give a total of 5.
        var amount = 0
        productListData?.data?.goods?.let {
            for (product in it) {
                amount += product.num
            }
        }
        findViewById<TextView>(R.id.tv_product_amount)?.text = String.format(getString(R.string.total_amount), amount)

        findViewById<RecyclerView>(R.id.rv_list)?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        orderProductListAdapter = OrderProductListAdapter(this, productType)
        findViewById<RecyclerView>(R.id.rv_list)?.adapter = orderProductListAdapter
        orderProductListAdapter?.refreshData(productListData?.data?.goods ?: mutableListOf())
    }

    private fun initToolbar() {
        findViewById<View>(R.id.custom_toolbar)?.setBackgroundColor(ContextCompat.getColor(App.appContext, R.color.colorWhite))
        findViewById<ImageButton>(R.id.btn_toolbar_left)?.setOnClickListener {
            finish()
        }
        // Any type other than 1 or 2 leaves both title views as the layout sets them.
        when (productType) {
            1 -> {
                findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.hot_sale_product)
                findViewById<TextView>(R.id.tv_product_type)?.text = getString(R.string.hot_sale_product)
            }
            2 -> {
                findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.cash_gift_product)
                findViewById<TextView>(R.id.tv_product_type)?.text = getString(R.string.cash_gift_product)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_order_product_list
    }
}
