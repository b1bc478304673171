/*
 * Shows message bodies in a RecyclerView, one item_message row each. The data list is filled by
 * refreshData or addData, and onBindViewHolder reads it by position. Each bind sets the time and
 * the content, a title chosen by type, and a click target that opens the order detail or the
 * service order detail screen with the message's sourceId. Holders are recycled, so every bind
 * overwrites the title, time, content and button listener.
 */
package com.dalvorio.freestore.ui.store.message

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.ui.me.orderDetail.OrderDetailActivity
import com.dalvorio.freestore.ui.me.serviceOrderDetail.ServiceOrderDetailActivity

class MessageAdapter(val context: Context) : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {
    /**
     * Backing list for getItemCount and onBindViewHolder; changing it from outside without a
     * notify call leaves the shown rows out of step.
     */
    var data: MutableList<MessageData.Body> = mutableListOf()

    fun refreshData(value: List<MessageData.Body>) {
        data.clear()
        data.addAll(value)
        // Redraws every row, because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    fun addData(value: List<MessageData.Body>) {
        data.addAll(value)
        // Appends after the current rows but still redraws the whole list rather than only the
        // added range.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val rootView = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val body = data[position]
        holder.tvTime.text = body.time
        holder.tvContent.text = body.content
        // Types other than 1, 2 and 3 have no title and no detail screen.
        when (body.type) {
            1 -> {
                holder.tvTitle.text = App.appContext.getString(R.string.send_product_success)
                holder.btnSeeDetail.setOnClickListener {
                    // sourceId is sent as text, so a body missing that field passes "-1".
                    OrderDetailActivity.start(context, body.sourceId.toString())
                }
            }
            2 -> {
                holder.tvTitle.text = App.appContext.getString(R.string.refund_apply)
                holder.btnSeeDetail.setOnClickListener {
                    ServiceOrderDetailActivity.start(context, body.sourceId.toString())
                }
            }
            3 -> {
                holder.tvTitle.text = App.appContext.getString(R.string.refund_success)
                holder.btnSeeDetail.setOnClickListener {
                    ServiceOrderDetailActivity.start(context, body.sourceId.toString())
                }
            }
            else -> {
                // Clearing is needed because a recycled holder would otherwise keep the previous
                // row's title and open that row's detail screen on click.
                holder.tvTitle.text = ""
                holder.btnSeeDetail.setOnClickListener(null)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        val tvContent: TextView = itemView.findViewById(R.id.tv_content)
        val btnSeeDetail: TextView = itemView.findViewById(R.id.btn_see_detail)
    }
}
