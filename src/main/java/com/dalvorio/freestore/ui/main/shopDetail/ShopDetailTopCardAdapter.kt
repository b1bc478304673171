/*
 * Shows a shop's top images in a RecyclerView, loading one string per row with Glide into a single
 * ImageView. Callers replace the whole set by assigning data, which redraws every row; each bind
 * then loads the string at that position.
 */
package com.dalvorio.freestore.ui.main.shopDetail

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R

class ShopDetailTopCardAdapter(private val context: Context) : RecyclerView.Adapter<ShopDetailTopCardAdapter.BountyViewHolder>() {
    var data: MutableList<String> = mutableListOf()
        set(value) {
            // Clearing and refilling the adapter's own list, rather than replacing it, keeps the
            // list the adapter reads from the same object.
            field.clear()
            field.addAll(value)
            // The whole list is redrawn, since no per-item change is computed.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BountyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return BountyViewHolder(inflater.inflate(R.layout.item_shop_detail_top_card, parent, false))
    }

    override fun onBindViewHolder(holder: BountyViewHolder, position: Int) {
        // The same drawable serves while loading and when loading fails, so a bad string still
        // shows a filled card.
        Glide.with(context)
                .load(data[position])
                .apply(RequestOptions()
                        .placeholder(R.drawable.placeholder_shop_detail_top)
                        .error(R.drawable.placeholder_shop_detail_top))
                .into(holder.ivShop)

    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Looks up the ImageView once per inflated row so binds reuse it.
     */
    class BountyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivShop: ImageView = itemView.findViewById(R.id.iv_shop)
    }
}
