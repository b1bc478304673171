/*
 * Binds recommended store products into cards inside a vlayout DelegateAdapter, placed by the
 * LayoutHelper passed in. Callers replace the list with refreshData or append to it with addData,
 * and both redraw every row. onBindViewHolder loads the image with Glide tied to the fragment,
 * formats the price according to productType, resizes parts of the hit count with spans, and
 * passes taps to onItemClickListener. productType is read at bind time, so changing it affects
 * only rows bound after the change.
 */
package com.dalvorio.freestore.ui.store.store

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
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
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseFragment

class StoreBottomAdapter(private val layoutHelper: LayoutHelper,
                         private val context: Context?,
                         private val fragment: BaseFragment)
    : DelegateAdapter.Adapter<StoreBottomAdapter.StoreBottomViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null
    /**
     * refreshData and addData copy elements into this list rather than keeping the caller's list.
     */
    var data: MutableList<StoreRecommendData.Body> = mutableListOf()
    /**
     * A value of 1 shows a currency price and 2 a gift-prefixed price; any other value leaves
     * tvPrice with whatever the recycled view last held.
     */
    var productType = 1

    fun refreshData(value: List<StoreRecommendData.Body>) {
        this.data.clear()
        this.data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<StoreRecommendData.Body>) {
        this.data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreBottomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_store_recommend, parent, false)
        return StoreBottomViewHolder(view)
    }

    override fun onBindViewHolder(holder: StoreBottomViewHolder, position: Int) {
        // Tying the request to the fragment ties the image load to its lifecycle; one placeholder
        // covers both loading and failure.
        Glide.with(fragment)
                .load(data[position].image)
                .apply(RequestOptions()
                        .placeholder(R.drawable.placeholder_navigation)
                        .error(R.drawable.placeholder_navigation))
                .into(holder.ivProduct)
        holder.tvName.text = data[position].name

        when (productType) {
            1 -> {
                val priceText = "￥${data[position].price}"
                holder.tvPrice.text = SpannableString(priceText).let {
                    // Shrinks only the first character to 70%: price 99 gives "￥99" with the ￥
                    // drawn smaller.
                    it.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    it
                }
            }

            2 -> {
                val priceText = App.appContext.getString(R.string.gift) + data[position].price
                holder.tvPrice.text = SpannableString(priceText).let {
                    // Uses the same 70% span, here on the first character of the gift string.
                    it.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    it
                }
            }

            else -> {
                //do nothing
            }
        }

        val hitsText = data[position].num.toString() + App.appContext.getString(R.string.hits)
        holder.tvHits.text = SpannableString(hitsText).let {
            // Enlarges the last two characters by 1.2, so the text must be at least two characters
            // long.
            it.setSpan(RelativeSizeSpan(1.2f), it.length - 2, it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            it
        }

        holder.clContainer.setOnClickListener {
            // position is captured when the row is bound, so the listener reads data at that
            // index.
            onItemClickListener?.onItemClick(data[position])
        }
    }

    /**
     * Returns the helper from the constructor, which decides how vlayout places these rows.
     */
    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class StoreBottomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivProduct: ImageView = itemView.findViewById(R.id.iv_product)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvHits: TextView = itemView.findViewById(R.id.tv_hits)
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)
    }

    interface OnItemClickListener {
        fun onItemClick(value: StoreRecommendData.Body)
    }
}
