/*
 * Lists countries under letter headers in a vlayout section and reports taps on a country name
 * through OnItemClickListener. setData replaces the adapter's own copy of the list and rebinds
 * every row. Each bind fills the letter and name from items and decides whether that row's letter
 * header is visible.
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
import com.dalvorio.freestore.ui.main.countryList.CountryData

class CountryListAdapter(
    private val layoutHelper: LayoutHelper
) : DelegateAdapter.Adapter<CountryListAdapter.CountryListViewHolder>() {

    private val items = mutableListOf<CountryData.Body>()
    /** 点击事件回调 */
    var onItemClickListener: OnItemClickListener? = null
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    fun getData(): List<CountryData.Body> = items

    /** 更新数据 */
    fun setData(value: List<CountryData.Body>) {
        items.clear()
        items.addAll(value)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: CountryListViewHolder, position: Int) {
        holder.tvLetter.text = items[position].firstName
        holder.tvName.text = items[position].name
        // The header shows only on the first row of a run of equal firstName values, so the list
        // should arrive grouped by firstName. For firstName values A, A, B, the header shows at
        // positions 0 and 2 and is hidden at 1.
        if (position != 0 && items[position].firstName == items[position - 1].firstName) {
            holder.tvLetter.visibility = View.GONE
        } else {
            holder.tvLetter.visibility = View.VISIBLE
        }
        holder.tvName.setOnClickListener {
            // The click uses the position captured at bind time. setData triggers a full rebind,
            // so this lambda is replaced along with the list.
            onItemClickListener?.onItemClick(items[position])
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryListViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_country, parent, false)
        return CountryListViewHolder(itemView)
    }

    override fun getItemCount(): Int = items.size


    class CountryListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvLetter: TextView = itemView.findViewById(R.id.tv_letter)
        val tvName: TextView = itemView.findViewById(R.id.tv_country_name)
    }

    interface OnItemClickListener {
        //如果需要界面元素需要交互，写在此处
        fun onItemClick(value: CountryData.Body)
    }
}
