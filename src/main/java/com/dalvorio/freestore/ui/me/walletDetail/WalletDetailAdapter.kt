/*
 * Renders wallet detail entries as rows in a RecyclerView list. Callers push entries in through
 * refreshData, which replaces the list, or addData, which appends to it, and both redraw every row
 * with notifyDataSetChanged. Each bound row takes its icon, amount color and sign from whether the
 * amount is above zero, then fills in the business name, time and bracketed type.
 */
package com.dalvorio.freestore.ui.me.walletDetail

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import java.math.BigDecimal

class WalletDetailAdapter : RecyclerView.Adapter<WalletDetailAdapter.BountyViewHolder>() {
    /**
     * Backing list read by position in getItemCount and onBindViewHolder, so any outside edit
     * needs a notify call to keep the rows in step.
     */
    var data: MutableList<WalletDetailData.BodyItem> = mutableListOf()

    fun refreshData(value: List<WalletDetailData.BodyItem>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<WalletDetailData.BodyItem>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    class BountyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvBountyNumber: TextView = itemView.findViewById(R.id.tv_bounty_number)
        val tvShopName: TextView = itemView.findViewById(R.id.tv_shop_name)
        val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        val tvTag: TextView = itemView.findViewById(R.id.tv_tag)
        val ivHead: ImageView = itemView.findViewById(R.id.iv_bounty)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BountyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_wallet_detail, parent, false)
        return BountyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: BountyViewHolder, position: Int) {
        // Only amounts strictly above zero get the incentive icon, the highlight color and a plus
        // sign, so 12.5 shows "+12.5". Zero shows "0", and -3.00 shows "-3.00" because
        // toPlainString keeps the minus.
        if (data[position].amount > BigDecimal.ZERO) {
            holder.ivHead.setImageResource(R.drawable.consume_incentives)
            val amountText = "+${data[position].amount.toPlainString()}"
            holder.tvBountyNumber.setTextColor(
                ContextCompat.getColor(
                    App.appContext,
                    R.color.color_ff8d3b
                )
            )
            holder.tvBountyNumber.text = amountText
        } else {
            holder.ivHead.setImageResource(R.drawable.consume)
            holder.tvBountyNumber.setTextColor(
                ContextCompat.getColor(
                    App.appContext,
                    R.color.color_141414
                )
            )
            holder.tvBountyNumber.text = data[position].amount.toPlainString()
        }
        holder.tvShopName.text = data[position].businessName
        holder.tvTime.text = data[position].createTime
        // A null type prints as "[null]" because string templates render null as text.
        holder.tvTag.text = "[${data[position].businessType}]"
    }
}
