/*
 * Binds a service order's products into item_refund rows, one row per entry in data. refreshData
 * replaces the list and addData appends to it, and both redraw every row. Each bind fills in the
 * name, the quantity with attributes, the price and a Glide-loaded image, and hides the row's two
 * groups.
 */
package com.dalvorio.freestore.ui.me.serviceOrderDetail

import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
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

/**
 * 售后单详情适配器
 *
 */
class ServiceOrderDetailAdapter(val activity: BaseActivity) : RecyclerView.Adapter<ServiceOrderDetailAdapter.ServiceOrderDetailViewHolder>() {

    /**
     * Backs getItemCount and onBindViewHolder. The list is changed in place through refreshData
     * and addData.
     */
    var data: MutableList<ServiceOrderDetailData.Product> = mutableListOf()

    /**
     * 刷新数据
     *
     * @param value
     */
    fun refreshData(value: List<ServiceOrderDetailData.Product>) {
        // Clearing before adding makes the list match value exactly, so a repeated refresh does
        // not double the rows.
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<ServiceOrderDetailData.Product>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceOrderDetailViewHolder = ServiceOrderDetailViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_refund, parent, false))

    override fun onBindViewHolder(holder: ServiceOrderDetailViewHolder, position: Int) {
        val product = data[position]

        // Both groups are hidden on every bind. This means no row in this adapter ever shows them,
        // including recycled rows.
        holder.groupTop.visibility = View.GONE
        holder.groupBottom.visibility = View.GONE

        // 名称
        holder.tvName.text = product.name

        // 数量和属性
        val sb = StringBuilder()
        // The first attr is written as is and each later one gets an "x" prefix, so attrs
        // ["Red", "L"] give "RedxL".
        for ((i, attr) in product.attrs.withIndex()) {
            if (i == 0) {
                sb.append(attr)
            } else {
                sb.append("x$attr")
            }
        }
        // Quantity 2 with attrs ["Red", "L"] gives the label, then " 2 RedxL". If there are no
        // attrs, the text ends in a trailing space.
        val amount = App.appContext.getString(R.string.amount_and_colon) + " " + product.num + " " + sb
        holder.tvAmount.text = amount

        // 价格
        val spannableString = SpannableString("￥" + product.price.toPlainString())
        // Only the leading "￥" sign is scaled to 0.7, matching the price style on the detail
        // screen.
        spannableString.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        holder.tvPrice.text = spannableString

        // 图片
        activity.run {
            // Glide is bound to the activity, so the load follows the activity's lifecycle. The
            // same placeholder drawable appears while loading and when the load fails.
            Glide.with(this)
                    .load(product.icon)
                    .apply(RequestOptions().placeholder(R.drawable.placeholder_item_shop_image).error(R.drawable.placeholder_item_shop_image))
                    .into(holder.ivProduct)
        }
    }

    override fun getItemCount(): Int = data.size

    class ServiceOrderDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)
        val tvNumber: TextView = itemView.findViewById(R.id.tv_number)
        val tvState: TextView = itemView.findViewById(R.id.tv_state)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        val tvScheduleTitle: TextView = itemView.findViewById(R.id.tv_schedule_title)
        val tvScheduleContent: TextView = itemView.findViewById(R.id.tv_schedule_content)
        val ivProduct: ImageView = itemView.findViewById(R.id.iv_product)
        val groupTop: Group = itemView.findViewById(R.id.group_top)
        val groupBottom: Group = itemView.findViewById(R.id.group_bottom)
    }
}
