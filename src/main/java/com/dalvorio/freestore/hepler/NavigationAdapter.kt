/*
 * Adapter that fills one vlayout section of the main screen with navigation entries, each showing
 * an icon and a name. Callers replace the whole list through the data property or setData, and
 * each change triggers a full rebind. Binding loads the icon with Glide, using the fragment if one
 * was given and otherwise the activity. Item taps are passed to the optional OnItemClickListener.
 */
package com.dalvorio.freestore.hepler

import android.app.Activity
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ui.main.main.MainInfoData

/**
 * 主界面导航列表的适配器
 */
class NavigationAdapter(private val layoutHelper: LayoutHelper, private val fragment: Fragment? , private val activity: Activity?) : DelegateAdapter.Adapter<NavigationAdapter.NavigationViewHolder>() {

    /**
     * The setter copies the given elements into this adapter-owned list, so later changes to the
     * caller's list do not show up until data is set again.
     */
    var data: MutableList<MainInfoData.BodyNavigationItem> = mutableListOf()
        set(value) {
            field.clear()
            field.addAll(value)

            notifyDataSetChanged()
        }
    /**
     * The JvmName is needed because the property setter already compiles to setData with the same
     * signature, and the two would otherwise clash.
     */
    @JvmName("setDataKt") fun setData(value: MutableList<MainInfoData.BodyNavigationItem>) { data = value }

    var onItemClickListener: OnItemClickListener? = null
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationViewHolder {
        return NavigationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_main_navigation, parent, false))
    }

    override fun onBindViewHolder(holder: NavigationViewHolder, position: Int) {

        // Glide is tied to the fragment's lifecycle when there is one, and to the activity's
        // lifecycle otherwise. If both are null, no image is loaded and the view keeps whatever it
        // showed before.
        fragment?.let {
            Glide.with(it).load(data[position].icon ).apply(RequestOptions().placeholder(R.drawable.placeholder_navigation).error(R.drawable.placeholder_navigation)).into(holder.ivLogo)
        }?: run{
            activity?.let {
                Glide.with(it).load(data[position].icon ).apply(RequestOptions().placeholder(R.drawable.placeholder_navigation).error(R.drawable.placeholder_navigation)).into(holder.ivLogo)
            }
        }

        holder.tvName.text = data[position].name

        // The click handler reads data[position] when the tap happens. A full notifyDataSetChanged
        // rebinds the items, so the handler follows the current list.
        holder.clContainer.setOnClickListener {
            onItemClickListener?.onItemClick(data[position])
        }
    }

    /**
     * Hands vlayout's DelegateAdapter the helper supplied by the caller, which decides how this
     * section is laid out.
     */
    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    override fun getItemCount(): Int = data.size

    class NavigationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivLogo: ImageView = itemView.findViewById(R.id.iv_logo)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)
    }

    interface OnItemClickListener {
        fun onItemClick(value: MainInfoData.BodyNavigationItem)
    }
}
