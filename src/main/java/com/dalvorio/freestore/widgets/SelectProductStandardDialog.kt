/*
 * A bottom-anchored dialog that lists a product's specs through SelectProductStandardAdapter,
 * keeps one selected value per spec, and shows the price, stock and choice text for the current
 * combination. getAttrs builds the combination from the adapter rows and showSelected looks it up;
 * this runs once at creation and again after every item click. The quantity starts at 1 and is
 * sent with the combination to onAddCartClick. The combination alone goes to onCloseClick on every
 * dismiss.
 */
package com.dalvorio.freestore.widgets

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ui.store.productDetail.ProductDetailData
import com.dalvorio.freestore.ui.store.productDetail.SelectProductStandardAdapter

/**
 * Bottom sheet to pick one value per spec and a quantity. The chosen values travel as one string
 * joined with ","; price and stock follow the skuAttr whose attr equals that string.
 */
class SelectProductStandardDialog(context: Context, private val productDetailData: ProductDetailData?, private val productType: Int) :
    Dialog(context) {
    /**
     * Owns the spec rows; each row's selectValue is where the current choice is read back from.
     */
    private val standardAdapter = SelectProductStandardAdapter(context)
    private var onAddCartClickListener: OnAddCartClickListener? = null
    /**
     * Purchase quantity; the minus button never takes it below 1, and the plus button has no upper
     * bound here.
     */
    private var num = 1

    /**
     * With no listener set, both the add-cart and the close callbacks are skipped.
     */
    fun setOnAddCartClickListener(listener: OnAddCartClickListener) {
        onAddCartClickListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_select_product_standard)
        // A transparent background, bottom gravity and full width let the layout's own shape show
        // as a sheet along the bottom edge.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val data = productDetailData?.data
        findViewById<ImageView>(R.id.iv_product)?.let {
            // Only the first image is loaded. Placeholder and error use the same drawable, so a
            // product with no image shows that drawable either way.
            Glide.with(context).load(data?.imgs?.firstOrNull()).apply(RequestOptions()
                    .placeholder(R.drawable.placeholder_item_shop_image).error(R.drawable.placeholder_item_shop_image)).into(it)
        }
        findViewById<RecyclerView>(R.id.rv_standard)?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = standardAdapter
        }
        standardAdapter.onItemClickListener = object : SelectProductStandardAdapter.OnItemClickListener {
            override fun onItemClick() {
                showSelected(getAttrs())
            }
        }
        // data.attr is split into the values to preselect, for example "Red,XL" becomes
        // ["Red","XL"], while a missing attr gives [""], which matches only an empty value. For
        // each spec, the last of its values that equals one of these, ignoring case, becomes
        // selectValue; a spec with no match keeps its current selectValue.
        val attrList = (data?.attr ?: "").split(ATTR_SEPARATOR)
        // the same preselection the adapter makes when it binds, done now so the choice is known before any bind
        data?.skus?.forEach { sku ->
            sku.attrValue.lastOrNull { value -> attrList.any { it.equals(value, true) } }?.let { sku.selectValue = it }
        }
        // With no product data the adapter gets an empty list, so getAttrs yields an empty string.
        standardAdapter.refreshData(data?.skus ?: ArrayList(), attrList)
        // Must run after refreshData, because getAttrs reads the adapter's list.
        showSelected(getAttrs())
        val tvNum = findViewById<TextView>(R.id.tv_num)
        tvNum?.text = num.toString()
        findViewById<View>(R.id.btn_reduce)?.setOnClickListener {
            // The guard keeps the quantity at least 1: pressing minus at 1 leaves it at 1.
            if (num > 1) num--
            tvNum?.text = num.toString()
        }
        findViewById<View>(R.id.btn_plus)?.setOnClickListener {
            num++
            tvNum?.text = num.toString()
        }
        findViewById<View>(R.id.btn_close)?.setOnClickListener { dismiss() }
        findViewById<View>(R.id.btn_add_cart)?.setOnClickListener {
            // The quantity goes out as text, for example "3".
            onAddCartClickListener?.onAddCartClick(getAttrs(), num.toString())
        }
        // however it closes (button, back, outside, or the host after adding), the choice goes back
        setOnDismissListener { onAddCartClickListener?.onCloseClick(getAttrs()) }
    }

    /**
     * Specs with no selection or an empty one are left out, in row order. If there are three specs
     * and only colour and size are picked, the result is "Red,XL", which matches only a skuAttr
     * with exactly that attr.
     */
    private fun getAttrs(): String =
        standardAdapter.data.mapNotNull { it.selectValue }.filter { it.isNotEmpty() }.joinToString(ATTR_SEPARATOR)

    private fun showSelected(attrs: String) {
        val data = productDetailData?.data
        // The match is exact and case-sensitive. When nothing matches, for example a partial
        // choice, price and stock fall back to the product's own sellPrice and stock.
        val skuAttr = data?.skuAttrs?.firstOrNull { it.attr == attrs }
        val price = (skuAttr?.sellPrice ?: data?.sellPrice)?.toPlainString()
        // productType 2 prefixes the gift string resource instead of the yuan sign; any other type
        // shows the yuan sign, for example a price of 99.00 shows as "￥99.00".
        findViewById<TextView>(R.id.tv_price)?.text =
            if (productType == 2) "${context.getString(R.string.gift)}$price" else "￥$price"
        findViewById<TextView>(R.id.tv_stock)?.text = skuAttr?.stock ?: data?.stock
        findViewById<TextView>(R.id.tv_select_standard)?.text = attrs
    }

    interface OnAddCartClickListener {
        fun onAddCartClick(attrs: String, num: String)
        /**
         * Called on every dismiss, including one the host triggers after adding to the cart, so
         * the host receives the combination each time the dialog closes.
         */
        fun onCloseClick(attrs: String)
    }

    companion object {
        private const val ATTR_SEPARATOR = ","
    }
}
