/*
 * Shows a single tappable row with the current city in a vlayout section. The text is rebuilt on
 * every bind from Constant.locationCity, so a rebind picks up a city set later. A tap calls
 * OnItemClickListener.onItemClick with no arguments.
 */
package com.dalvorio.freestore.hepler

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.constant.Constant

class CurrentLocationAdapter(
    private val layoutHelper: LayoutHelper
) : DelegateAdapter.Adapter<CurrentLocationAdapter.CurrentLocationViewHolder>() {

    /** 点击事件回调 */
    var onItemClickListener: OnItemClickListener? = null
    /**
     * Gives Java callers a setter under a JVM name that does not clash with the property's own
     * setter.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    override fun onBindViewHolder(holder: CurrentLocationViewHolder, position: Int) {
        // When Constant.locationCity is empty, the current label is followed by the location_error
        // text instead of a city name.
        val currentLocation =
            if (Constant.locationCity.isNotEmpty()) App.appContext.getString(R.string.current) + Constant.locationCity
            else App.appContext.getString(R.string.current) + App.appContext.getString(R.string.location_error)
        holder.tvCurrentLocation.text = currentLocation
        holder.tvCurrentLocation.setOnClickListener {
            onItemClickListener?.onItemClick()
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CurrentLocationViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_current_location, parent, false)
        return CurrentLocationViewHolder(itemView)
    }

    /**
     * There is always one row, whatever the city value.
     */
    override fun getItemCount(): Int = 1


    class CurrentLocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCurrentLocation: TextView = itemView.findViewById(R.id.tv_current_location)
    }

    interface OnItemClickListener {
        //如果需要界面元素需要交互，写在此处
        fun onItemClick()
    }
}
