/*
 * Binds recommendation entries to list rows, showing a masked phone number and the uid, each after
 * a localized label. The activity replaces all rows by assigning data.
 */
package com.dalvorio.freestore.ui.me.recommend

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.utils.StringUtils

import kotlinx.android.synthetic.main.item_recommend.view.*

class RecommendListAdapter : RecyclerView.Adapter<RecommendListAdapter.BountyViewHolder>() {

    // The setter copies the given entries into the existing list instead of keeping the caller's
    // reference, then redraws every row.
    var data: MutableList<RecommendData.Body> = mutableListOf()
        set(value) {
            field.apply {
                clear()
                addAll(value)
            }
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BountyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_recommend, parent, false)
        return BountyViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BountyViewHolder, position: Int) {
        holder.tvPhone.text =
            App.appContext.getString(R.string.phone) + StringUtils.hidePhoneNum(data[position].phone)
        holder.tvUid.text = App.appContext.getString(R.string.uid) + data[position].uid
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class BountyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes view holder creation fail at once if the inflated layout lacks these views.
         */
        val tvUid = view.tv_uid!!
        val tvPhone = view.tv_phone!!
    }
}
