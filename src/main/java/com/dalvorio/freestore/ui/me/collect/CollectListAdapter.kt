/*
 * Binds collected products to rows of the item_product_list layout. The owner replaces or extends
 * the backing list through refreshData and addData. For each row, onBindViewHolder fills in the
 * name, a price format chosen by area, the cash gift, the rating texts, an image loaded with
 * Glide, and one tag view per SKU string. Row clicks are forwarded to onItemClickListener.
 */
package com.dalvorio.freestore.ui.me.collect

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
import com.dalvorio.freestore.ui.store.productList.ProductListData
import java.util.ArrayList

class CollectListAdapter(val activity: BaseActivity) : RecyclerView.Adapter<CollectListAdapter.CollectListViewHolder>() {

    /**
     * Rows in display order, where the adapter position is the list index; refreshData and addData
     * change it in place.
     */
    var data: MutableList<ProductListData.Body> = ArrayList()

    /**
     * While this is null, row clicks do nothing.
     */
    var onItemClickListener:OnItemClickListener? = null

    fun refreshData(value: List<ProductListData.Body>) {
        data.clear()
        data.addAll(value)
        // Notifies a whole-data change, so every visible row is rebound; addData does the same
        // even though only appended rows are new.
        notifyDataSetChanged()
    }

    fun addData(value: List<ProductListData.Body>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectListViewHolder {
        // Inflating with the parent but attachToRoot false applies the RecyclerView's layout
        // params without adding the view, which the RecyclerView does itself.
        return CollectListViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_product_list, parent, false))
    }

    override fun onBindViewHolder(holder: CollectListViewHolder, position: Int) {

        var item = data[position]

        //商品名称
        holder.tvName.text = item.name

        //根据不同商品的类型的不同显示不同的内容
        when (item.area) {
            // Only areas 1 and 2 set the price, cash gift and evaluate-count state; the values
            // assigned in both branches are set again on every bind because holders are reused.
            1 -> {

                //设置价格
                run {

                    // For example, a price of 99 becomes "￥99", with the span over index 0 to 1
                    // shrinking just the symbol to 70%.
                    var price = SpannableString("\uffe5" + item.price)
                    //调整￥的大小
                    price.setSpan(
                        RelativeSizeSpan(0.7F),
                        0,
                        1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    holder.tvPrice.text = price

                }
                //设置奖赏
                run {
                    // Set back to VISIBLE explicitly because a holder recycled from an area 2 row
                    // would still be INVISIBLE.
                    holder.tvCashGift.visibility = View.VISIBLE
                    holder.tvCashGift.text =
                        App.appContext.getString(R.string.cash_gift) + item.gift
                }
                //设置评价数的选中状态
                run {
                    holder.tvEvaluateNum.isSelected = false
                }
            }
            2 -> {

                //设置价格
                run {
                    // The span covers only index 0, so if the gift prefix is longer than one
                    // character, the rest of it stays full size.
                    var price =
                        SpannableString(App.appContext.getString(R.string.gift) + item.price)
                    //调整首字符的大小
                    price.setSpan(
                        RelativeSizeSpan(0.7F),
                        0,
                        1,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    holder.tvPrice.text = price
                }
                //设置奖赏
                run {
                    // INVISIBLE rather than GONE keeps the row layout unchanged between the two
                    // areas.
                    holder.tvCashGift.visibility = View.INVISIBLE
                }
                //设置评价数的选中状态
                run {
                    // Area 2 rows mark the evaluate count as selected and area 1 rows clear it, so
                    // a reused view never keeps the other area's state.
                    holder.tvEvaluateNum.isSelected = true
                }
            }
        }

        //加载商品图片
        Glide.with(activity)
            .load(item.icon)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder_item_shop_image)
                    .error(R.drawable.placeholder_item_shop_image)
            )
            .into(holder.ivProduct)

        //评价数
        holder.tvEvaluateNum.text =
            item.num.toString() + App.appContext.getString(R.string.evaluate_num)

        //好评率
        holder.tvEvaluateGood.text =
            item.rate.toString() + "%" + App.appContext.getString(R.string.evaluate_good)

        //动态添加SKU的Childview

        //移除之前添加的view
        holder.flbContainer.removeAllViews()
        // Adds one tag per SKU string, e.g. three strings give three child views; the container
        // was emptied just above so a reused holder does not keep the previous row's tags.
        item.sku.forEach {
            var childview =
                LayoutInflater.from(activity).inflate(R.layout.item_product_list_child, null)
            var tvSkuName = childview.findViewById<TextView>(R.id.tv_child_name)
            tvSkuName.text = it
            holder.flbContainer.addView(childview)
        }

        // The listener is read at click time, so setting onItemClickListener after binding still
        // takes effect; each bind captures its own item.
        holder.clContainer.setOnClickListener {
            onItemClickListener?.onContainerClick(item)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The view lookups run once per created holder and are reused on every rebind.
     */
    class CollectListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)
        val ivProduct: ImageView = itemView.findViewById(R.id.iv_product)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        val tvCashGift: TextView = itemView.findViewById(R.id.tv_cash_gift)
        val tvEvaluateNum: TextView = itemView.findViewById(R.id.tv_evaluate_num)
        val tvEvaluateGood: TextView = itemView.findViewById(R.id.tv_evaluate_good)
        val flbContainer: FlexboxLayout = itemView.findViewById(R.id.fbl_container)
    }

    interface OnItemClickListener{
        fun onContainerClick(value:ProductListData.Body)
    }
}
