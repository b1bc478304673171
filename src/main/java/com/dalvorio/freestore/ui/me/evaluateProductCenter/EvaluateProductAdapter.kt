/*
 * Lists products awaiting or having an evaluation in a RecyclerView and routes button taps back to
 * the screen. The list is replaced by refreshData or extended by addData, for example when later
 * pages arrive. Each bind picks which of the two row buttons to show from evaluateType and fills
 * the name, the attribute text and the icon. The two buttons pass the row's Body to the listener's
 * onEvaluateClick or onSeeEvaluateDetailClick. evaluateType and the listener should be set before
 * rows bind, because changing either one does not refresh rows that are already shown.
 */
package com.dalvorio.freestore.ui.me.evaluateProductCenter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity

class EvaluateProductAdapter(val activity: BaseActivity) :
    RecyclerView.Adapter<EvaluateProductAdapter.EvaluateProductViewHolder>() {

    var data = mutableListOf<EvaluateProductCenterListData.Body>()
    var onItemClickListener: OnItemClickListener? = null
    /**
     * The JvmName is needed because the var already generates a JVM setter with this same
     * signature, and the two would clash without it.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    fun refreshData(value: List<EvaluateProductCenterListData.Body>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * This notifies the whole data set instead of only the inserted range, so every visible row
     * rebinds after each appended page.
     */
    fun addData(value: List<EvaluateProductCenterListData.Body>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * A value of 1 shows btnOperation and 2 shows btnOperation2; any other value changes neither
     * button, so a recycled row keeps its earlier visibility.
     */
    var evaluateType: Int = 1
    @JvmName("setEvaluateTypeKt") fun setEvaluateType(value: Int) { evaluateType = value }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EvaluateProductViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_product_evaluate, parent, false)
        return EvaluateProductViewHolder(view)
    }

    override fun onBindViewHolder(holder: EvaluateProductViewHolder, position: Int) {
        val body = data[position]
        when (evaluateType) {
            1 -> {
                holder.btnOperation.visibility = View.VISIBLE
                holder.btnOperation2.visibility = View.GONE
            }
            2 -> {
                holder.btnOperation2.visibility = View.VISIBLE
                holder.btnOperation.visibility = View.GONE
            }
        }
        holder.tvName.text = body.name
        val attrSb = StringBuilder()
        // For example, attr ["red", "L"] gives the standard string followed by "red", then "xL";
        // an empty attr list leaves the text empty.
        body.attr.forEachIndexed { index, s ->
            if (index == 0) {
                attrSb.append(App.appContext.getString(R.string.standard) + s)
            } else {
                attrSb.append("x$s")
            }
        }
        holder.tvAmount.text = attrSb.toString()
        // Loading through the activity ties the request to its lifecycle; the same placeholder
        // shows while loading and on failure.
        Glide.with(activity)
            .load(body.icon).apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder_item_shop_image)
                    .error(R.drawable.placeholder_item_shop_image)
            )
            .into(holder.ivProduct)
        // The click listeners are reset on every bind, so a recycled holder reports its current
        // body; taps do nothing while no listener is set.
        holder.btnOperation.setOnClickListener {
            onItemClickListener?.onEvaluateClick(body)
        }
        holder.btnOperation2.setOnClickListener {
            onItemClickListener?.onSeeEvaluateDetailClick(body)
        }
    }

    override fun getItemCount(): Int = data.size

    interface OnItemClickListener {
        fun onEvaluateClick(value: EvaluateProductCenterListData.Body)
        fun onSeeEvaluateDetailClick(value: EvaluateProductCenterListData.Body)
    }


    class EvaluateProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val btnOperation2: TextView = itemView.findViewById(R.id.btn_operation2)
        val btnOperation: TextView = itemView.findViewById(R.id.btn_operation)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_amount)
        val ivProduct: ImageView = itemView.findViewById(R.id.iv_product)
    }
}
