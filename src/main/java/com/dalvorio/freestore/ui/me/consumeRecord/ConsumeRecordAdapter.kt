/*
 * Shows consumption records in a RecyclerView: callers replace or append the backing list, and
 * each bound row shows the paid amount as a negative figure, the business name, the creation time
 * and the business type in brackets.
 */
package com.dalvorio.freestore.ui.me.consumeRecord

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dalvorio.freestore.R

class ConsumeRecordAdapter : RecyclerView.Adapter<ConsumeRecordAdapter.BountyViewHolder>() {
    var data = mutableListOf<ConsumeRecordData.BodyItem>()

    /**
     * Replaces the whole list for a fresh load and asks for a full redraw, since no changed item
     * range is tracked.
     */
    fun refreshData(value: List<ConsumeRecordData.BodyItem>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * Appends another page to the current list without clearing it.
     */
    fun addData(value: List<ConsumeRecordData.BodyItem>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BountyViewHolder {
        return BountyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_consume_record_list,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: BountyViewHolder, position: Int) {
        // For example, a realAmount of 12.50 shows as "-12.50"; toPlainString keeps values such as
        // 1E+3 as "1000".
        holder.tvBountyNumber.text = "-${data[position].realAmount.toPlainString()}"
        holder.tvShopName.text = data[position].businessName
        holder.tvTime.text = data[position].createTime
        holder.tvTag.text = "[${data[position].businessType}]"
    }

    override fun getItemCount() = data.size

    class BountyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBountyNumber: TextView = itemView.findViewById(R.id.tv_bounty_number)
        val tvShopName: TextView = itemView.findViewById(R.id.tv_shop_name)
        val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        val tvTag: TextView = itemView.findViewById(R.id.tv_tag)
    }
}
