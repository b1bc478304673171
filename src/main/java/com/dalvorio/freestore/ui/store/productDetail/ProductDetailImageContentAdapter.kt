/*
 * Lists images for a product detail page in a vlayout DelegateAdapter, with one row per string in
 * data. refreshData replaces the strings and addData appends to them, and both redraw every row.
 * Each bind loads its row's string with Glide into a custom target and keeps that target in the
 * holder, so that the next bind of the same holder can clear it first.
 */
package com.dalvorio.freestore.ui.store.productDetail

import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.me.refund.AfterSaleData

class ProductDetailImageContentAdapter(private val layoutHelper: LayoutHelper, private val activity: BaseActivity) :
        DelegateAdapter.Adapter<ProductDetailImageContentAdapter.ImageContentHolder>() {
    interface OnItemClickListener {
        fun onItemClick(value: AfterSaleData.Product)
    }

    var onItemClickListener: OnItemClickListener? = null

    /**
     * Row i shows data[i]. Change it only through refreshData or addData so that the rows are
     * redrawn.
     */
    var data: MutableList<String> = mutableListOf()

    /**
     * Clears before adding, so an empty list leaves zero rows.
     */
    fun refreshData(value: List<String>) {
        this.data.clear()
        this.data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * Appends after the existing entries. Duplicates are kept, so the same string passed twice
     * gives two rows.
     */
    fun addData(value: List<String>) {
        this.data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageContentHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_product_detail_iamge_content, parent, false)
        return ImageContentHolder(itemView)
    }

    override fun onBindViewHolder(holder: ImageContentHolder, position: Int) {
        // Loads into a custom target instead of the ImageView directly, so the placeholder and
        // error drawables are never applied to ivContent. The holder's earlier request is cleared
        // first, so its late result cannot land in this row.
        Glide.with(activity).clear(holder.target)
        // The new target is stored on the holder, so a later bind of this holder can cancel this
        // request.
        holder.target = Glide.with(activity).load(data[position])
                .apply(RequestOptions()
                        .placeholder(R.drawable.placeholder_item_shop_image)
                        .error(R.drawable.placeholder_item_shop_image))
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        holder.ivContent.setImageDrawable(resource)
                    }

                    // A cleared request takes its image back, so the row stops showing it.
                    override fun onLoadCleared(placeholder: Drawable?) {
                        holder.ivContent.setImageDrawable(null)
                    }
                })
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    override fun getItemCount(): Int {
        // One row per string, so an empty list shows nothing.
        return data.size
    }

    class ImageContentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivContent = itemView.findViewById<ImageView>(R.id.iv_content)
        /**
         * The Glide target from this holder's latest bind. It is null until the holder is first
         * bound.
         */
        var target: SimpleTarget<Drawable>? = null
    }
}
