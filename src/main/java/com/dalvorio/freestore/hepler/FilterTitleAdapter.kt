/*
 * Shows a single filter bar row in a vlayout section. isMain is fixed at construction and picks
 * which decoration each bind shows. When it is true, the recommended-shop title group is visible;
 * otherwise the background view is. Exactly one of the two is visible. Tapping btnFilter hands
 * that TextView to OnItemClickListener.
 */
package com.dalvorio.freestore.hepler

import android.support.constraint.Group
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.dalvorio.freestore.R

class FilterTitleAdapter(
    private val layoutHelper: LayoutHelper,
    private val isMain: Boolean
) : DelegateAdapter.Adapter<FilterTitleAdapter.BannerViewHolder>() {

    /** 点击事件回调 */
    var onItemClickListener: OnItemClickListener? = null
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_main_filter_title, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // Both branches set both views, so a recycled holder never keeps the visibility left from
        // the other mode.
        if (isMain) {
            holder.groupRecommendShopTitle.visibility = View.VISIBLE
            holder.vBackground.visibility = View.GONE
        } else {
            holder.groupRecommendShopTitle.visibility = View.GONE
            holder.vBackground.visibility = View.VISIBLE
        }

        holder.btnFilter.setOnClickListener {
            // The listener receives the button view itself rather than a position, since this row
            // holds no data.
            onItemClickListener?.onItemClick(holder.btnFilter)
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    /**
     * There is one row regardless of isMain.
     */
    override fun getItemCount(): Int = 1

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val btnFilter: TextView = itemView.findViewById(R.id.btn_filter)
        val groupRecommendShopTitle: Group = itemView.findViewById(R.id.group_recommend_shop_title)
        val vBackground: View = itemView.findViewById(R.id.v_background)
    }

    interface OnItemClickListener {
        //如果需要界面元素需要交互，写在此处
        fun onItemClick(view: TextView)
    }
}
