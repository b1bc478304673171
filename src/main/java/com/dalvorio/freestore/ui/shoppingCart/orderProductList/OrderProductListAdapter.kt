/*
 * Shows the products of an order settlement in a RecyclerView, one row per
 * CartSettleProductListData.Product held in data. Callers fill data through refreshData or
 * addData, and both redraw the whole list. onCreateViewHolder inflates item_order_product.
 * onBindViewHolder then fills the row's image, prices, name, attribute line and quantity. The
 * constructor's productType chooses how prices are drawn: 1 puts a currency sign before them and 2
 * puts the gift string there. The activity is the context Glide loads images against.
 */
package com.dalvorio.freestore.ui.shoppingCart.orderProductList

import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.shoppingCart.shoppingCart.CartSettleProductListData
import java.math.BigDecimal
import java.util.ArrayList

/**
 * productType defaults to 1. onBindViewHolder handles only 1 and 2; for any other value it leaves
 * tvPrice and tvSinglePrice as the holder last had them.
 */
class OrderProductListAdapter(
    val activity: BaseActivity,
    val productType: Int = 1
) : RecyclerView.Adapter<OrderProductListAdapter.OrderProductListViewHolder>() {

    var data: MutableList<CartSettleProductListData.Product> = ArrayList()

    /**
     * Replaces the whole list, then redraws every row; notifyDataSetChanged gives no per-item
     * animation.
     */
    fun refreshData(value: List<CartSettleProductListData.Product>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * Appends after the existing items without removing anything, so repeated items from the
     * caller are kept, then redraws all rows.
     */
    fun addData(value: List<CartSettleProductListData.Product>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderProductListViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_order_product, parent, false)
        return OrderProductListViewHolder(view)
    }

    override fun onBindViewHolder(holder: OrderProductListViewHolder, position: Int) {
        val item = data[position]

        // The same placeholder drawable shows while loading and again if the load fails.
        Glide.with(activity).load(item.icon)
            .apply(
                RequestOptions().placeholder(R.drawable.placeholder_item_shop_image)
                    .error(R.drawable.placeholder_item_shop_image)
            )
            .into(holder.ivProduct)

        when (productType) {
            1 -> {
                // The row total is unit price times quantity: price 12.50 and num 3 give "￥37.50",
                // and toPlainString keeps the value out of exponent notation.
                val changePriceStr = SpannableString("￥${item.price.multiply(BigDecimal(item.num)).toPlainString()}")
                // Shrinks only the first character, the currency sign, to 70% of the text size.
                changePriceStr.setSpan(
                    RelativeSizeSpan(0.7f),
                    0,
                    1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                holder.tvPrice.text = changePriceStr

                // This line shows the unit price.
                val changePriceStr1 = SpannableString(
                    "${App.appContext.getString(R.string.single_price)}￥${item.price.toPlainString()}"
                )
                // Shrinks the character at index 3 to 70%, which is the currency sign only when
                // the single_price label is three characters long.
                changePriceStr1.setSpan(
                    RelativeSizeSpan(0.7f),
                    3,
                    4,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                holder.tvSinglePrice.text = changePriceStr1
            }
            2 -> {
                // Same total as case 1, but the gift string takes the place of the currency sign,
                // and the span below shrinks its first character.
                val changePriceStr = SpannableString(
                    "${App.appContext.getString(R.string.gift)}${item.price.multiply(
                        BigDecimal(item.num)
                    ).toPlainString()}"
                )
                changePriceStr.setSpan(
                    RelativeSizeSpan(0.7f),
                    0,
                    1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )

                holder.tvPrice.text = changePriceStr

                val changePriceStr1 = SpannableString(
                    "${App.appContext.getString(R.string.single_price)}" +
                            "${App.appContext.getString(R.string.gift)}${item.price.toPlainString()}"
                )
                // Index 3 is the first character after a three-character single_price label, the
                // start of the gift string.
                changePriceStr1.setSpan(
                    RelativeSizeSpan(0.7f),
                    3,
                    4,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                holder.tvSinglePrice.text = changePriceStr1
            }
        }

        holder.tvName.text = item.name

        // The first attribute follows the standard label and each later one is joined with "x", so
        // ["Red", "XL"] gives the label plus "RedxXL". With no attrs, the view gets empty text.
        val standard = StringBuilder()
        var index = 0
        for (property in item.attrs) {
            index += 1
            if (index == 1) {
                standard.append("${App.appContext.getString(R.string.standard)}$property")
            } else {
                standard.append("x$property")
            }
        }
        holder.tvStandard.text = standard

        // Shows the amount label followed by the raw quantity, for example num 3 gives the label
        // plus "3".
        holder.tvAmount.text = "${App.appContext.getString(R.string.amount_and_colon)}${item.num}"
    }

    override fun getItemCount() = data.size

    /**
     * Each child view is looked up once, when the holder is created, so binding does not repeat
     * findViewById.
     */
    class OrderProductListViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val ivProduct: ImageView = itemView.findViewById(R.id.iv_product)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvStandard: TextView = itemView.findViewById(R.id.tv_standard)
        val tvSinglePrice: TextView = itemView.findViewById(R.id.tv_single_price)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
    }

}
