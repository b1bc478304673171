/*
 * Adapter for a vlayout section listing shops, with paging support. refreshData replaces the list
 * and addData appends the next page; both trigger a full rebind. Binding fills in the logo via
 * Glide (fragment first, then activity), name, score text and stars, review count, location, an
 * optional highlighted tag, and the commission percentage. Item taps reach the optional
 * OnItemClickListener.
 */
package com.dalvorio.freestore.hepler

import android.app.Activity
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.ui.main.shopList.ShopListData

class ShopAdapter(private val layoutHelper: LayoutHelper, private val fragment: Fragment? , private val activity: Activity?) : DelegateAdapter.Adapter<ShopAdapter.ShopViewHolder>() {

    /**
     * Owned by the adapter and changed only through refreshData and addData, which copy elements
     * in rather than keep the caller's list.
     */
    private var data = mutableListOf<ShopListData.Body>()

    var onItemClickListener: OnItemClickListener? = null
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    fun refreshData(value: List<ShopListData.Body>) {
        this.data.clear()
        this.data.addAll(value)

        notifyDataSetChanged()
    }

    /**
     * Appends to the current list, so loading the same page twice shows those shops twice.
     */
    fun addData(value: List<ShopListData.Body>) {
        this.data.addAll(value)

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopViewHolder {
        return ShopViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_main_shop, parent, false))
    }

    override fun onBindViewHolder(holder: ShopViewHolder, position: Int) {
        fragment?.let {
            Glide.with(it).load(data[position].img).apply(RequestOptions().placeholder(R.drawable.placeholder_item_shop_image).error(R.drawable.placeholder_item_shop_image)).into(holder.ivLogo)
        }?: run{
            activity?.let {
                Glide.with(it).load(data[position].img).apply(RequestOptions().placeholder(R.drawable.placeholder_item_shop_image).error(R.drawable.placeholder_item_shop_image)).into(holder.ivLogo)
            }
        }

        holder.tvName.text = data[position].name
        // The score drives both the text and the star bar. A score of 4.5 shows the score followed
        // by the grade string, and sets the RatingBar to 4.5.
        holder.tvGrade.text = data[position].score.toString() + App.appContext.getString(R.string.grade)
        holder.rbStar.rating = data[position].score
        holder.tvEvaluateNum.text = data[position].num.toString() + App.appContext.getString(R.string.evaluate_num)
        holder.tvLocation.text = data[position].tip

        // INVISIBLE rather than GONE keeps the tag's space in the layout, so rows with and without
        // a tag line up the same way.
        if (data[position].subTitle.isNullOrEmpty()) holder.tvTag.visibility = View.INVISIBLE
        else{
            holder.tvTag.visibility = View.VISIBLE
            // Two spaces of padding on each side let the background colour extend past the text.
            // For example, the subtitle "New" becomes "  New  ", which is 7 characters, and the
            // span covers 0 to 7.
            val spanableInfo = SpannableString("  " + data[position].subTitle + "  ")
            spanableInfo.setSpan(BackgroundColorSpan(ContextCompat.getColor(App.appContext, R.color.color_FFEEEA)),
                0, spanableInfo.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            holder.tvTag.text = spanableInfo
        }

        // The commission value is printed as is, then a percent sign is added: a value that prints
        // as 12 shows 12%.
        holder.tvCashGift.text = data[position].commision.toString() + "%"

        // The click handler reads data[position] at tap time, so after refreshData or addData it
        // follows the rebound list.
        holder.clContainer.setOnClickListener {
            onItemClickListener?.onItemClick(data[position])
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    override fun getItemCount(): Int = data.size

    class ShopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)
        val ivLogo: ImageView = itemView.findViewById(R.id.iv_shop_logo)
        val tvName: TextView = itemView.findViewById(R.id.tv_shop_name)
        val tvGrade: TextView = itemView.findViewById(R.id.tv_grade)
        val tvEvaluateNum: TextView = itemView.findViewById(R.id.tv_evaluate_num)
        val tvLocation: TextView = itemView.findViewById(R.id.tv_location)
        val tvTag: TextView = itemView.findViewById(R.id.tv_tag)
        val tvCashGift: TextView = itemView.findViewById(R.id.tv_cash_gift)
        val rbStar: RatingBar = itemView.findViewById(R.id.rb_star)
    }

    interface OnItemClickListener {
        fun onItemClick(value: ShopListData.Body)
    }
}
