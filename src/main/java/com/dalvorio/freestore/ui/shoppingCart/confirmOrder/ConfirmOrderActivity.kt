/*
 * Shows the order-confirmation screen for cart items about to be settled and submits the order.
 * Settlement data, product type and cart ids arrive as intent extras via start and are read once
 * in initView, which fills the address, thumbnail, total and type-specific price views. The chosen
 * address id is shared state: it is set from the settlement data or from the address-picker result
 * in onActivityResult, and it gates submission. Submitting shows a loading dialog and calls the
 * view model, whose observers hide the loading and open payment with the new order id.
 */
package com.dalvorio.freestore.ui.shoppingCart.confirmOrder

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.constraint.Group
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.me.payProduct.PayProductActivity
import com.dalvorio.freestore.ui.shoppingCart.orderProductList.OrderProductListActivity
import com.dalvorio.freestore.ui.shoppingCart.selectReceiveAddress.SelectReceiveAddressActivity
import com.dalvorio.freestore.ui.shoppingCart.selectReceiveAddress.SelectReceiveAdreesListData
import com.dalvorio.freestore.ui.shoppingCart.shoppingCart.CartSettleProductListData
import com.dalvorio.freestore.utils.UiUtil

import java.math.BigDecimal

class ConfirmOrderActivity : BaseActivity() {

    /**
     * Read from the intent in initView; every later read goes through safe calls, so a missing or
     * wrongly typed extra just leaves views unfilled.
     */
    private var productListData: CartSettleProductListData? = null
    private var productType: Int = 1 // 热销商品默认
    private var cartIds = ""//购物车id

    /**
     * Empty means no address has been chosen yet; the submit button refuses to create an order
     * while it stays empty.
     */
    private var addressId = ""  //地址id

    private var confirmOrderViewModel: ConfirmOrderViewModel? = null

    companion object {
        private const val PRODUCT_LIST_DATA = "PRODUCT_LIST_DATA"
        private const val PRODUCT_TYPE = "PRODUCT_TYPE"
        private const val CART_IDS = "CART_IDS"

        /**
         * Packs the three extras read back in initView; a null context means nothing is started.
         */
        fun start(context: Context?, productListData: CartSettleProductListData?, productType: Int, cartIds: String) {
            val intent = Intent(context, ConfirmOrderActivity::class.java)
            intent.putExtra(PRODUCT_LIST_DATA, productListData)
            intent.putExtra(PRODUCT_TYPE, productType)
            intent.putExtra(CART_IDS, cartIds)
            context?.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_confirm_order
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        // The light-status-bar flag exists only from API 23, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        productListData = intent.getSerializableExtra(PRODUCT_LIST_DATA) as? CartSettleProductListData
        productType = intent.getIntExtra(PRODUCT_TYPE, 1)
        // start always puts this extra, so the non-null assertion holds for launches through
        // start; a launch without it throws here.
        cartIds = intent.getStringExtra(CART_IDS)!!
        initToolbar()

        // Observers are registered before any click handler exists, so a result from creatOrder
        // can never arrive unobserved.
        initViewModel()

        // A non-empty receiver counts as a usable default address; otherwise only the add-address
        // button is shown and addressId stays empty.
        if (!productListData?.data?.address?.receiver.isNullOrEmpty()) {
            // 显示地址详情
            findViewById<TextView>(R.id.btn_address)?.visibility = View.GONE
            findViewById<Group>(R.id.group_address2)?.visibility = View.VISIBLE

            findViewById<TextView>(R.id.tv_name)?.text = productListData?.data?.address?.receiver
            findViewById<TextView>(R.id.tv_phone)?.text = productListData?.data?.address?.phone
            val street = "${productListData?.data?.address?.area}${productListData?.data?.address?.address}"
            findViewById<TextView>(R.id.tv_street)?.text = street

            addressId = productListData?.data?.address?.dataId.toString()
        } else {
            // 显示添加新地址按钮
            findViewById<TextView>(R.id.btn_address)?.visibility = View.VISIBLE
            findViewById<Group>(R.id.group_address2)?.visibility = View.GONE
        }


        imageViews.add(findViewById(R.id.iv_product1))
        imageViews.add(findViewById(R.id.iv_product2))
        imageViews.add(findViewById(R.id.iv_product3))
        // take(3) matches the three image views added just above, so index stays within 0..2; with
        // fewer goods the remaining views are left untouched.
        productListData?.data?.goods?.take(3)?.forEachIndexed { index, product ->
            Glide.with(this)
                .load(product.icon)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.placeholder_item_shop_image)
                        .error(R.drawable.placeholder_item_shop_image)
                )
                .into(imageViews[index])
        }

        // BigDecimal keeps prices exact, e.g. goods priced 9.90 x 2 and 5.00 x 1 give 19.80 + 5.00
        // = 24.80 and totalNum 3, shown as "24.80" by toPlainString.
        var totalMoney = BigDecimal.ZERO
        var totalNum = 0
        productListData?.data?.goods?.forEach { product ->
            totalMoney = totalMoney.add(product.price.multiply(product.num.toBigDecimal()))
            totalNum += product.num
        }
        findViewById<TextView>(R.id.tv_total_amount)?.text = String.format(getString(R.string.total_amount), totalNum)

        // Any productType other than 1 or 2 leaves the type, price and postage views at their
        // layout defaults.
        when (productType) {
            // 热销商品
            1 -> {
                findViewById<TextView>(R.id.tv_order_type)?.isSelected = false
                findViewById<TextView>(R.id.tv_order_type)?.text = getString(R.string.hot_sale_product)

                val price = SpannableString("￥${totalMoney.toPlainString()}")
                // Shrinks only the first character, the currency sign, to 70% of the text size;
                // the same spannable is reused for both price views.
                price.setSpan(RelativeSizeSpan(0.7F), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.tv_price)?.text = price

                findViewById<TextView>(R.id.tv_money_title)?.text = getString(R.string.sum_and_colon)
                findViewById<TextView>(R.id.tv_money)?.text = price

                findViewById<TextView>(R.id.tv_postage_title)?.visibility = View.INVISIBLE
                findViewById<TextView>(R.id.tv_postage)?.visibility = View.INVISIBLE
            }

            // 现金礼包
            2 -> {
                findViewById<TextView>(R.id.tv_order_type)?.isSelected = true
                findViewById<TextView>(R.id.tv_order_type)?.text = getString(R.string.cash_gift_product)

                // Uses the same 0..1 span, so here only the first character of the gift label is
                // shrunk.
                val price = SpannableString("${App.appContext.getString(R.string.gift)}${totalMoney.toPlainString()}")
                price.setSpan(RelativeSizeSpan(0.7F), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                findViewById<TextView>(R.id.tv_price)?.text = price

                findViewById<TextView>(R.id.tv_money_title)?.text = getString(R.string.cash_gift_and_colon)
                findViewById<TextView>(R.id.tv_money)?.text = price

                findViewById<TextView>(R.id.tv_postage_title)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_postage)?.visibility = View.VISIBLE
                // Postage is shown only for this type and comes from the settlement data, not from
                // the goods total.
                val postage = "￥${productListData?.data?.expressCharge?.toPlainString()}"
                findViewById<TextView>(R.id.tv_postage)?.text = postage
            }
        }

        findViewById<TextView>(R.id.btn_address)?.setOnClickListener {
            val intent = Intent(this, SelectReceiveAddressActivity::class.java)
            intent.putExtra(SelectReceiveAddressActivity.IS_FROM_SETTING, false)
            // Both address buttons use REQUEST_SELECT_ADDRESS, which onActivityResult matches on.
            startActivityForResult(intent, SelectReceiveAddressActivity.REQUEST_SELECT_ADDRESS)
        }

        // Changing an existing address opens the same picker with the same request code as the add
        // button.
        findViewById<View>(R.id.btn_address2)?.setOnClickListener {
            val intent = Intent(this, SelectReceiveAddressActivity::class.java)
            intent.putExtra(SelectReceiveAddressActivity.IS_FROM_SETTING, false)
            startActivityForResult(intent, SelectReceiveAddressActivity.REQUEST_SELECT_ADDRESS)
        }
        findViewById<View>(R.id.v_background2)?.setOnClickListener {
            // Opens the full product list with the same settlement data and type shown here.
            OrderProductListActivity.start(this, productListData, productType)
        }

        findViewById<TextView>(R.id.btn_submit_order)?.setOnClickListener {
            if (addressId.isEmpty()) {
                val message = getString(R.string.hint_add_address)
                ToastUtil.showToast(this, message)
            } else {
                // Loading is hidden by the isComplete observer in initViewModel, not here.
                UiUtil.showLoading(this)
                creatOrder()
            }
        }
    }

    private fun creatOrder() {
        val requestData = hashMapOf<String, String>()
        requestData["cartIds"] = cartIds
        requestData["addressId"] = addressId
        // The server field named area carries the product type, 1 or 2.
        requestData["area"] = productType.toString()
        confirmOrderViewModel?.creatOrder(requestData, this)
    }

    private fun initViewModel() {
        confirmOrderViewModel = ViewModelProviders.of(this).get(ConfirmOrderViewModel::class.java)
        // On a created order, payment opens with the returned order id and amount, and this screen
        // closes so back navigation skips it.
        confirmOrderViewModel?.creatOrderData?.observe(this, Observer {
            PayProductActivity.start(this, "${it?.data?.orderId}", productType, "${it?.data?.amount?.toPlainString()}")
            finish()
        })

        // Fires whether or not creation succeeded, so the loading dialog from the submit click is
        // always dismissed once the request completes.
        confirmOrderViewModel?.isComplete?.observe(this, Observer {
            UiUtil.hideLoading()
        })
    }

    /**
     * Property initializers run at construction, so this list already exists when initView adds to
     * it despite being declared later.
     */
    private val imageViews: MutableList<ImageView> = ArrayList()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or unrelated results leave the current address and addressId unchanged.
        if (requestCode == SelectReceiveAddressActivity.REQUEST_SELECT_ADDRESS && resultCode == Activity.RESULT_OK) {
            // as? yields null if the extra is missing or of another type, in which case the text
            // views are cleared.
            val addressData = data?.getSerializableExtra(SelectReceiveAddressActivity.RESULT_SELECT_ADDRESS) as? SelectReceiveAdreesListData.Body

            findViewById<TextView>(R.id.btn_address)?.visibility = View.GONE
            findViewById<Group>(R.id.group_address2)?.visibility = View.VISIBLE

            findViewById<TextView>(R.id.tv_name)?.text = addressData?.receiver
            findViewById<TextView>(R.id.tv_phone)?.text = addressData?.phone
            // Unlike the initial display, the street line here shows only address without area.
            findViewById<TextView>(R.id.tv_street)?.text = addressData?.address

            addressId = addressData?.dataId.toString()
        }
    }

    private fun initToolbar() {
        // A white toolbar under the light status bar keeps the dark status icons readable.
        findViewById<View>(R.id.custom_toolbar)?.setBackgroundColor(ContextCompat.getColor(App.appContext, R.color.colorWhite))
        findViewById<ImageButton>(R.id.btn_toolbar_left)?.setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.confirm_order)
    }
}
