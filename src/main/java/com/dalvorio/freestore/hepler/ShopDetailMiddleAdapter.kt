/*
 * Shows a single header card with one shop's details inside a VLayout DelegateAdapter. Setting
 * data stores the nullable ShopDetailData.Body and redraws the card. Binding fills the name,
 * score, rating, commission, opening status, hours and address. The location text, the
 * more-evaluations link and the call button each forward to their own callback on
 * onItemClickListener.
 */
package com.dalvorio.freestore.hepler

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.ui.main.shopDetail.ShopDetailData

/**
 * VLayout RecyclerView Adapter for shop detail page.
 *
 */
class ShopDetailMiddleAdapter(private val layoutHelper: LayoutHelper)
    : DelegateAdapter.Adapter<ShopDetailMiddleAdapter.BannerViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    /**
     * The value can be null before the shop loads, and the card still binds then.
     */
    var data: ShopDetailData.Body? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    @JvmName("setDataKt") fun setData(value: ShopDetailData.Body?) { data = value }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_shop_detail_middle, parent, false)
        return BannerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // Null fields come through the safe calls as null text, which a TextView shows as empty.
        holder.tvName.text = data?.name
        holder.tvGrade.text=App.appContext.getString(R.string.evaluate)+data?.score
        // A missing body or a missing score both become a rating of 0.
        holder.rbStar.rating=data?.score?:0f
        // Commission is shown as a whole-number style percentage, for example 5 becomes "5%".
        holder.tvCashGift.text="${data?.commision}%"
        holder.tvInOperation.text=data?.operStr
        holder.tvOperationTime.text=data?.operTime
        holder.tvLocation.text=data?.address
        holder.tvLocation.setOnClickListener { onItemClickListener?.onLocationClick() }
        // A null count is treated as 0. The link stays INVISIBLE, keeping its space, until at
        // least one evaluation exists. For example, num=12 fills the more_evaluate format string
        // with 12.
        if ((data?.num ?:0) >0){
            holder.tvMoreEvaluate.visibility=View.VISIBLE
            holder.tvMoreEvaluate.text=String.format(App.appContext.getString(R.string.more_evaluate),data?.num)
        }else{
            holder.tvMoreEvaluate.visibility=View.INVISIBLE
        }
        // The listener is read at tap time, so setting it after binding still takes effect.
        holder.tvMoreEvaluate.setOnClickListener { onItemClickListener?.onEvaluateClick() }
        holder.btnCall.setOnClickListener { onItemClickListener?.onPhoneClick() }
    }

    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    /**
     * Exactly one card is always reported, even while data is null.
     */
    override fun getItemCount(): Int = 1


    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_shop_name)
        val tvGrade: TextView = itemView.findViewById(R.id.tv_grade)
        val tvCashGift: TextView = itemView.findViewById(R.id.tv_cash_gift)
        val tvInOperation: TextView = itemView.findViewById(R.id.tv_in_operation)
        val tvOperationTime: TextView = itemView.findViewById(R.id.tv_operation_time)
        val tvLocation: TextView =itemView.findViewById(R.id.tv_location)
        val tvMoreEvaluate: TextView =itemView.findViewById(R.id.tv_more_evaluate)
        val btnCall:ImageView=itemView.findViewById(R.id.btn_call)
        val rbStar: RatingBar =itemView.findViewById(R.id.rb_star)
    }

    /**
     * The host implements these callbacks to act on taps. The adapter passes no data with them.
     */
    interface OnItemClickListener {
        fun onEvaluateClick()
        fun onLocationClick()
        fun onPhoneClick()
    }
}
