/*
 * Shows a user's order products in a RecyclerView, with consecutive rows that share a dataId drawn
 * as one card. The list's contents are set through refreshData or addData. onBindViewHolder
 * compares each row with its neighbours to decide header/footer visibility and corner shape. It
 * then fills price text by the adapter-wide orderType and action buttons by the product's status.
 * Button and container clicks are forwarded to the OnItemClickListener, read at click time, so it
 * can be set or replaced after binding.
 */
package com.dalvorio.freestore.ui.me.meOrder

import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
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

class MeOrderAdapter(val activity: BaseActivity) : RecyclerView.Adapter<MeOrderAdapter.MeOrderViewHolder>() {

    /**
     * Backing list for all rows; order matters because grouping only compares adjacent entries, so
     * items of one order must be contiguous.
     */
    var data: MutableList<MeOrderData.Product> = mutableListOf()
    var onItemClickListener: OnItemClickListener? = null
    /**
     * JvmName is needed because the var property already generates a JVM setter with this name;
     * without it the two signatures clash.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }
    /**
     * Applies to every row, not per product: 1 renders price/cash-gift text, 2 renders gift text;
     * change it before the rows are bound, since bound rows are not redrawn here.
     */
    var orderType = 1
    @JvmName("setOrderTypeKt") fun setOrderType(value: Int) { orderType = value }


    /**
     * Replaces all rows and redraws the whole list.
     */
    fun refreshData(value: List<MeOrderData.Product>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * A full notify rather than a range insert is used because the former last row may now have a
     * same-order neighbour and must hide its footer and change its background.
     */
    fun addData(value: List<MeOrderData.Product>) {
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeOrderViewHolder {
        val context = parent.context
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_order, parent, false)

        return MeOrderViewHolder(view)
    }

    /**
     * Visibility of groupTop/groupBottom is decided first because the background and the status
     * buttons below both read it back from the holder.
     */
    override fun onBindViewHolder(holder: MeOrderViewHolder, position: Int) {
        val product = data[position]
        // Items of the same order share one card: hide the header/footer between neighbours
        if (position - 1 >= 0
            && data[position - 1].dataId == product.dataId
        ) {
            holder.groupTop.visibility = View.GONE
        } else {
            holder.groupTop.visibility = View.VISIBLE
        }
        if (position + 1 < itemCount
            && product.dataId == data[position + 1].dataId
        ) {
            holder.groupBottom.visibility = View.GONE
        } else {
            holder.groupBottom.visibility = View.VISIBLE
        }
        when {
            holder.groupTop.visibility == View.VISIBLE && holder.groupBottom.visibility == View.VISIBLE -> {
                holder.vBackground.setBackgroundResource(R.drawable.shape_round_white3)
            }
            holder.groupTop.visibility == View.GONE && holder.groupBottom.visibility == View.VISIBLE -> {
                holder.vBackground.setBackgroundResource(R.drawable.shape_round_white5)
            }
            holder.groupTop.visibility == View.VISIBLE && holder.groupBottom.visibility == View.GONE -> {
                holder.vBackground.setBackgroundResource(R.drawable.shape_round_white4)
            }
            else -> {
                holder.vBackground.setBackgroundColor(
                    ContextCompat.getColor(
                        App.appContext,
                        R.color.colorWhite
                    )
                )
            }
        }
        when (orderType) {
            1 -> {
                holder.tvOrderType.isSelected = false
                holder.tvOrderType.text = App.appContext.getString(R.string.hot_sale_product)
                val s = SpannableString("￥" + product.price.toPlainString())
                // Shrinks only the first character, the currency sign, to 70% of the text size.
                s.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                holder.tvPrice.text = s
                holder.tvCashGift.visibility = View.VISIBLE
                holder.tvCashGift.text =
                    "${App.appContext.getString(R.string.cash_gift)}${product.sendGift.toPlainString()}"
                holder.tvTotal.text =
                    String.format(
                        App.appContext.getString(R.string.total_amount_and_money),
                        product.totalNum.toString(), product.total.toPlainString()
                    )
            }
            2 -> {
                holder.tvOrderType.isSelected = true
                holder.tvOrderType.text = App.appContext.getString(R.string.cash_gift_product)
                val s =
                    SpannableString("${App.appContext.getString(R.string.gift)}${product.price.toPlainString()}")
                // Same span, covering only index 0 of whatever the gift string resource starts
                // with.
                s.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                holder.tvPrice.text = s
                // INVISIBLE rather than GONE keeps the view's space in the layout.
                holder.tvCashGift.visibility = View.INVISIBLE
                holder.tvTotal.text =
                    String.format(
                        App.appContext.getString(R.string.total_amount_and_gift),
                        product.totalNum.toString(), product.total.toPlainString()
                    )
            }
            else -> {
            }
        }

        // Each status sets text, visibility, labels and click targets; the same two buttons are
        // reused, so every branch must set their visibility explicitly for recycled holders.
        when (product.status) {
            1 -> {
                holder.tvOrderStatus.text = App.appContext.getString(R.string.wait_pay)//待付款
                // Buttons appear only on the row whose footer is visible, i.e. the last row of an
                // order group, giving one set of actions per order.
                if (holder.groupBottom.visibility == View.VISIBLE) {
                    holder.btnOperation.visibility = View.VISIBLE
                    holder.btnOperation2.visibility = View.VISIBLE
                } else {
                    holder.btnOperation.visibility = View.GONE
                    holder.btnOperation2.visibility = View.GONE
                }
                holder.btnOperation.text = App.appContext.getString(R.string.pay_now)//立即支付
                // The lambda captures this row's product, so the callback receives the last-bound
                // item of the order group.
                holder.btnOperation.setOnClickListener {
                    onItemClickListener?.onPayClick(product)
                }
                holder.btnOperation2.text = App.appContext.getString(R.string.cancel_order)//取消订单
                holder.btnOperation2.setOnClickListener {
                    onItemClickListener?.onCancelClick(product)
                }
            }
            2 -> {
                holder.tvOrderStatus.text = App.appContext.getString(R.string.wait_send_order)//待发货
                // Refund is offered only for orderType 1; the second button is INVISIBLE so the
                // first keeps its position.
                if (holder.groupBottom.visibility == View.VISIBLE && orderType == 1) {
                    holder.btnOperation.visibility = View.VISIBLE
                    holder.btnOperation2.visibility = View.INVISIBLE
                } else {
                    holder.btnOperation.visibility = View.GONE
                    holder.btnOperation2.visibility = View.GONE
                }
                // Text and listener are set even when the button is hidden, which is harmless
                // because a hidden view takes no clicks.
                holder.btnOperation.text = App.appContext.getString(R.string.apply_refund)//申请退款
                holder.btnOperation.setOnClickListener {
                    onItemClickListener?.onApplyRefundClick(product)
                }
            }
            3 -> {
                holder.tvOrderStatus.text =
                    App.appContext.getString(R.string.wait_receive_order)//待收货
                if (holder.groupBottom.visibility == View.VISIBLE) {
                    holder.btnOperation.visibility = View.VISIBLE
                    holder.btnOperation2.visibility = View.VISIBLE
                } else {
                    holder.btnOperation.visibility = View.GONE
                    holder.btnOperation2.visibility = View.GONE
                }
                holder.btnOperation.text = App.appContext.getString(R.string.confirm_receive)//确认收货
                holder.btnOperation.setOnClickListener {
                    onItemClickListener?.onConfirmReceiveClick(product)
                }
                holder.btnOperation2.text = App.appContext.getString(R.string.see_logistics)//查看物流
                holder.btnOperation2.setOnClickListener {
                    onItemClickListener?.onSeeLogisticsClick(product)
                }
            }
            4 -> {
                holder.tvOrderStatus.text = App.appContext.getString(R.string.received_product)//已收货
                // Unlike the other statuses, this depends on needAssess rather than groupBottom,
                // so each item of a received order can show its own button.
                if (product.needAssess) {
                    holder.btnOperation.visibility = View.GONE
                    holder.btnOperation2.visibility = View.VISIBLE
                } else {
                    holder.btnOperation.visibility = View.GONE
                    holder.btnOperation2.visibility = View.GONE
                }
                holder.btnOperation2.text = App.appContext.getString(R.string.Bask_in_a_single)//晒单
                holder.btnOperation2.setOnClickListener {
                    onItemClickListener?.onEvaluateClick(product)
                }
            }
            // Statuses 5 to 7 are terminal here: both buttons are hidden and no listeners are
            // reassigned.
            5 -> {
                holder.tvOrderStatus.text = App.appContext.getString(R.string.applying_refund)//申请退款中
                holder.btnOperation.visibility = View.GONE
                holder.btnOperation2.visibility = View.GONE
            }
            6 -> {
                holder.tvOrderStatus.text = App.appContext.getString(R.string.refuned)//已退款
                holder.btnOperation.visibility = View.GONE
                holder.btnOperation2.visibility = View.GONE
            }
            7 -> {
                holder.tvOrderStatus.text = App.appContext.getString(R.string.canceled)//已取消
                holder.btnOperation.visibility = View.GONE
                holder.btnOperation2.visibility = View.GONE
            }
            else -> {
            }
        }

        holder.tvName.text = product.name
        // Quantity shown as an "x" prefix, e.g. num 3 gives "x3".
        holder.tvAmount.text = "x${product.num}"

        // Builds the attribute line: the first entry gets the label prefix, later ones are joined
        // with "x"; attrs ["Red", "L"] give label + "RedxL", and an empty list gives empty text.
        val builder = StringBuilder()
        product.attrs.forEachIndexed { index, s ->
            if (index == 0) {
                builder.append(App.appContext.getString(R.string.product_standard))
                builder.append(s)
            } else {
                builder.append("x$s")
            }
        }
        holder.tvStandard.text = builder

        // The same drawable serves as placeholder while loading and as the fallback on load
        // failure.
        val requestOptions = RequestOptions()
            .placeholder(R.drawable.placeholder_item_shop_image)
            .error(R.drawable.placeholder_item_shop_image)

        // Glide is bound to the activity so requests follow its lifecycle.
        Glide.with(activity)
            .load(product.icon)
            .apply(requestOptions)
            .into(holder.ivProduct)

        // Whole-card tap, separate from the action buttons.
        holder.clContainer.setOnClickListener {
            onItemClickListener?.onContainerClick(product)
        }
    }

    /**
     * Also used as the upper bound in the neighbour check above.
     */
    override fun getItemCount() = data.size

    /**
     * Looks up every child view once at creation so binding does no repeated findViewById calls.
     */
    class MeOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val vBackground: View = itemView.findViewById<View>(R.id.v_background)
        val clContainer: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.cl_order_container)
        val tvOrderType: TextView = itemView.findViewById<TextView>(R.id.tv_order_type)
        val tvOrderStatus: TextView = itemView.findViewById<TextView>(R.id.tv_trade_state)
        val tvPrice: TextView = itemView.findViewById<TextView>(R.id.tv_price)
        val tvName: TextView = itemView.findViewById<TextView>(R.id.tv_name)
        val tvAmount: TextView = itemView.findViewById<TextView>(R.id.tv_amount)
        val tvStandard: TextView = itemView.findViewById<TextView>(R.id.tv_standard)
        val tvCashGift: TextView = itemView.findViewById<TextView>(R.id.tv_cash_gift)
        val tvTotal: TextView = itemView.findViewById<TextView>(R.id.tv_total)
        val btnOperation: TextView = itemView.findViewById<TextView>(R.id.btn_operation)
        val btnOperation2: TextView = itemView.findViewById<TextView>(R.id.btn_operation2)
        val ivProduct: ImageView = itemView.findViewById<ImageView>(R.id.iv_product)
        /**
         * Group toggles the visibility of several header views at once; groupBottom does the same
         * for the footer.
         */
        val groupTop: Group = itemView.findViewById<Group>(R.id.group_top)
        val groupBottom: Group = itemView.findViewById<Group>(R.id.group_bottom)
    }

    /**
     * Each callback receives the Product of the row that was tapped; the adapter only forwards
     * clicks and changes no data itself.
     */
    interface OnItemClickListener {

        fun onContainerClick(value: MeOrderData.Product)

        fun onPayClick(value: MeOrderData.Product)

        fun onCancelClick(value: MeOrderData.Product)

        fun onSeeLogisticsClick(value: MeOrderData.Product)

        fun onConfirmReceiveClick(value: MeOrderData.Product)

        fun onApplyRefundClick(value: MeOrderData.Product)

        fun onEvaluateClick(value: MeOrderData.Product)
    }
}
