/*
 * Shows a product row for each refund entry in a RecyclerView, grouping adjacent rows that share
 * an orderNo under one header and one footer. refreshData replaces the backing list and addData
 * appends to it; both then redraw every row. onBindViewHolder builds each row from its product:
 * the status picks the state texts and icon level, attrs and num form the amount line, Glide loads
 * the picture, and a click passes the product to the listener.
 */
package com.dalvorio.freestore.ui.me.refund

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

class RefundAdapter(val activity: BaseActivity) : RecyclerView.Adapter<RefundAdapter.RefundAdapterViewHolder>() {
    var onItemClickListener: RefundAdapter.OnItemClickListener? = null
    /**
     * Renamed for the JVM because the property's own generated setter already has this name and
     * signature.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: RefundAdapter.OnItemClickListener?) { onItemClickListener = listener }
    var data: MutableList<AfterSaleData.Product> = mutableListOf()

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list are
     * not shown.
     */
    fun refreshData(value: List<AfterSaleData.Product>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<AfterSaleData.Product>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RefundAdapterViewHolder =
        RefundAdapterViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_refund,
                parent,
                false
            )
        )

    override fun onBindViewHolder(holder: RefundAdapterViewHolder, position: Int) {
        val item = data[position]
        // Items of the same order share one header and one footer
        if (position - 1 >= 0 && data[position - 1].orderNo == item.orderNo) {
            holder.groupTop.visibility = View.GONE
        } else {
            holder.groupTop.visibility = View.VISIBLE
        }
        if (position + 1 < itemCount && item.orderNo == data[position + 1].orderNo) {
            holder.groupBottom.visibility = View.GONE
        } else {
            holder.groupBottom.visibility = View.VISIBLE
        }
        val title: String = App.appContext.getString(R.string.service_order_number) + item.orderNo
        holder.tvNumber.text = title
        // Any other status sets nothing here, so these views keep whatever the recycled holder
        // last showed.
        when(item.status) {// 状态(1等待审核2退款成功3拒绝退款)
            1 -> {
                // The level of the start compound drawable follows the status number.
                with(holder.tvState.compoundDrawablesRelative[0]) {
                    level = 1
                }
                holder.tvState.text = App.appContext.getString(R.string.wait)
                holder.tvScheduleTitle.text = App.appContext.getString(R.string.message)
                holder.tvScheduleContent.text = App.appContext.getString(R.string.wait_check_refund)
            }
            2 -> {
                with(holder.tvState.compoundDrawablesRelative[0]) {
                    level = 2
                }
                holder.tvState.text = App.appContext.getString(R.string.refund)
                holder.tvScheduleTitle.text = App.appContext.getString(R.string.complete)
                holder.tvScheduleContent.text = App.appContext.getString(R.string.refund_complete)
            }
            3 -> {
                with(holder.tvState.compoundDrawablesRelative[0]) {
                    level = 3
                }
                holder.tvState.text = App.appContext.getString(R.string.reject)
                holder.tvScheduleTitle.text = App.appContext.getString(R.string.message)
                holder.tvScheduleContent.text = App.appContext.getString(R.string.reject_refund)
            }
        }
        holder.tvName.text = item.name
        val sb = StringBuilder()
        // The first attribute is added as it is and each later one gets an "x" in front, so
        // ["Red", "L"] becomes "RedxL".
        for ((i, s) in item.attrs.withIndex()) {
            if (i == 0) {
                sb.append(s)
            } else {
                sb.append("x$s")
            }
        }
        // With num 2 this reads as the label, then " 2 ", then the joined attributes.
        val amount = App.appContext.getString(R.string.amount_and_colon) + " " + item.num + " " + sb
        holder.tvAmount.text = amount
        // toPlainString keeps the BigDecimal out of exponent notation. For example, 12.50 prints
        // as "12.50" and not in scientific form.
        val price = SpannableString("\uffe5" + item.price.toPlainString())
        // Shrinks only the first character, the currency sign, to 70% so it sits smaller than the
        // digits.
        price.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        holder.tvPrice.text = price
        // Loading with the activity links the request to its lifecycle, and the same placeholder
        // is also shown when loading fails.
        Glide.with(activity)
            .load(item.icon)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder_item_shop_image)
                    .error(R.drawable.placeholder_item_shop_image)
            )
            .into(holder.ivProduct)
        // The listener is read at click time, so one set after binding still gets clicks, and a
        // null listener ignores them.
        holder.clContainer.setOnClickListener {
            onItemClickListener?.onItemClick(item)
        }
    }

    override fun getItemCount(): Int = data.size

    class RefundAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)
        val tvNumber: TextView = itemView.findViewById(R.id.tv_number)
        val tvState: TextView = itemView.findViewById(R.id.tv_state)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        val tvScheduleTitle: TextView = itemView.findViewById(R.id.tv_schedule_title)
        val tvScheduleContent: TextView = itemView.findViewById(R.id.tv_schedule_content)
        val ivProduct: ImageView = itemView.findViewById(R.id.iv_product)
        /**
         * Each Group changes the visibility of all its header or footer views together.
         */
        val groupTop: Group = itemView.findViewById(R.id.group_top)
        val groupBottom: Group = itemView.findViewById(R.id.group_bottom)
    }

    interface OnItemClickListener {
        fun onItemClick(value: AfterSaleData.Product)
    }
}
