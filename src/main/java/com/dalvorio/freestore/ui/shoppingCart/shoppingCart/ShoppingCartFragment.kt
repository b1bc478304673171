/*
 * Shows the user's shopping cart for one of two product areas (productType 1 or 2) and lets the
 * user select items, change quantities, delete items and start checkout. UI actions build a
 * String-to-String parameter map, including the current area, and pass it to
 * ShoppingCartViewModel. The results come back through the LiveData observers registered in
 * initViewModel. Those observers either reload the list, refill the adapter and reset the bottom
 * totals, or open ConfirmOrderActivity. The state shared across these paths is productType,
 * pageNum, cartSettleIds and the isSelect flag on each adapter item, which drives every total and
 * every request.
 */
package com.dalvorio.freestore.ui.shoppingCart.shoppingCart

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.constraint.Group
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.TextView

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseFragment
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.shoppingCart.confirmOrder.ConfirmOrderActivity
import com.dalvorio.freestore.ui.store.productDetail.ProductDetailActivity
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil

import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap

/**
 * Acts as the pull-to-refresh delegate. A pull reloads the cart from page 1, and load-more is
 * always declined, so the whole cart arrives in one response.
 */
class ShoppingCartFragment : BaseFragment(), BGARefreshLayout.BGARefreshLayoutDelegate {

    /**
     * Created in initViewModel, and every later request goes through it. Calls made before then
     * are skipped by the safe calls.
     */
    private var shoppingCartViewModel: ShoppingCartViewModel? = null
    private var shoppingCartAdapter: ShoppingCartAdapter? = null
    /**
     * Read by the list and completion observers: 1 means replace the adapter data and end the
     * refresh animation, any other value means append and end loading-more. Every assignment in
     * this class sets it to 1.
     */
    private var pageNum: Int = 1
    /**
     * 1 is the hot-sale area and 2 is the cash-gift area. It is sent as "area" with every request
     * and picks the bottom labels. Any other value leaves the price title and total texts
     * unchanged.
     */
    private var productType: Int = 1
    /**
     * Filled by cartSettle before the settle request, so the settle observer can hand the same
     * comma-separated ids to ConfirmOrderActivity.
     */
    private var cartSettleIds: String = ""


    override fun getLayoutId(): Int = R.layout.fragment_shopping_cart

    /**
     * Runs in this order: toolbar, ViewModel and observers, tab state, refresh layout, list, then
     * the bottom buttons. No data is fetched here; initData and onResume load the list.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        initToolbar(view)
        initViewModel()
        // Only marks the hot-sale tab as selected, matching the default productType of 1, without
        // sending a request.
        selectProductType(requireView().findViewById(R.id.btn_hot_sale_order))

        requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh)?.setDelegate(this@ShoppingCartFragment)
        requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh)?.setRefreshViewHolder(BGANormalRefreshViewHolder(activity, false))
        requireView().findViewById<RecyclerView>(R.id.rv_list)?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        shoppingCartAdapter = ShoppingCartAdapter(this@ShoppingCartFragment)
        shoppingCartAdapter?.setOnItemClickListener(object : ShoppingCartAdapter.OnItemClickListener {
            override fun onSelectAllClick() {
                refreshBottomViewData()
            }

            override fun onSelectClick() {
                refreshBottomViewData()
            }

            override fun onContainerClick(value: ShoppingCartListData.Body) {
                ProductDetailActivity.start(activity, value.goodsId.toString(), productType)
            }

            // Shows loading and sends the new amount unchanged as "num". The list is then reloaded
            // by the isUpdateCartNum observer rather than changed in place.
            override fun onPlusClick(value: ShoppingCartListData.Body, amount: String) {
                UiUtil.showLoading(view.context)
                updateCartNum(value, amount)
            }

            override fun onMinusClick(value: ShoppingCartListData.Body, amount: String) {
                UiUtil.showLoading(view.context)
                updateCartNum(value, amount)
            }

        })
        requireView().findViewById<RecyclerView>(R.id.rv_list)?.adapter = shoppingCartAdapter
        requireView().findViewById<TextView>(R.id.tv_select_all)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // If the indicator view is missing, this falls back to true, so the click goes
                // down the clearing branch.
                val selected = requireView().findViewById<TextView>(R.id.btn_select_all_out)?.isSelected ?: true
                if (!selected) {
                    setAllSelectBottomViewData()
                    setAllListSelect()
                } else {
                    clearBottomViewData()
                    clearListSelect()
                }
            }

        })
        // The mode is tracked only by the button text. In edit mode the totals group is hidden and
        // the delete button is shown. Both transitions clear every selection, so a selection made
        // for checkout is never carried into a delete, or the other way round.
        requireView().findViewById<TextView>(R.id.btn_edit)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (requireView().findViewById<TextView>(R.id.btn_edit)?.text.toString() == getString(R.string.edit)) {
                    // 编辑
                    clearBottomViewData()
                    clearListSelect()
                    requireView().findViewById<Group>(R.id.group_bottom_money_amount)?.visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.btn_delete)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.btn_edit)?.text = getString(R.string.complete)
                } else {
                    // 完成
                    if (requireView().findViewById<TextView>(R.id.btn_edit)?.text.toString() == getString(R.string.complete)) {
                        clearBottomViewData()
                        clearListSelect()
                        requireView().findViewById<Group>(R.id.group_bottom_money_amount)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.btn_delete)?.visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.btn_edit)?.text = getString(R.string.edit)
                    }
                }
            }

        })
        requireView().findViewById<TextView>(R.id.tv_go_pay_product)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty appToken is treated as logged out and sends the user to the login
                // screen.
                if (Constant.appToken.isEmpty()) {
                    // 未登录
                    LoginActivity.startLogin(activity)
                    return

                } else {
                    // 已登录
                    if ((shoppingCartAdapter?.data?.size ?: 0) <= 0) {
                        return
                    }
                    // return@forEach only skips to the next item, so the loop scans the whole
                    // list. Only whether select ends up non-null matters: checkout starts only if
                    // at least one item is selected.
                    var select: ShoppingCartListData.Body? = null
                    shoppingCartAdapter?.data?.forEach {
                        if (it.isSelect) {
                            select = it
                            return@forEach
                        }
                    }
                    if (select != null) {
                        UiUtil.showLoading(view.context)
                        cartSettle()
                    }
                }
            }
        })
        // Uses the same login, empty-list and any-selected guards as checkout before sending the
        // delete request.
        requireView().findViewById<TextView>(R.id.btn_delete)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (Constant.appToken.isEmpty()) {
                    // 未登录
                    LoginActivity.startLogin(activity)
                    return
                } else {
                    // 已登录
                    if ((shoppingCartAdapter?.data?.size ?: 0) <= 0) {
                        return
                    }
                    var select: ShoppingCartListData.Body? = null
                    shoppingCartAdapter?.data?.forEach {
                        if (it.isSelect) {
                            select = it
                            return@forEach
                        }
                    }
                    if (select != null) {
                        UiUtil.showLoading(view.context)
                        // 删除
                        deleteShoppingCart()
                    }
                }
            }

        })
    }

    /**
     * This is the first load of the list, with the loading indicator shown. The isComplete
     * observer hides it again.
     */
    override fun initData(view: View) {
        super.initData(view)
        UiUtil.showLoading(view.context)
        getShoppingCartList()
    }

    /**
     * Reloads page 1 every time the fragment resumes, so coming back from another screen shows the
     * cart's current state.
     */
    override fun onResume() {
        super.onResume()
        pageNum = 1
        getShoppingCartList()
    }


    /**
     * 批量删除购物车中所选的商品
     */
    private fun deleteShoppingCart() {
        // Joins the cartIds of the selected items with commas, and the listSize counter keeps a
        // comma off the front. For example, selected ids 5 and 9 give "5,9".
        val idsStr = StringBuilder()
        var listSize = 0
        shoppingCartAdapter?.data?.toMutableList()?.filter { it.isSelect }?.forEach {
            if (listSize == 0) {
                idsStr.append(it.cartId)
            } else {
                idsStr.append(",${it.cartId}")
            }
            listSize++
        }
        val requestBodyParamHashMap: HashMap<String, String> = HashMap()
        requestBodyParamHashMap["cartIds"] = idsStr.toString()
        requestBodyParamHashMap["area"] = productType.toString()
        // When the delete result arrives, the isDelete observer reloads the list from page 1.
        shoppingCartViewModel?.deleteShoppingCart(requestBodyParamHashMap, this)
    }

    /**
     * 修改购物车内指定商品的数量
     */
    private fun updateCartNum(value: ShoppingCartListData.Body, amount: String) {
        val requestBodyParamHashMap: HashMap<String, String> = HashMap()
        requestBodyParamHashMap["cartId"] = value.cartId.toString()
        requestBodyParamHashMap["num"] = amount
        requestBodyParamHashMap["area"] = productType.toString()
        shoppingCartViewModel?.updateCartNum(requestBodyParamHashMap, this)
    }

    /**
     * 根据购物车中的产品选中状态对底部布局进行更新
     */
    private fun refreshBottomViewData() {
        // Starts as true and drops to false at the first unselected item. With an empty list the
        // loop never runs, so the select-all indicator ends up selected.
        var isAllSelect = true
        requireView().findViewById<TextView>(R.id.btn_select_all_out)?.let {
            shoppingCartAdapter?.data?.forEach { item ->
                if (!item.isSelect) {
                    isAllSelect = false
                    return@forEach
                }
            }
            it.isSelected = isAllSelect

        }
        // Adds up price times num over the selected items in BigDecimal. For example, 12.50 × 2
        // plus 3 × 1 gives 28.00 and a goods count of 3.
        var moneyAmount = BigDecimal.ZERO
        var goodsAmount = 0
        if (shoppingCartAdapter?.data != null) {
            shoppingCartAdapter?.data?.toMutableList()?.filter { it.isSelect }?.forEach {
                moneyAmount = moneyAmount.add(it.price.multiply(BigDecimal(it.num)))
                goodsAmount += it.num
            }
        }
        when (productType) {
            1 -> { // 热销产品
                requireView().findViewById<TextView>(R.id.tv_price_title)?.text = getString(R.string.sum_and_colon)
                val spannableString = SpannableString("￥${moneyAmount.toPlainString()}")
                // Shrinks only the first character, the ¥ sign here, to 70% size. In the cash-gift
                // branch the span covers the first character of the gift string instead.
                spannableString.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                requireView().findViewById<TextView>(R.id.tv_total_money)?.text = spannableString
            }
            2 -> { // 现金抵用产品
                requireView().findViewById<TextView>(R.id.tv_price_title)?.text = getString(R.string.cash_gift_and_colon)
                val spannableString = SpannableString(App.appContext.getString(R.string.gift) + moneyAmount.toPlainString())
                spannableString.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                requireView().findViewById<TextView>(R.id.tv_total_money)?.text = spannableString
            }
        }
        // Fills the checkout button's format string with the total quantity of the selected items,
        // not the number of selected rows.
        val bottomGoPayTitle = String.format(getString(R.string.go_pay_product_and_amount), goodsAmount)
        requireView().findViewById<TextView>(R.id.tv_go_pay_product)?.text = bottomGoPayTitle
    }

    /**
     * 清空底部金额
     */
    private fun clearBottomViewData() {
        // Sets the same labels as refreshBottomViewData with a zero total and count, and unmarks
        // the select-all indicator. It does not read the adapter data.
        requireView().findViewById<TextView>(R.id.btn_select_all_out)?.isSelected = false
        when (productType) {
            1 -> { // 热销产品
                requireView().findViewById<TextView>(R.id.tv_price_title)?.text = getString(R.string.sum_and_colon)
                val spannableString = SpannableString("￥${BigDecimal.ZERO.toPlainString()}")
                spannableString.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                requireView().findViewById<TextView>(R.id.tv_total_money)?.text = spannableString
            }
            2 -> { // 现金抵用产品
                requireView().findViewById<TextView>(R.id.tv_price_title)?.text = getString(R.string.cash_gift_and_colon)
                val spannableString = SpannableString(App.appContext.getString(R.string.gift) + BigDecimal.ZERO.toPlainString())
                spannableString.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                requireView().findViewById<TextView>(R.id.tv_total_money)?.text = spannableString
            }
        }
        val bottomGoPayTitle = String.format(getString(R.string.go_pay_product_and_amount), 0)
        requireView().findViewById<TextView>(R.id.tv_go_pay_product)?.text = bottomGoPayTitle
    }

    /**
     * 全选时更新底部布局金额
     */
    private fun setAllSelectBottomViewData() {
        requireView().findViewById<TextView>(R.id.btn_select_all_out)?.isSelected = true
        var moneyAmount = BigDecimal.ZERO
        var goodsAmount = 0
        // Adds up every item whatever its isSelect flag, because setAllListSelect is called right
        // after this and marks them all selected.
        if (shoppingCartAdapter?.data != null) {
            shoppingCartAdapter?.data?.toMutableList()?.forEach {
                moneyAmount = moneyAmount.add(it.price.multiply(BigDecimal(it.num)))
                goodsAmount += it.num
            }
        }
        when (productType) {
            1 -> { // 热销产品
                requireView().findViewById<TextView>(R.id.tv_price_title)?.text = getString(R.string.sum_and_colon)
                val spannableString = SpannableString("￥${moneyAmount.toPlainString()}")
                spannableString.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                requireView().findViewById<TextView>(R.id.tv_total_money)?.text = spannableString
            }
            2 -> { // 现金抵用产品
                requireView().findViewById<TextView>(R.id.tv_price_title)?.text = getString(R.string.cash_gift_and_colon)
                val spannableString = SpannableString(App.appContext.getString(R.string.gift) + moneyAmount.toPlainString())
                spannableString.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                requireView().findViewById<TextView>(R.id.tv_total_money)?.text = spannableString
            }
        }
        val bottomGoPayTitle = String.format(getString(R.string.go_pay_product_and_amount), goodsAmount)
        requireView().findViewById<TextView>(R.id.tv_go_pay_product)?.text = bottomGoPayTitle
    }

    /**
     * 清空列表全选状态
     */
    private fun clearListSelect() {
        // toMutableList copies only the list, so the items are the same objects the adapter holds,
        // and clearing isSelect here changes the adapter's data.
        shoppingCartAdapter?.data?.toMutableList()?.forEach {
            it.isSelect = false
        }
        shoppingCartAdapter?.setSelectAll(false)
        // Redraws every row so each checkbox matches the flags that were just changed.
        shoppingCartAdapter?.notifyDataSetChanged()
    }

    /**
     * 列表进入全选状态
     */
    private fun setAllListSelect() {
        shoppingCartAdapter?.data?.toMutableList()?.forEach {
            it.isSelect = true
        }
        shoppingCartAdapter?.setSelectAll(true)
        shoppingCartAdapter?.notifyDataSetChanged()
    }

    /**
     * 初始化ViewModel层
     */
    private fun initViewModel() {
        // The observers are bound to this fragment's lifecycle, so they deliver only while the
        // fragment is active.
        shoppingCartViewModel = ViewModelProviders.of(this).get(ShoppingCartViewModel::class.java)
        shoppingCartViewModel?.shoppingCartListData?.observe(this, object : Observer<ShoppingCartListData> {
            override fun onChanged(it: ShoppingCartListData?) {
                // Every new list resets the totals and select-all state. Any earlier selection is
                // cleared from the bottom bar, and the adapter's select-all flag is set to false
                // before its data is replaced.
                clearBottomViewData()
                shoppingCartAdapter?.setSelectAll(false)
                shoppingCartAdapter?.setProductType(productType)
                if (pageNum == 1) {
                    // A null response or null data becomes an empty list, which empties the
                    // adapter.
                    shoppingCartAdapter?.refreshData(it?.data ?: ArrayList())
                } else {
                    shoppingCartAdapter?.addData(it?.data ?: ArrayList())
                    if ((it?.data?.size ?: 0) <= 0) {
                        ToastUtil.showToast(App.appContext, getString(R.string.no_more_data))
                    }
                }
            }

        })

        shoppingCartViewModel?.cartSettleProductListData?.observe(this, object : Observer<CartSettleProductListData> {
            override fun onChanged(it: CartSettleProductListData?) {
                // Passes the settle result together with the area and the ids saved by cartSettle.
                ConfirmOrderActivity.start(activity, it, productType, cartSettleIds)
            }

        })

        // Any delete result, whatever its value, reloads the cart from page 1 rather than removing
        // rows locally.
        shoppingCartViewModel?.isDelete?.observe(this, object : Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                pageNum = 1
                getShoppingCartList()
            }

        })

        // A quantity change likewise reloads the whole cart, so prices and totals come from the
        // new server data.
        shoppingCartViewModel?.isUpdateCartNum?.observe(this, object : Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                pageNum = 1
                getShoppingCartList()
            }

        })

        // Hides the loading indicator and shows the empty-cart text when the adapter has no items.
        // It then ends whichever refresh animation pageNum points to.
        shoppingCartViewModel?.isComplete?.observe(this, object : Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                UiUtil.hideLoading()
                requireView().findViewById<TextView>(R.id.tv_no_content)?.visibility = if ((shoppingCartAdapter?.itemCount
                                ?: 0) > 0
                ) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
                if (pageNum == 1) {
                    requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh)?.endRefreshing()
                } else {
                    requireView().findViewById<BGARefreshLayout>(R.id.rl_refresh)?.endLoadingMore()
                }
            }

        })
    }

    /**
     * 结算购物车中所选的商品
     */
    private fun cartSettle() {
        // Builds the same comma-separated id string as deleteShoppingCart from the currently
        // selected items.
        val idsStr = StringBuilder()
        var listSize = 0
        shoppingCartAdapter?.data?.toMutableList()?.filter { it.isSelect }?.forEach {
            if (listSize == 0) {
                idsStr.append(it.cartId)
            } else {
                idsStr.append(",${it.cartId}")
            }
            listSize++
        }
        val requestBodyParamHashMap: HashMap<String, String> = HashMap()
        // Stored before the request so the settle observer can still read these ids after the list
        // changes.
        cartSettleIds = idsStr.toString()
        requestBodyParamHashMap["cartIds"] = idsStr.toString()
        requestBodyParamHashMap["area"] = productType.toString()
        shoppingCartViewModel?.cartSettle(requestBodyParamHashMap, this)
    }


    /**
     * The companion object only gives a factory for creating the fragment with no arguments.
     */
    companion object {

        /**
         * @return 返回Fragment实例
         */
        fun newInstance(): ShoppingCartFragment = ShoppingCartFragment()
    }

    /**
     * 初始化顶部标题栏
     */
    private fun initToolbar(view: View) {
        // 重置自定义状态栏高度
        SizeUtil.resetCustomStatusBarHeight(App.appContext, requireView().findViewById(R.id.v_custom_status_bar))
        // A click on the tab that is already selected does nothing. Otherwise the tab switches the
        // area, resets to page 1 and reloads with loading shown. The list observer then resets the
        // totals for the new area.
        requireView().findViewById<TextView>(R.id.btn_hot_sale_order)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (requireView().findViewById<TextView>(R.id.btn_hot_sale_order)?.isSelected == true) {
                    return
                }
                requireView().findViewById<TextView>(R.id.btn_hot_sale_order)?.isSelected = true
                requireView().findViewById<TextView>(R.id.btn_cash_gift_order)?.isSelected = false
                productType = 1
                pageNum = 1
                UiUtil.showLoading(view.context)
                getShoppingCartList()
            }

        })
        requireView().findViewById<TextView>(R.id.btn_cash_gift_order)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (requireView().findViewById<TextView>(R.id.btn_cash_gift_order)?.isSelected == true) {
                    return
                }
                requireView().findViewById<TextView>(R.id.btn_cash_gift_order)?.isSelected = true
                requireView().findViewById<TextView>(R.id.btn_hot_sale_order)?.isSelected = false
                productType = 2
                pageNum = 1
                UiUtil.showLoading(view.context)
                getShoppingCartList()
            }
        })
    }

    /**
     * 切换产品类型
     */
    private fun selectProductType(view: View?) {
        // Marks as selected only the tab whose id matches the given view. A null view leaves both
        // tabs unselected.
        requireView().findViewById<TextView>(R.id.btn_hot_sale_order)?.isSelected = view?.id == R.id.btn_hot_sale_order
        requireView().findViewById<TextView>(R.id.btn_cash_gift_order)?.isSelected = view?.id == R.id.btn_cash_gift_order
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        // A pull-to-refresh reloads page 1 with the current area.
        pageNum = 1
        getShoppingCartList()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // Returning false tells the layout not to start loading more, so no further pages are ever
        // requested.
        return false
    }

    /**
     * 获取购物车列表
     */
    private fun getShoppingCartList() {
        // Only the area is sent; no page number goes with the request.
        val requestBodyParamHashMap: HashMap<String, String> = HashMap()
        requestBodyParamHashMap["area"] = productType.toString()
        shoppingCartViewModel?.getSHoppingCartList(requestBodyParamHashMap, this@ShoppingCartFragment)
    }
}
