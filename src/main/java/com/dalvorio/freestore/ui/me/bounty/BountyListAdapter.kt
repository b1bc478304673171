/*
 * Binds bounty entries to rows of the item layout. The entries are kept in a mutable list that
 * refreshData replaces and addData appends to, and both redraw every row. Each row shows the
 * source, the amount with a plus sign when it is above zero, the time, and the bracketed part of
 * the type after its first plus sign.
 */
package com.dalvorio.freestore.ui.me.bounty

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvorio.freestore.R
import java.math.BigDecimal

class BountyListAdapter : RecyclerView.Adapter<BountyListAdapter.BountyViewHolder>() {
    var data: MutableList<BountyData.BodyItem> = ArrayList()
    fun refreshData(value: List<BountyData.BodyItem>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<BountyData.BodyItem>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BountyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bounty_list, parent, false)
        return BountyViewHolder(view)
    }

    override fun onBindViewHolder(holder: BountyViewHolder, position: Int) {
        holder.tvShopName.text = data[position].source
        // compareTo ignores scale. 5.00 shows as "+5.00", while 0 and -3 stay as they are, and
        // toPlainString keeps large values out of exponent form.
        if (data[position].amount.compareTo(BigDecimal.ZERO) > 0) {
            holder.tvBountyNumber.text = "+${(data[position].amount.toPlainString())}"
        } else {
            holder.tvBountyNumber.text = (data[position].amount.toPlainString())
        }

        holder.tvTime.text = data[position].createTime
        // A type of "a+b" shows "[b]". A type with no plus sign is shown whole inside the
        // brackets.
        holder.tvTag.text = "[${(data[position].type?.substringAfter("+"))}]"


    }

    override fun getItemCount() = data.size


    class BountyViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBountyNumber: TextView = itemView.findViewById(R.id.tv_bounty_number)
        val tvShopName: TextView = itemView.findViewById(R.id.tv_shop_name)
        val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        val tvTag: TextView = itemView.findViewById(R.id.tv_tag)
    }
}
