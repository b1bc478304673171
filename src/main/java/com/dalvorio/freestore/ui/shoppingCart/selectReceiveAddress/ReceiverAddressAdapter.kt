/*
 * Lists receiving addresses in a RecyclerView and reports taps back to the caller. The caller
 * loads SelectReceiveAdreesListData.Body items with refreshData or addData and sets an
 * OnItemClickListener. Each bound row passes its own item to onContainerListener when the row is
 * tapped, and to onRedactListener when the edit button is tapped. While no listener is set, taps
 * do nothing.
 */
package com.dalvorio.freestore.ui.shoppingCart.selectReceiveAddress

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalvorio.freestore.R
import java.util.ArrayList

class ReceiverAddressAdapter : RecyclerView.Adapter<ReceiverAddressAdapter.MeOrderViewHolder>() {

    var data: MutableList<SelectReceiveAdreesListData.Body> = ArrayList()

    var onItemClickListener: OnItemClickListener? = null
    /**
     * The var above already generates a JVM setter with this same signature, so without the
     * JvmName the two methods would clash.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    fun refreshData(value: List<SelectReceiveAdreesListData.Body>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * Appends without clearing or removing repeated items, then redraws every row.
     */
    fun addData(value: List<SelectReceiveAdreesListData.Body>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeOrderViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_receive_address, parent, false)
        return MeOrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: MeOrderViewHolder, position: Int) {
        val item = data[position]

        holder.tvName.text = item.receiver
        holder.tvPhone.text = item.phone
        holder.tvStreet.text = item.address

        //选择收货地址
        holder.clContainer.setOnClickListener {
            onItemClickListener?.onContainerListener(item)
        }

        //地址编辑
        holder.btnRedact.setOnClickListener {
            onItemClickListener?.onRedactListener(item)
        }
    }

    override fun getItemCount() = data.size

    class MeOrderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvPhone: TextView = itemView.findViewById(R.id.tv_phone)
        val tvStreet: TextView = itemView.findViewById(R.id.tv_street)
        val btnRedact: ImageView = itemView.findViewById(R.id.btn_redact)
        val btnTag: ImageView = itemView.findViewById(R.id.iv_tag)
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_receive_address_container)
    }

    /**
     * Callbacks for the two tap targets of a row; each receives that row's Body item.
     */
    interface OnItemClickListener {
        fun onContainerListener(value: SelectReceiveAdreesListData.Body)
        fun onRedactListener(value: SelectReceiveAdreesListData.Body)
    }
}
