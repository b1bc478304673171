/*
 * Shows one row per SKU attribute, each row a wrapping set of selectable value chips, and records
 * the user's choice on that Sku item. refreshData replaces the rows and the list of already chosen
 * values. Binding then preselects the matching chips. A tap makes that chip the row's only
 * selection, stores its value in selectValue and notifies onItemClickListener.
 */
package com.dalvorio.freestore.ui.store.productDetail

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.dalvorio.freestore.R

class SelectProductStandardAdapter(val context: Context) : RecyclerView.Adapter<SelectProductStandardAdapter.ProductStandardViewHolder>() {

    var data: MutableList<ProductDetailData.Sku> = mutableListOf()
    var attr: List<String> = mutableListOf()

    var onItemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductStandardViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_product_standard, parent, false)
        return ProductStandardViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ProductStandardViewHolder, position: Int) {
        holder.tvTitle.text = data[position].attrName
        // Holders are recycled, so chips from an earlier binding must be removed before the new
        // ones are added.
        holder.flbContainer.removeAllViews()

        data[position].attrValue.forEach {
            val childLayout = LayoutInflater.from(context).inflate(R.layout.item_product_standard_child, null)
            val tvChildName = childLayout.findViewById<TextView>(R.id.tv_child_name)
            tvChildName.text = it

            // Preselect values that are already in the chosen attributes
            attr.forEach { selectAttr ->
                if (selectAttr.equals(it, true)) {
                    // Matching ignores case. For example, attr ["red"] and values ["Red","Blue"]
                    // select the Red chip and set selectValue to "Red".
                    data[position].selectValue = it
                    tvChildName.isSelected = true
                }
            }

            tvChildName.setOnClickListener { v ->
                if (v.isSelected) {
                    // Tapping the chip that is already selected does nothing and fires no
                    // callback, so a tap can never leave a row with no selection.
                    return@setOnClickListener
                }

                // Only this row's chips are cleared, so there is one selection per attribute while
                // other rows keep theirs.
                val childCount = holder.flbContainer.childCount
                for (i in 0 until childCount) {
                    holder.flbContainer.getChildAt(i).isSelected = false
                }

                v.isSelected = true
                data[position].selectValue = it
                onItemClickListener?.onItemClick()
            }

            holder.flbContainer.addView(childLayout)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun refreshData(value: List<ProductDetailData.Sku>, attr: List<String>) {
        this.attr = attr
        // The adapter keeps its own list, cleared and refilled here, and the full redraw runs
        // preselection again against the new attr.
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    class ProductStandardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tv_name)
        val flbContainer: FlexboxLayout = itemView.findViewById(R.id.fbl_container)
    }

    interface OnItemClickListener {
        fun onItemClick()
    }
}
