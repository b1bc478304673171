/*
 * RecyclerView adapter that lists special-offer items. Each row loads its icon through Glide with
 * the given fragment, shows the name, and formats the price according to productType. Callers set
 * productType and the click listener, then supply items through refreshData or addData, which edit
 * the shared data list and redraw every row.
 */
package com.dalvorio.freestore.ui.store.store

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseFragment

/**
 * 描述：商城特惠商品
 */
class StoreSpecialAdapter(private val context: Context?, private val fragment: BaseFragment): RecyclerView.Adapter<StoreSpecialAdapter.StoreSpecialViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null
    /**
     * Renamed for the JVM because the var's generated setter already has this exact signature.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    /**
     * Read by every bind and by getItemCount; refreshData and addData change it in place.
     */
    var data: MutableList<StoreSpecialData.BodyNavigationItem> = arrayListOf()

    // 1: 普通商品（显示￥价格），2: 赠品类商品（显示 gift 前缀）
    var productType = 1
    @JvmName("setProductTypeKt") fun setProductType(value: Int) { productType = value }

    /**
     * If value is the very same list as data, clear empties it first and nothing is added back.
     */
    fun refreshData(value: MutableList<StoreSpecialData.BodyNavigationItem>){
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * Appends without dropping duplicates; notifyDataSetChanged rebinds every row, not only the
     * new ones.
     */
    fun addData(value: MutableList<StoreSpecialData.BodyNavigationItem>){
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * Finds the row views once per inflated item_store_special view, so later binds reuse them.
     */
    class StoreSpecialViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)
        val ivLogo: ImageView = itemView.findViewById(R.id.iv_product)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreSpecialViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_store_special,parent,false)
        return StoreSpecialViewHolder(view)
    }

    override fun onBindViewHolder(holder: StoreSpecialViewHolder, position: Int) {
        // Placeholder and error share one drawable, so a null or failing icon looks the same as
        // one still loading.
        Glide.with(fragment)
                .load(data[position].icon)
                .apply(RequestOptions().placeholder(R.drawable.placeholder_navigation).error(R.drawable.placeholder_navigation))
                .into(holder.ivLogo)

        holder.tvName.text = data[position].name
        val price:SpannableString
        when(productType){
            1 -> {
                price = SpannableString("￥${data[position].price}")
                // Shrinks only the first character to 70%: a price of 12.5 becomes "￥12.5" with
                // the ￥ smaller than the digits.
                price.setSpan(RelativeSizeSpan(0.7f),0,1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                holder.tvPrice.text = price
            }

            2 -> {
                // The gift text comes from the app context, and the span below still shrinks only
                // its first character, not the whole prefix.
                price = SpannableString("${App.appContext.getString(R.string.gift)}${data[position].price}")
                price.setSpan(RelativeSizeSpan(0.7f),0,1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                holder.tvPrice.text = price
            }
        }

        // On tap, the click reads data[position] and passes it to the listener; it does nothing
        // when no listener is set.
        holder.clContainer.setOnClickListener {
            onItemClickListener?.onItemClick(data[position])
        }


    }

    override fun getItemCount(): Int = data.size

    interface OnItemClickListener{
        fun onItemClick(value: StoreSpecialData.BodyNavigationItem)
    }
}
