/*
 * Renders a product's reviews as one row in a vlayout DelegateAdapter: a count line, a
 * positive-rate line, a nested review list and an all-reviews button. Setting data with a non-null
 * ProductDetailData redraws that single row. Each bind builds a fresh nested
 * EvaluateProductListAdapter, fills it from assess and shows the button only when that list has
 * entries. Clicks on a review or on the button go to onItemClickListener, which is read when the
 * click happens, so the listener may be set before or after the data.
 */
package com.dalvorio.freestore.ui.store.productDetail

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.store.evaluateProductListActivity.EvaluateProductListAdapter
import com.dalvorio.freestore.ui.store.evaluateProductListActivity.EvaluateProductListBodyData

class ProductDetailEvaluateAdapter(private val layoutHelper: LayoutHelper, private val activity: BaseActivity) :
        DelegateAdapter.Adapter<ProductDetailEvaluateAdapter.EvaluateViewHolder>() {
    interface OnItemClickListener {
        fun onAllEvaluateClick()
        fun onEvaluateDetailClick(value: EvaluateProductListBodyData)
    }

    /**
     * A null value is ignored, so the last detail stays on screen. A non-null value redraws the
     * single row.
     */
    var data: ProductDetailData? = null
        set(value) {
            if (value == null) return
            field = value
            notifyDataSetChanged()
        }
    /**
     * JvmName stops this function's JVM name from clashing with the setData setter that Kotlin
     * already generates for the data property.
     */
    @JvmName("setDataKt") fun setData(value: ProductDetailData?) { data = value }
    var onItemClickListener: OnItemClickListener? = null
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }
    /**
     * Replaced on every bind, so it only ever points at the adapter of the latest bind.
     */
    private var evaluateProductListAdapter: EvaluateProductListAdapter? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EvaluateViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_product_detail_evaluate, parent, false)
        return EvaluateViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: EvaluateViewHolder, position: Int) {
        // Until the detail has arrived, the count and the rate show 0.
        holder.tvEvaluateNum.text = "${App.appContext.getString(R.string.evaluate)}(${data?.data?.total ?: 0})"
        holder.tvEvaluateGood.text = "${App.appContext.getString(R.string.evaluate_good_rate)}${data?.data?.rate ?: 0}%  "

        holder.rvList.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // A new nested adapter and layout manager are made on each bind, so nothing from an
        // earlier bind carries over to the rebound row.
        evaluateProductListAdapter = EvaluateProductListAdapter(activity)
        evaluateProductListAdapter?.setOnItemClickListener(object : EvaluateProductListAdapter.OnItemClickListener {
            override fun onItemClick(value: EvaluateProductListBodyData) {
                onItemClickListener?.onEvaluateDetailClick(value)
            }
        })
        holder.rvList.adapter = evaluateProductListAdapter
        // A missing assess list becomes an empty one, which clears the nested list instead of
        // keeping earlier reviews.
        evaluateProductListAdapter?.refreshData(data?.data?.assess ?: ArrayList())

        // Visibility follows the nested adapter's count. With zero reviews the button is GONE, and
        // with three it is VISIBLE.
        if ((evaluateProductListAdapter?.itemCount ?: 0) > 0) {
            holder.btnAllEvaluate.visibility = View.VISIBLE
        } else {
            holder.btnAllEvaluate.visibility = View.GONE
        }

        holder.btnAllEvaluate.setOnClickListener {
            onItemClickListener?.onAllEvaluateClick()
        }
    }

    override fun onCreateLayoutHelper(): LayoutHelper {
        return layoutHelper
    }

    override fun getItemCount(): Int {
        // The count is fixed at one row, whether or not data has been set.
        return 1
    }

    class EvaluateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val btnAllEvaluate = itemView.findViewById<TextView>(R.id.btn_all_evaluate)
        val tvEvaluateNum = itemView.findViewById<TextView>(R.id.tv_evaluate_num)
        val tvEvaluateGood = itemView.findViewById<TextView>(R.id.tv_evaluate_good)
        val rvList = itemView.findViewById<RecyclerView>(R.id.rv_list)
    }
}
