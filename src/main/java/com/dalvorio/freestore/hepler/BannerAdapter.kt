/*
 * Shows one carousel row in a vlayout list and turns banner taps into navigation. The data setter
 * copies the given list into items and asks for a rebind. onBindViewHolder then gives the holder's
 * Banner an animation, a Glide image loader and a click listener, and passes it items. Because
 * items are passed whole, the loader receives each BodyBannerItem and reads its img. A click reads
 * the item's type: 1 opens WebViewActivity with the item's url, and 2 opens ShopDetailActivity
 * with its businessId.
 */
package com.dalvorio.freestore.hepler

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.youth.banner.Banner
import com.youth.banner.Transformer
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ui.WebViewActivity
import com.dalvorio.freestore.ui.main.main.MainInfoData
import com.dalvorio.freestore.ui.main.shopDetail.ShopDetailActivity

/**
 * @Description banner
 */
class BannerAdapter(
    private val layoutHelper: LayoutHelper,
    private val context: Context?
) : DelegateAdapter.Adapter<BannerAdapter.BannerViewHolder>() {

    /**
     * Backing list for data. addAll copies the elements in, so later changes to the caller's list
     * do not show up here until data is set again.
     */
    private val items = mutableListOf<MainInfoData.BodyBannerItem>()

    var data: List<MainInfoData.BodyBannerItem>
        get() = items
        set(value) {
            items.clear()
            items.addAll(value)
            notifyDataSetChanged()
        }
    /**
     * The property already compiles to a JVM setter named setData, so this function needs a
     * different JVM name. Kotlin callers can use either form.
     */
    @JvmName("setDataKt") fun setData(value: List<MainInfoData.BodyBannerItem>) { data = value }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_main_banner, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // The row is always counted, but with no items the banner is left unconfigured and never
        // receives an empty list.
        if (items.size > 0) {
            //设置图片加载器
            holder.banner.setBannerAnimation(Transformer.Default)
            holder.banner.setImageLoader(object : ImageLoader() {
                override fun displayImage(context: Context, path: Any?, imageView: ImageView) {
                    path?.let {
                        // The safe cast means a path of another type gives a null item instead of
                        // a cast exception.
                        val item = path as? MainInfoData.BodyBannerItem
                        Glide.with(context)
                            .load(item?.img)
                            .apply(
                                RequestOptions()
                                    .placeholder(R.drawable.placeholder_banner)
                                    .error(R.drawable.placeholder_banner)
                            )
                            .into(imageView)
                    }
                }
            })
            //设置点击事件，下面代表处理的页面
            holder.banner.setOnBannerListener(object : OnBannerListener {
                override fun OnBannerClick(position: Int) {
                    // A type 1 item with a null or empty url, or an item of any type other than 1
                    // or 2, makes the tap do nothing.
                    if (data[position].type == 1) {
                        if (!data[position].url.isNullOrEmpty()) {
                            val intent = Intent(context, WebViewActivity::class.java)
                            intent.putExtra("url", data[position].url)
                            context?.startActivity(intent)
                        }
                    }

                    if (data[position].type == 2) {
                        // A missing businessId is sent as an empty string.
                        ShopDetailActivity.start(
                            context, data[position].businessId ?: ""
                        )
                    }
                }
            })
            holder.banner.update(items)
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    /**
     * There is always exactly one row, because the whole carousel lives in a single view holder.
     */
    override fun getItemCount(): Int = 1

    class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val banner: Banner = itemView.findViewById(R.id.banner_main)
    }
}
