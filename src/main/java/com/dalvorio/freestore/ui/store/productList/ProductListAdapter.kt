/*
 * Binds product items to RecyclerView rows, each showing a name, image, price label, review count,
 * rating and a wrapping set of sku tags. Callers fill the adapter through refreshData or addData,
 * and both redraw every row. onBindViewHolder reads the item at the row's position and rewrites
 * each view, because holders are reused for other rows. Tapping a row passes that row's item to
 * the registered OnItemClickListener.
 */
package com.dalvorio.freestore.ui.store.productList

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

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.flexbox.FlexboxLayout
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity

/**
 * The activity serves as Glide's lifecycle owner and as the inflater context for the sku tag
 * views.
 */
class ProductListAdapter(val activity: BaseActivity) : RecyclerView.Adapter<ProductListAdapter.ProductListViewHolder>() {

    interface OnItemClickListener {
        fun onContainerClick(value: ProductListData.Body)
    }

    /**
     * getItemCount and onBindViewHolder both read this list, so changing it directly without a
     * notify call leaves the rows out of date.
     */
    var data: MutableList<ProductListData.Body> = ArrayList<ProductListData.Body>()
    var onItemClickListener: OnItemClickListener? = null
    /**
     * The JvmName keeps this method apart from the setter the property above already generates,
     * which has the same JVM signature.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    /**
     * Replaces all items, so 3 existing items followed by refreshData with 2 leaves 2 rows.
     */
    fun refreshData(value: List<ProductListData.Body>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * Appends after the existing items, so 10 items plus a page of 10 gives 20 rows, but every row
     * is still redrawn, not only the new range.
     */
    fun addData(value: List<ProductListData.Body>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * Looks each view up once when the row is inflated, so binding never searches the hierarchy
     * again.
     */
    class ProductListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)

        val ivProduct: ImageView = itemView.findViewById(R.id.iv_product)

        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        val tvCashGift: TextView = itemView.findViewById(R.id.tv_cash_gift)
        val tvEvaluateNum: TextView = itemView.findViewById(R.id.tv_evaluate_num)
        val tvEvaluateGood: TextView = itemView.findViewById(R.id.tv_evaluate_good)

        val flbContainer: FlexboxLayout = itemView.findViewById(R.id.fbl_container)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductListAdapter.ProductListViewHolder {
        return ProductListAdapter.ProductListViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_product_list, parent, false))
    }

    override fun onBindViewHolder(holder: ProductListAdapter.ProductListViewHolder, position: Int) {
        val body = data[position]

        holder.tvName.text = body.name

        // The area value picks the price format, and only areas 1 and 2 touch the price, cash gift
        // and selection state.
        when (body.area) {
            1 -> {
                val text = "￥" + body.price
                val span = SpannableString(text)
                // Shrinks only the first character to 70% size, which here is the currency sign.
                span.setSpan(RelativeSizeSpan(0.7F), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                holder.tvPrice.text = span
                // Set back to visible because a reused holder may last have shown an area 2 item.
                holder.tvCashGift.visibility = View.VISIBLE
                val gift = App.appContext.getString(R.string.cash_gift) + body.gift
                holder.tvCashGift.text = gift

                holder.tvEvaluateNum.isSelected = false
            }
            2 -> {
                val text = App.appContext.getString(R.string.gift) + body.price
                val span = SpannableString(text)
                // Shrinks the first character of the gift label text from resources, not a
                // currency sign.
                span.setSpan(RelativeSizeSpan(0.7F), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                holder.tvPrice.text = span
                // INVISIBLE keeps the view's space, so the row layout does not shift between the
                // two areas.
                holder.tvCashGift.visibility = View.INVISIBLE

                holder.tvEvaluateNum.isSelected = true
            }
        }


        // Shows the placeholder while the image loads and again if loading fails.
        Glide.with(activity)
                .load(body.icon)
                .apply(RequestOptions()
                        .placeholder(R.drawable.placeholder_item_shop_image)
                        .error(R.drawable.placeholder_item_shop_image))
                .into(holder.ivProduct)

        val evaluateNum = body.num.toString() + App.appContext.getString(R.string.evaluate_num)
        holder.tvEvaluateNum.text = evaluateNum

        // A rate of "98" gives "98%" followed by the rating label text.
        val evaluateGood = body.rate + "%" + App.appContext.getString(R.string.evaluate_good)
        holder.tvEvaluateGood.text = evaluateGood

        // Clears tags left by the item this reused holder last showed, or they would pile up with
        // each bind.
        holder.flbContainer.removeAllViews()
        for (childItem in body.sku) {
            val childView = LayoutInflater.from(activity).inflate(R.layout.item_product_list_child, null)
            val tvName = childView.findViewById<TextView>(R.id.tv_child_name)
            tvName.text = childItem
            holder.flbContainer.addView(childView)
        }

        // Set on every bind so the listener reports the current item, and onItemClickListener is
        // read at tap time, so a listener set later still works.
        holder.clContainer.setOnClickListener {
            onItemClickListener?.onContainerClick(body)
        }

    }

    override fun getItemCount(): Int {
        return data.size
    }

}
