/*
 * Shows a list of regions, each row displaying its name. A tap on a row's container is passed to
 * an optional listener along with that row's entry. refreshData replaces the whole list and
 * addData appends to it, and both redraw every row.
 */
package com.dalvorio.freestore.ui.shoppingCart.editReceiveAddress

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ui.main.countryList.CountryData

class RegionAdapter : RecyclerView.Adapter<RegionAdapter.RegionViewHolder>() {
    var data: MutableList<CountryData.Body> = mutableListOf()
    var onItemClickListener: OnItemClickListener? = null

    fun refreshData(value: List<CountryData.Body>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<CountryData.Body>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_region_name, parent, false)
        return RegionViewHolder(view)
    }

    override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
        // This local is captured per bind, so the click handler below reports the entry bound at
        // this position; it shadows the adapter's list field.
        val data = data[position]
        holder.tvRegionName.text = data.name
        holder.clContainer.setOnClickListener {
            // When no listener is set, taps are ignored.
            onItemClickListener?.onContainerClick(data)
        }
    }

    override fun getItemCount(): Int = data.size

    class RegionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_region_name_container)
        val tvRegionName: TextView = itemView.findViewById(R.id.tv_region_name)
    }

    interface OnItemClickListener {
        fun onContainerClick(value: CountryData.Body)
    }
}
