/*
 * Shows one vlayout section that holds a single image banner for a shop's detail page. Setting
 * data or calling setData copies the URLs into dataItems and refreshes the adapter.
 * onBindViewHolder then sets up the banner with a Glide image loader and feeds it the URLs.
 * Tapping a banner page hands the same URLs and the tapped page to Mango, which it opens.
 */
package com.dalvorio.freestore.hepler

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.youth.banner.BannerConfig
import com.youth.banner.loader.ImageLoader
import com.dalvorio.freestore.R
import com.dalvorio.freestore.widgets.CustomBanner
import com.dalvorio.imagebrowser.Mango
import com.dalvorio.imagebrowser.MultiplexImage

class ShopDetailTopAdapter(private val layoutHelper: LayoutHelper, private val context: Context)
    : DelegateAdapter.Adapter<ShopDetailTopAdapter.BannerViewHolder>() {

    /**
     * This is the backing list for data. The setter replaces its contents rather than the list
     * itself, so the getter always returns this same instance.
     */
    private val dataItems: ArrayList<String> = ArrayList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder
            = BannerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_shop_detail_top, parent, false))

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // With no URLs the banner is left unconfigured, but the single row still exists because
        // getItemCount is fixed at 1.
        if (data.isNotEmpty()) {
            holder.banner.setBannerStyle(BannerConfig.NUM_INDICATOR)
            holder.banner.setImageLoader(object : ImageLoader() {
                override fun displayImage(context: Context, path: Any?, imageView: ImageView) {
                    // Null or non-string paths are skipped, so the ImageView keeps whatever it
                    // showed before.
                    if (path != null && path is String) {
                        Glide.with(context).load(path).apply(RequestOptions()
                                .placeholder(R.drawable.placeholder_shop_detail_top2)
                                .error(R.drawable.placeholder_shop_detail_top2)).into(imageView)
                    }
                }
            })
            val mangoImages = ArrayList<MultiplexImage>()
            // Each URL is wrapped as a MultiplexImage with the constant 1. The list is rebuilt on
            // every bind, so the tap handler sees the URLs as they were at this bind.
            data.forEach { mangoImages.add(MultiplexImage(it, 1)) }

            // This lambda's position is the tapped banner page, not the adapter position, and it
            // becomes Mango's starting index.
            holder.banner.setOnBannerListener { position ->
                Mango.setImages(mangoImages)
                Mango.setPosition(position)
                Mango.open(context)
            }
            holder.banner.update(data)
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    /**
     * There is always one row, because the whole list is shown in one banner rather than one row
     * per image.
     */
    override fun getItemCount(): Int = 1

    var data: MutableList<String>
        set(value) {
            dataItems.clear()
            dataItems.addAll(value)
            notifyDataSetChanged()
        }
        get() = dataItems
    /**
     * JvmName stops this from clashing on the JVM with the property's generated setData setter. It
     * accepts a read-only List and assigns a mutable copy of it.
     */
    @JvmName("setDataKt") fun setData(value: List<String>) { data = value.toMutableList() }

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val banner: CustomBanner = itemView.findViewById(R.id.banner_shop_detail)
    }
}
