/*
 * Shows the products of an order as RecyclerView rows on the refund screen. The activity fills the
 * list through refreshData or addData and chooses the price style with setProductType. Each bound
 * row loads the product icon with Glide, tied to the activity, and joins the product's attributes
 * into the amount line. It then styles the price by product type and hides the cash-gift label.
 */
package com.dalvorio.freestore.ui.me.applyRefund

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
import com.dalvorio.freestore.ui.me.orderDetail.OrderDetailData

class ApplyRefundAdapter(val activity: BaseActivity) : RecyclerView.Adapter<ApplyRefundAdapter.MeOrderViewHolder>() {
    /**
     * This is the backing list: refreshData replaces its contents and addData appends to them, and
     * both redraw every row.
     */
    var data: MutableList<OrderDetailData.Product> = mutableListOf()
    var productType = 1
    /**
     * This is renamed on the JVM because the var's generated setter has the same signature, and a
     * new value only affects rows bound afterwards.
     */
    @JvmName("setProductTypeKt") fun setProductType(value: Int) { productType = value }
    fun refreshData(value: List<OrderDetailData.Product>) {
        this.data.clear()
        this.data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<OrderDetailData.Product>) {
        this.data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeOrderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order_detail, parent, false)
        return MeOrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: MeOrderViewHolder, position: Int) {
        val product = data[position]
        Glide.with(activity).load(product.icon).apply(RequestOptions().placeholder(R.drawable.placeholder_item_shop_image).error(R.drawable.placeholder_item_shop_image)).into(holder.ivProduct)
        holder.tvName.text = product.name
        var attr = StringBuilder()
        var i = 0
        // Attributes are joined with an x between them, so [Red, L] gives RedxL and the amount
        // line reads "<amount label> 2 RedxL".
        for (s in product.attrs) {
            when (i) {
                0 -> attr.append(s)
                else -> attr.append("x$s")
            }
            i += 1
        }
        val amount = App.appContext.getString(R.string.amount_and_colon) + " " + product.num + " " + attr
        holder.tvAmount.text = amount
        // Type 1 prefixes the ￥ sign and type 2 prefixes the gift string, while any other value
        // leaves tvPrice holding its previous text.
        when (productType) {
            1 -> {
                val price = SpannableString("￥" + product.price)
                price.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE) //0.7表示默认字体大小的70%
                holder.tvPrice.text = price
            }
            2 -> {
                val price = SpannableString(App.appContext.getString(R.string.gift) + product.price)
                // The shrunk span here still covers only the first character of the gift text.
                price.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE) //0.7表示默认字体大小的70%
                holder.tvPrice.text = price
            }
        }
        // Using INVISIBLE rather than GONE keeps the label's space in the shared item layout.
        holder.tvCashGift.visibility = View.INVISIBLE
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class MeOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivProduct: ImageView = itemView.findViewById(R.id.iv_product)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        val tvCashGift: TextView = itemView.findViewById(R.id.tv_cash_gift)
    }
}
