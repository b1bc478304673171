/*
 * Shows a list of StoreTwoData.Body entries, each with its name and a tag that is visible only
 * when that entry's isSelect is true. The owner fills the list with refreshData or addData. A tap
 * rewrites isSelect across all of data so only the tapped row is selected, redraws every row, then
 * passes that Body to onItemClickListener.
 */
package com.dalvorio.freestore.ui.store.storeTwo

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dalvorio.freestore.R

class StoreTwoLeftAdapter(val context: Context) : RecyclerView.Adapter<StoreTwoLeftAdapter.MessageViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null
    /**
     * The property above already compiles to a JVM setter with this same signature, so the JvmName
     * is required to avoid a declaration clash.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }
    var data: MutableList<StoreTwoData.Body> = ArrayList()

    /**
     * Replaces the whole list, whereas addData appends to it.
     */
    fun refreshData(value: List<StoreTwoData.Body>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<StoreTwoData.Body>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_store_two_left, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val body = data[position]
        holder.tvName.text = body.name
        // INVISIBLE rather than GONE keeps the tag's space, so rows do not shift when the
        // selection moves.
        holder.tvTag.visibility = if (body.isSelect) View.VISIBLE else View.INVISIBLE
        holder.clContainer.setOnClickListener {
            // Only the clicked item stays selected
            var i = 0
            // Uses the position captured at bind time. For example, tapping position 2 of four
            // rows leaves the flags as false, false, true, false.
            for (b in data) {
                b.isSelect = i++ == position
            }
            // A full redraw is needed because the previously selected row, which may be anywhere,
            // must hide its tag.
            notifyDataSetChanged()
            if (onItemClickListener != null) {
                onItemClickListener!!.onContainerClick(body)
            }
        }
    }


    override fun getItemCount(): Int {
        return data.size
    }

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvTag: TextView = itemView.findViewById(R.id.tv_tag)
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_item_store_two_left_container)
    }

    interface OnItemClickListener {
        fun onContainerClick(value: StoreTwoData.Body)
    }
}
