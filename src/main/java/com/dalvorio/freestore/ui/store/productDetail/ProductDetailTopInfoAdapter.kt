/*
 * Binds the single header row of a product detail page inside a vlayout DelegateAdapter. The row
 * holds an image banner that opens a full-screen image browser on tap, the name and subtitle, the
 * prices, the attribute text and a collect toggle. Assigning non-null data triggers a full rebind,
 * and onBindViewHolder reads every field through null-safe chains. The constructor's productType
 * chooses between the ordinary-product and gift-product price layouts. Taps on the attribute text
 * or the collect button are passed to the optional OnItemClickListener.
 */
package com.dalvorio.freestore.ui.store.productDetail

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.youth.banner.BannerConfig
import com.youth.banner.loader.ImageLoader
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.widgets.CustomBanner
import com.dalvorio.imagebrowser.Mango
import com.dalvorio.imagebrowser.MultiplexImage

class ProductDetailTopInfoAdapter(private val layoutHelper: LayoutHelper, private val context: Context, val productType: Int) :
        DelegateAdapter.Adapter<ProductDetailTopInfoAdapter.TopInfoViewHolder>() {
    /**
     * The setter ignores null, so loaded data can't be cleared. Every non-null assignment, even of
     * the same object, calls notifyDataSetChanged.
     */
    var data: ProductDetailData? = null
        set(value) {
            if (value == null) {
                return
            }
            field = value
            notifyDataSetChanged()
        }
    /**
     * The property setter already compiles to setData, so this function gets another JVM name to
     * avoid a clashing signature. It assigns through the property, so the null rule still applies.
     */
    @JvmName("setDataKt") fun setData(value: ProductDetailData?) { data = value }

    var onItemClickListener: OnItemClickListener? = null
    /**
     * Renamed for the same reason as setData. It assigns through the property.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopInfoViewHolder {
        return TopInfoViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_product_detail_top_info, parent, false))
    }

    override fun onBindViewHolder(viewHolder: TopInfoViewHolder, position: Int) {
        // The banner is configured only when at least one image exists. With zero or missing
        // images, the banner is left untouched.
        val size = data?.data?.imgs?.size ?: 0
        if (size > 0) {
            viewHolder.banner.setBannerStyle(BannerConfig.NUM_INDICATOR)
            viewHolder.banner.setImageLoader(object : ImageLoader() {
                override fun displayImage(context: Context, path: Any?, imageView: ImageView) {
                    // Only String paths are loaded. The same drawable serves as both placeholder
                    // and error image, and any other path type leaves the ImageView unchanged.
                    if (path is String) {
                        Glide.with(context).load(path).apply(RequestOptions().placeholder(R.drawable.placeholder_shop_detail_top2)
                                .error(R.drawable.placeholder_shop_detail_top2)).into(imageView)
                    }
                }
            })
            // Each URL is wrapped in the same order as the banner list, so the index of the tapped
            // banner page also selects the matching image in the browser.
            val images = mutableListOf<MultiplexImage>()
            data?.data?.imgs?.forEach {
                // image type 1
                images.add(MultiplexImage(it, 1))
            }
            // it is the index of the tapped page, passed as the browser's starting position.
            // Tapping the third image passes 2.
            viewHolder.banner.setOnBannerListener {
                Mango.setImages(images)
                Mango.setPosition(it)
                Mango.open(context)
            }
            viewHolder.banner.update(data?.data?.imgs ?: mutableListOf())
        }
        viewHolder.tvSecondTitle.text = data?.data?.title

        // A missing mark shows as not collected.
        viewHolder.btnCollect.isSelected = data?.data?.mark ?: false

        when (productType) {
            // ordinary product
            1 -> {
                // The ImageSpan replaces index 0, the first of the two leading spaces, and the
                // second space leaves a gap. For a name of Tea, the text is two spaces plus Tea,
                // with the icon drawn over index 0.
                viewHolder.tvName.text = SpannableString("  ${data?.data?.name}").apply {
                    setSpan(ImageSpan(context, R.drawable.hot_sale, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                viewHolder.tvCurrentPrice.text = SpannableString("￥${data?.data?.sellPrice?.toPlainString()}").apply {
                    // Only the first character is shrunk to 70%, so in ￥12.50 only the currency
                    // sign is smaller.
                    setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                viewHolder.tvOriginalPrice.text = SpannableString("￥${data?.data?.marketPrice?.toPlainString()}").apply {
                    // The strikethrough spans the whole string, while the size span again covers
                    // only the sign.
                    setSpan(StrikethroughSpan(), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // This branch shows the cash-gift views, and the gift branch hides them.
                viewHolder.tvCashGift.visibility = View.VISIBLE
                viewHolder.ivTagBackGift.visibility = View.VISIBLE
                viewHolder.tvCashGift.text = "${App.appContext.getString(R.string.cash_gift)}${data?.data?.sendGift?.toPlainString()}"
            }
            // gift product
            2 -> {
                viewHolder.tvName.text = SpannableString("  ${data?.data?.name}").apply {
                    setSpan(ImageSpan(context, R.drawable.lijinzi, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // The size span shrinks only the first character of the gift label, not the price.
                viewHolder.tvCurrentPrice.text = SpannableString("${App.appContext.getString(R.string.gift)}${data?.data?.sellPrice?.toPlainString()}").apply {
                    setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // INVISIBLE keeps the views' space in the layout, so the surrounding layout
                // doesn't shift.
                viewHolder.tvOriginalPrice.visibility = View.INVISIBLE
                viewHolder.tvCashGift.visibility = View.INVISIBLE
                viewHolder.ivTagBackGift.visibility = View.INVISIBLE
            }
        }

        viewHolder.tvSelectStandard.text = data?.data?.attr
        viewHolder.tvSelectStandard.setOnClickListener {
            onItemClickListener?.onSelectStandardClick()
        }

        viewHolder.btnCollect.setOnClickListener {
            // The selected state is flipped first, so the listener receives the state after the
            // tap. data is not updated, so a later rebind restores mark.
            viewHolder.btnCollect.isSelected = !viewHolder.btnCollect.isSelected
            onItemClickListener?.onCollectClick(viewHolder.btnCollect.isSelected)
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return this.layoutHelper
    }

    override fun getItemCount(): Int {
        // The adapter always supplies exactly one row.
        return 1
    }


    interface OnItemClickListener {
        fun onSelectStandardClick()
        fun onCollectClick(isCollect: Boolean)
    }

    /**
     * The view lookups run once per inflated row, and the bind reuses them.
     */
    class TopInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val banner: CustomBanner = itemView.findViewById(R.id.banner_product_detail)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvSecondTitle: TextView = itemView.findViewById(R.id.tv_info)
        val tvCurrentPrice: TextView = itemView.findViewById(R.id.tv_current_price)
        val tvOriginalPrice: TextView = itemView.findViewById(R.id.tv_original_price)
        val tvCashGift: TextView = itemView.findViewById(R.id.tv_cash_gift)
        val ivTagBackGift: ImageView = itemView.findViewById(R.id.iv_tag_back_gift)
        val tvSelectStandard: TextView = itemView.findViewById(R.id.tv_selected_standard)
        val btnCollect: TextView = itemView.findViewById(R.id.btn_collect)
    }
}
