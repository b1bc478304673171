/*
 * Shows the products of one order in a RecyclerView, one row per product with its image, name,
 * quantity, attributes and price. Callers fill the list with refreshData or addData, and both
 * redraw every row. At bind time onBindViewHolder reads productType to choose between a yuan price
 * with a cash-gift line (1) and a gift price with that line hidden (2). Changing productType does
 * not redraw the rows by itself, so it should be set before the data arrives.
 */
package com.dalvorio.freestore.ui.me.orderDetail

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

class OrderDetailAdapter(val activity: BaseActivity) :
    RecyclerView.Adapter<OrderDetailAdapter.MeOrderViewHolder>() {

    /**
     * The adapter's own list: refreshData and addData copy items into it, so later changes to the
     * caller's list do not show here.
     */
    var data: MutableList<OrderDetailData.Product> = ArrayList()

    /**
     * Clears before adding, so passing an empty list leaves no rows.
     */
    fun refreshData(value: List<OrderDetailData.Product>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * Appends without checking for duplicates, so an item passed twice shows twice.
     */
    fun addData(value: List<OrderDetailData.Product>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    //1: price in yuan with cash gift, 2: price in gifts
    var productType = 1

    class MeOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivProduct: ImageView = itemView.findViewById(R.id.iv_product)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        val tvCashGift: TextView = itemView.findViewById(R.id.tv_cash_gift)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeOrderViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_order_detail, parent, false)
        return MeOrderViewHolder(view)
    }

    /**
     * Runs again for each reused holder, so every view whose state depends on productType is set
     * on each bind.
     */
    override fun onBindViewHolder(holder: MeOrderViewHolder, position: Int) {
        val product = data[position]
        Glide.with(activity)
            .load(product.icon)
            .apply(
                RequestOptions().placeholder(R.drawable.placeholder_item_shop_image)
                    .error(R.drawable.placeholder_item_shop_image)
            )
            .into(holder.ivProduct)
        holder.tvName.text = product.name
        // Joins attributes with "x" and no leading separator, so ["Red", "XL"] gives "RedxXL" and
        // an empty list gives "".
        val specString = product.attrs.foldIndexed(StringBuilder()) { index, sb, s ->
            if (index == 0)
                sb.append(s)
            else
                sb.append("x$s")
        }
        // For num 2 this reads as the amount label, then "2", then the joined attributes.
        holder.tvAmount.text =
            "${App.appContext.getString(R.string.amount_and_colon)} ${product.num} $specString"
        // Any value other than 1 or 2 leaves the price and cash-gift views as they were.
        when (productType) {
            1 -> {
                val sspPrice = SpannableString("￥${product.price}")
                // The span runs from index 0 to 1, so only the leading ￥ sign is drawn at 70%
                // size.
                sspPrice.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                holder.tvPrice.text = sspPrice
                holder.tvCashGift.visibility = View.VISIBLE
                holder.tvCashGift.text =
                    "${App.appContext.getString(R.string.cash_gift)}${product.sendGift.toPlainString()}"
            }
            2 -> {
                val sspPrice = SpannableString("${App.appContext.getString(R.string.gift)}${product.price}")
                // Only the first character of the gift label is shrunk, not the whole label.
                sspPrice.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                holder.tvPrice.text = sspPrice
                // INVISIBLE keeps the view's space in the layout.
                holder.tvCashGift.visibility = View.INVISIBLE
            }
        }
    }

    override fun getItemCount(): Int = data.size
}
