/*
 * A single-row vlayout delegate adapter that draws a store header: a banner, two mutually
 * exclusive store-type tabs, a five-column navigation grid, and a horizontal list of special goods
 * under an image. Callers push data through four property setters, and each setter triggers a full
 * rebind. onBindViewHolder then rebuilds both child adapters and feeds them the stored lists.
 * productType is kept across rebinds, and taps on tabs, grid items or special items are forwarded
 * to onItemClickListener.
 */
package com.dalvorio.freestore.ui.store.store

import android.content.Context
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.youth.banner.Banner
import com.youth.banner.Transformer
import com.youth.banner.loader.ImageLoader
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseFragment
import com.dalvorio.freestore.ui.WebViewActivity

class StoreTopAdapter(
    private val layoutHelper: LayoutHelper,
    private val context: Context?,
    private val fragment: BaseFragment
) : DelegateAdapter.Adapter<StoreTopAdapter.StoreTopViewHolder>() {
    /**
     * The row is inflated without attaching it to parent, because the RecyclerView attaches it
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreTopViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return StoreTopViewHolder(
            inflater.inflate(
                R.layout.item_store_top,
                parent,
                false
            )
        )
    }

    /**
     * The whole header is one view holder, so every setter's notifyDataSetChanged rebinds all of
     * it.
     */
    override fun getItemCount(): Int {
        return 1
    }

    override fun onBindViewHolder(holder: StoreTopViewHolder, position: Int) {
        setBanner(holder)

        // Each bind restores the tab selection from productType, because the holder may come back
        // with stale selected flags. A value other than 1 or 2 would leave both flags untouched.
        when (productType) {
            1->selectStoreType(holder, holder.btnHotSaleStore)
            2->selectStoreType(holder, holder.btnCashGiftStore)
        }

        holder.btnHotSaleStore.setOnClickListener {
            // A tap on the already selected tab returns early, so the listener is not told about
            // the same type twice.
            if (holder.btnHotSaleStore.isSelected) return@setOnClickListener
            productType = 1
            selectStoreType(holder, holder.btnHotSaleStore)
            // productType is updated before the callback, so the listener receives the new value
            // (1 here, 2 in the other handler).
            onItemClickListener?.onNavigationTitleClick(productType)
        }
        holder.btnCashGiftStore.setOnClickListener {
            if (holder.btnCashGiftStore.isSelected) return@setOnClickListener
            productType = 2
            selectStoreType(holder, holder.btnCashGiftStore)
            onItemClickListener?.onNavigationTitleClick(productType)
        }

        // The layout manager and child adapter are created fresh on every bind, so any state held
        // by the previous child adapter is dropped and the stored list is reapplied.
        val gridLayoutManager = GridLayoutManager(context, 5)
        holder.rvListNavigation.layoutManager = gridLayoutManager
        storeNavigationAdapter = StoreNavigationAdapter(fragment)
        storeNavigationAdapter?.setOnItemClickListener(object : StoreNavigationAdapter.OnItemClickListener {
            override fun onItemClick(value: StoreNavigationData.BodyNavigationItem) {
                onItemClickListener?.onNavigationItemClick(value)
            }

        })
        holder.rvListNavigation.adapter = storeNavigationAdapter
        storeNavigationAdapter?.refreshData(navigationData)

        setSpecialImage(holder)
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        holder.rvListSpecial.layoutManager = linearLayoutManager
        storeSpecialAdapter = StoreSpecialAdapter(context, fragment)
        storeSpecialAdapter?.setOnItemClickListener(object : StoreSpecialAdapter.OnItemClickListener {
            override fun onItemClick(value: StoreSpecialData.BodyNavigationItem) {
                onItemClickListener?.onSpecialItemClick(value)
            }
        })
        holder.rvListSpecial.adapter = storeSpecialAdapter
        // The current tab type is handed to the special adapter before its list, so both are set
        // by the time the list arrives.
        storeSpecialAdapter?.setProductType(productType)
        storeSpecialAdapter?.refreshData(specialNavigationData)
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    // 1: hot sale store, 2: cash gift store
    private var productType: Int = 1

    interface OnItemClickListener {
        fun onNavigationItemClick(value: StoreNavigationData.BodyNavigationItem)

        fun onSpecialItemClick(value: StoreSpecialData.BodyNavigationItem)

        fun onNavigationTitleClick(value: Int)
    }

    /**
     * Every forward uses a safe call, so while this is null all clicks are dropped without error.
     */
    var onItemClickListener: OnItemClickListener? = null

    /**
     * The setter copies the items into the existing list instead of keeping the caller's
     * reference, so later changes to the caller's list are not seen.
     */
    var bannerData: MutableList<StoreNavigationData.BodyBannerItem> = mutableListOf()
        set(value) {
            field.clear()
            field.addAll(value)
            notifyDataSetChanged()
        }
    /**
     * This method gets a different JVM name because the property setter already occupies
     * setBannerData with the same signature.
     */
    @JvmName("setBannerDataKt") fun setBannerData(value: MutableList<StoreNavigationData.BodyBannerItem>) { bannerData = value }

    var navigationData: MutableList<StoreNavigationData.BodyNavigationItem> = mutableListOf()
        set(value) {
            field.clear()
            field.addAll(value)
            notifyDataSetChanged()
        }
    @JvmName("setNavigationDataKt") fun setNavigationData(value: MutableList<StoreNavigationData.BodyNavigationItem>) { navigationData = value }

    var specialImageUrl: String = ""
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    @JvmName("setSpecialImageUrlKt") fun setSpecialImageUrl(value: String) { specialImageUrl = value }

    var specialNavigationData: MutableList<StoreSpecialData.BodyNavigationItem> = mutableListOf()
        set(value) {
            field.clear()
            field.addAll(value)
            notifyDataSetChanged()
        }
    @JvmName("setSpecialNavigationDataKt") fun setSpecialNavigationData(value: MutableList<StoreSpecialData.BodyNavigationItem>) { specialNavigationData = value }

    /**
     * These fields are replaced on every bind and are only read within that same bind.
     */
    private var storeNavigationAdapter: StoreNavigationAdapter? = null

    private var storeSpecialAdapter: StoreSpecialAdapter? = null

    /**
     * All header views are looked up once, when the holder is created.
     */
    class StoreTopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val banner: Banner = itemView.findViewById(R.id.banner_store)
        val btnHotSaleStore: TextView = itemView.findViewById(R.id.btn_hot_sale_store)
        val btnCashGiftStore: TextView = itemView.findViewById(R.id.btn_cash_gift_store)
        val rvListNavigation: RecyclerView = itemView.findViewById(R.id.rv_list_store_navigation)
        val rvListSpecial: RecyclerView = itemView.findViewById(R.id.rv_list_store_special)
        val ivSpecial: ImageView = itemView.findViewById(R.id.iv_special)
    }

    private fun setBanner(holder: StoreTopViewHolder) {
        // With an empty list the banner is not configured or updated, so it keeps whatever it
        // showed before.
        if (bannerData.size > 0) {
            holder.banner.setBannerAnimation(Transformer.Default)
            holder.banner.setImageLoader(object : ImageLoader() {
                override fun displayImage(context: Context, path: Any?, imageView: ImageView) {
                    // The banner hands back elements of the list passed to update. An element that
                    // is not a BodyBannerItem gives a null image model, and placeholder_banner is
                    // shown for it.
                    if (path == null) return
                    val item = path as? StoreNavigationData.BodyBannerItem
                    Glide.with(context)
                        .load(item?.img)
                        .apply(RequestOptions().placeholder(R.drawable.placeholder_banner).error(R.drawable.placeholder_banner))
                        .into(imageView)
                }
            })
            // position indexes bannerData, the same list passed to update. For example, a type 1
            // item with a non-empty url opens WebViewActivity with that url under the "url" extra.
            holder.banner.setOnBannerListener { position ->
                if (bannerData[position].type == 1) {
                    if ((bannerData[position].url?.isNotEmpty()) == true) {
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("url", bannerData[position].url)
                        // If context is null, no activity is started.
                        context?.startActivity(intent)
                    }
                } else if (bannerData[position].type == 2) {
                }
            }
            // update is called only after the loader and click listener are set, so the new images
            // use them.
            holder.banner.update(bannerData)
        }
    }

    private fun setSpecialImage(holder: StoreTopViewHolder) {
        // Loading through the fragment ties the request to the fragment's lifecycle.
        Glide.with(fragment)
            .load(specialImageUrl)
            .apply(RequestOptions().placeholder(R.drawable.placeholder_banner).error(R.drawable.placeholder_banner))
            .into(holder.ivSpecial)
    }

    /**
     * The flags are set by comparing view ids, so passing either button leaves exactly that one
     * selected and the other cleared.
     */
    private fun selectStoreType(holder: StoreTopViewHolder, view: View) {
        holder.btnHotSaleStore.isSelected = view.id == R.id.btn_hot_sale_store
        holder.btnCashGiftStore.isSelected = view.id == R.id.btn_cash_gift_store
    }
}
