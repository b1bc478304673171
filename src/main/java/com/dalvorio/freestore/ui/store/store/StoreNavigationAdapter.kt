/*
 * Backs a list of navigation entries, each showing an icon loaded with Glide and a name, and
 * reports taps on an entry to an optional listener. Entries sit in a mutable list that refreshData
 * replaces and addData extends, and both end with a full notifyDataSetChanged.
 */
package com.dalvorio.freestore.ui.store.store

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
import com.dalvorio.freestore.base.BaseFragment

/**
 * Glide.with(fragment) ties image loads to the given fragment's lifecycle.
 */
class StoreNavigationAdapter(private val fragment: BaseFragment) : RecyclerView.Adapter<StoreNavigationAdapter.StoreNavigatonViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }
    var data: MutableList<StoreNavigationData.BodyNavigationItem> = ArrayList()

    fun refreshData(value: List<StoreNavigationData.BodyNavigationItem>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<StoreNavigationData.BodyNavigationItem>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreNavigatonViewHolder {
        return LayoutInflater.from(parent.context).inflate(R.layout.item_store_navigation, parent, false).run {
            StoreNavigatonViewHolder(
                this
            )
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: StoreNavigatonViewHolder, position: Int) {
        // The same placeholder shows while the icon loads and when it fails.
        Glide
            .with(fragment)
            .load(data[position].icon)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder_navigation)
                    .error(R.drawable.placeholder_navigation)
            )
            .into(holder.ivLogo)

        holder.tvName.text = data[position].name

        // The handler captures the position this row was bound at and does nothing while no
        // listener is set.
        holder.clContainer.setOnClickListener {
            onItemClickListener?.let {
                onItemClickListener?.onItemClick(data[position])
            }
        }
    }


    interface OnItemClickListener {
        fun onItemClick(value: StoreNavigationData.BodyNavigationItem)
    }

    /**
     * Looks up the three views once per holder so that binding does not search the layout again.
     */
    class StoreNavigatonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivLogo: ImageView = itemView.findViewById(R.id.iv_logo)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)
    }
}
