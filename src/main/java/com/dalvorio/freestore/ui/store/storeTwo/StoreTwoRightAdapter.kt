/*
 * Shows StoreTwoData.Third entries as an icon plus a name and forwards a tap on a row to
 * onItemClickListener. The owner supplies data through refreshData, which replaces the list, or
 * addData, which appends to it; each call redraws everything. Icons are loaded by Glide against
 * the given activity and show the same placeholder drawable while loading and when loading fails.
 */
package com.dalvorio.freestore.ui.store.storeTwo

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity

class StoreTwoRightAdapter(val activity: BaseActivity) :
    RecyclerView.Adapter<StoreTwoRightAdapter.MessageViewHolder>() {
    var onItemClickListener: OnItemClickListener? = null
    /**
     * The property already generates a JVM setter with this signature, so this function needs a
     * different JVM name to compile.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }
    var data: MutableList<StoreTwoData.Third> = ArrayList()

    fun refreshData(value: List<StoreTwoData.Third>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<StoreTwoData.Third>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_store_two_right, parent, false)
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {

        // Binding the request to the activity lets Glide follow that activity's lifecycle. Loading
        // into the recycled ImageView replaces any earlier request for that view.
        Glide.with(activity)
            .load(data[position].icon)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder_navigation)
                    .error(R.drawable.placeholder_navigation)
            )
            .into(holder.ivLogo)

        holder.tvName.text = data[position].name
        // The listener is read when the tap happens, so it can be set or changed after binding;
        // while it is null, taps do nothing. The index used is the one captured when the row was
        // bound.
        holder.clContainer.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                onItemClickListener?.onItemClick(data[position])
            }

        })

    }


    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Looks up the three child views once per inflated row, so rebinding does not search the
     * layout again.
     */
    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivLogo: ImageView = itemView.findViewById(R.id.iv_logo)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)
    }

    interface OnItemClickListener {
        fun onItemClick(value: StoreTwoData.Third)
    }
}
