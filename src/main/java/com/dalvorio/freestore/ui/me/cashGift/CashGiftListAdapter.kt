/*
 * Binds BountyData.BodyItem records to item_cash_gift_list rows. The adapter owns one mutable
 * list: refreshData replaces its contents, addData appends, and both redraw every row with
 * notifyDataSetChanged. The caller decides which of the two to call for each page.
 */
package com.dalvorio.freestore.ui.me.cashGift

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dalvorio.freestore.R
import com.dalvorio.freestore.ui.me.bounty.BountyData

import java.math.BigDecimal

class CashGiftListAdapter : RecyclerView.Adapter<CashGiftListAdapter.BountyViewHolder>() {
    /**
     * 数据对象列表
     */
    var data: MutableList<BountyData.BodyItem> = mutableListOf()

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * show. An empty value leaves no rows.
     */
    fun refreshData(value: List<BountyData.BodyItem>) {
        data.clear()
        data.addAll(value)
        this@CashGiftListAdapter.notifyDataSetChanged()
    }

    /**
     * Adds after the existing rows without checking for duplicates.
     */
    fun addData(value: List<BountyData.BodyItem>) {
        data.addAll(value)
        this@CashGiftListAdapter.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BountyViewHolder {
        return BountyViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_cash_gift_list,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: BountyViewHolder, position: Int) {
        holder.tvShopName.text = data[position].source
        // Only a positive amount gets a "+", so 5.00 shows "+5.00" while 0 and -3 show as they
        // are. toPlainString avoids exponent form, so 1E+3 shows "1000".
        if (data[position].amount > BigDecimal.ZERO) {
            holder.tvBountyNumber.text = "+${data[position].amount.toPlainString()}"
        } else {
            holder.tvBountyNumber.text = data[position].amount.toPlainString()
        }
        holder.tvTime.text = data[position].createTime
        // substringAfter returns the whole text when there is no "+", so "a+b" gives "[b]" and
        // "ab" gives "[ab]". A null type shows "[null]".
        holder.tvTag.text = "[${data[position].type?.substringAfter("+")}]"
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Looks up the four TextViews once when the holder is created, so binding does not search the
     * view tree again.
     */
    class BountyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBountyNumber: TextView = itemView.findViewById(R.id.tv_bounty_number)
        val tvShopName = itemView.findViewById<TextView>(R.id.tv_shop_name)
        val tvTime = itemView.findViewById<TextView>(R.id.tv_time)
        val tvTag = itemView.findViewById<TextView>(R.id.tv_tag)
    }
}
