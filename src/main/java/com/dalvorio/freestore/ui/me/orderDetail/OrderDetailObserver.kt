/*
 * Renders one OrderDetailData emission into OrderDetailActivity's views and rebinds its two action
 * buttons. The product area picks the title state and price format, and the status picks the
 * status icon level, the label, the visible buttons and what each button does. The pay way picks
 * the payment label. Button handlers call back into the activity (cancelOrder, confirmReceive) or
 * open other screens with the order id and values captured from this emission. Each emission
 * reassigns the click listeners, replacing the previous ones, and ends by handing the goods list
 * to the activity's adapter. If the data or its inner detail is null, nothing is touched and the
 * previous content stays.
 */
package com.dalvorio.freestore.ui.me.orderDetail

import android.arch.lifecycle.Observer
import android.content.Intent
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.ui.me.applyRefund.ApplyRefundActivity
import com.dalvorio.freestore.ui.me.evaluateProductCenter.EvaluateProductCenterActivity
import com.dalvorio.freestore.ui.me.logistics.LogisticsActivity
import com.dalvorio.freestore.ui.me.payProduct.PayProductActivity
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_order_detail.*

internal class OrderDetailObserver(private val activity: OrderDetailActivity): Observer<OrderDetailData> {
    override fun onChanged(data: OrderDetailData?) {
        if (data != null) {
            val detail = data.data
            if (detail != null) {
                // Two spaces separate receiver name and phone on one line of text.
                val userNameAndPhone = "${detail.receiver}  ${detail.phone}"
                activity.tv_user_name_and_phone?.text = userNameAndPhone

                val address = "${activity.getString(R.string.address)}${detail.address}"
                activity.tv_user_address?.text = address

                // Only areas 1 and 2 are handled; any other value leaves the title, price, gift
                // and postage views as they were.
                when(detail.area){
                    1 -> { //热卖商品
                        // The selected state is false for area 1 and true for area 2; apart from
                        // the text, this is the only difference between the two titles.
                        activity.tv_product_title?.isSelected = false
                        activity.tv_product_title?.text = activity.getString(R.string.hot_sale_product)

                        val priceWholeStr = "${activity.getString(R.string.need_pay_money)}￥${detail.amount}"
                        val priceWholeSpanStr = SpannableString(priceWholeStr)
                        // Shrinks to 70% only the character at index 4 (end exclusive); this lands
                        // on the ￥ sign only when need_pay_money is exactly four characters long.
                        priceWholeSpanStr.setSpan(RelativeSizeSpan(0.7f), 4, 5, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE)
                        activity.tv_price?.text = priceWholeSpanStr

                        val priceStr = "￥${detail.amount}"
                        val priceSpanStr = SpannableString(priceStr)
                        // Here the ￥ sign is always at index 0, so the range 0 to 1 shrinks
                        // exactly that character; for "￥12.50" the "12.50" stays full size.
                        priceSpanStr.setSpan(RelativeSizeSpan(0.7f), 0, 1, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE)
                        activity.tv_price2?.text = priceSpanStr

                        // Area 1 shows the returned cash gift, while area 2 hides it with
                        // INVISIBLE, which keeps its space in the layout.
                        activity.tv_cash_gift?.visibility = View.VISIBLE
                        val backCashGiftStr = activity.getString(R.string.back_cash_gift) + detail.sendGift
                        activity.tv_cash_gift?.text = backCashGiftStr

                        activity.tv_detail_postage?.visibility = View.GONE
                    }
                    2 -> { //咸刺免单商品
                        activity.tv_product_title?.isSelected = true
                        activity.tv_product_title?.text = activity.getString(R.string.cash_gift_product)

                        // Same layout as area 1, but the gift string replaces the ￥ sign, so index
                        // 0 in the short price shrinks the first character of that string.
                        val priceWholeStr = "${activity.getString(R.string.need_pay_money)}${App.appContext.getString(R.string.gift)}${detail.amount}"
                        val priceWholeSpanStr = SpannableString(priceWholeStr)
                        priceWholeSpanStr.setSpan(RelativeSizeSpan(0.7f), 4, 5, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE)
                        activity.tv_price?.text = priceWholeSpanStr

                        val priceStr = "${App.appContext.getString(R.string.gift)}${detail.amount}"
                        val priceSpanStr = SpannableString(priceStr)
                        priceSpanStr.setSpan(RelativeSizeSpan(0.7f), 0, 1, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE)
                        activity.tv_price2?.text = priceSpanStr

                        activity.tv_cash_gift?.visibility = View.INVISIBLE

                        // Only area 2 shows postage; area 1 hides it with GONE.
                        activity.tv_detail_postage?.visibility = View.VISIBLE
                        val postageStr = activity.getString(R.string.postage) + "￥${detail.expressCharge.toPlainString()}"
                        activity.tv_detail_postage?.text = postageStr

                    }
                }

                when(detail.status){
                    //当前订单状态，1待付款，2待发货，3待收货，4待评价/已完成，5退款中，6已退款，7已取消
                    1 -> { //待付款
                        // Sets the level of the start compound drawable so a level-aware drawable
                        // can show the step; statuses 5 to 7 all reuse level 4.
                        activity.tv_order_status?.compoundDrawablesRelative?.get(0)?.level = 1
                        activity.tv_order_status?.text = activity.getString(R.string.wait_pay)

                        // Pending payment shows both buttons: confirm opens payment and cancel
                        // requests cancellation.
                        activity.setOperationBtnVisible(true, true, true)

                        //付款
                        activity.btn_confirm?.text = activity.getString(R.string.go_pay_order)
                        activity.btn_confirm?.setOnClickListener {
                            // Payment gets this order's id and the area and amount captured from
                            // the current emission.
                            PayProductActivity.start(activity, activity.orderId, detail.area, detail.amount.toPlainString())
                        }

                        //取消订单
                        activity.btn_cancel?.text = activity.getString(R.string.cancel_order)
                        activity.btn_cancel?.setOnClickListener {
                            // The loader stays until isComplete emits; a successful cancel then
                            // makes the activity finish.
                            UiUtil.showLoading(activity)
                            activity.cancelOrder(activity.orderId)
                        }

                    }
                    2 -> { //待发货
                        activity.tv_order_status?.compoundDrawablesRelative?.get(0)?.level = 2
                        activity.tv_order_status?.text = activity.getString(R.string.wait_send_order)

                        // Only area 1 orders can request a refund while awaiting shipment; other
                        // areas show no buttons at all.
                        if (detail.area == 1) {
                            activity.setOperationBtnVisible(true, false, true)
                        } else {
                            activity.setOperationBtnVisible(false, false, false)
                        }

                        //申请退款
                        activity.btn_cancel?.text = activity.getString(R.string.apply_refund)
                        // Only the cancel button is rebound here; confirm stays hidden in this
                        // status, so its earlier listener cannot be clicked.
                        activity.btn_cancel?.setOnClickListener {
                            ApplyRefundActivity.start(activity, detail.area, detail.status, activity.orderId)
                        }
                    }
                    3 -> { //待收货
                        activity.tv_order_status?.compoundDrawablesRelative?.get(0)?.level = 3
                        activity.tv_order_status?.text = activity.getString(R.string.wait_receive_order)

                        activity.setOperationBtnVisible(true, true, true)

                        //确认收货
                        activity.btn_confirm?.text = activity.getString(R.string.confirm_receive)
                        activity.btn_confirm?.setOnClickListener {
                            // A successful confirm triggers the activity's confirm observer, which
                            // shows the loader again and reloads the order.
                            UiUtil.showLoading(activity)
                            activity.confirmReceive(activity.orderId)
                        }

                        //查看物流
                        activity.btn_cancel?.text = activity.getString(R.string.see_logistics)
                        activity.btn_cancel?.setOnClickListener {
                            LogisticsActivity.start(
                                activity,
                                activity.orderId
                            )
                        }
                    }
                    4 -> { //待评价，已完成
                        // This call is overridden just below by the needAssess branch, so
                        // needAssess alone decides the buttons.
                        activity.setOperationBtnVisible(false, false, false)
                        activity.tv_order_status?.compoundDrawablesRelative?.get(0)?.level = 4
                        activity.tv_order_status?.text = activity.getString(R.string.received_product)

                        //待评价
                        if (detail.needAssess){
                            // Awaiting evaluation shows only the cancel-slot button, relabelled to
                            // open the evaluation center.
                            activity.setOperationBtnVisible(true, false, true)
                        }else{ //已完成
                            activity.setOperationBtnVisible(false, false, false)
                        }

                        //晒单
                        activity.btn_cancel?.text = activity.getString(R.string.Bask_in_a_single)
                        activity.btn_cancel?.setOnClickListener {
                            // Opens the evaluation center without any order id, unlike the other
                            // navigation buttons.
                            activity.startActivity(Intent(activity, EvaluateProductCenterActivity::class.java))
                        }
                    }
                    5 -> { //退款中
                        // Refunding, refunded and cancelled orders show no buttons and the same
                        // level-4 icon; only the label differs.
                        activity.setOperationBtnVisible(false, false, false)
                        activity.tv_order_status?.compoundDrawablesRelative?.get(0)?.level = 4
                        activity.tv_order_status?.text = activity.getString(R.string.applying_refund)
                    }
                    6 -> { //已退款
                        activity.setOperationBtnVisible(false, false, false)
                        activity.tv_order_status?.compoundDrawablesRelative?.get(0)?.level = 4
                        activity.tv_order_status?.text = activity.getString(R.string.refuned)
                    }
                    7 -> { //已取消
                        activity.setOperationBtnVisible(false, false, false)
                        activity.tv_order_status?.compoundDrawablesRelative?.get(0)?.level = 4
                        activity.tv_order_status?.text = activity.getString(R.string.canceled)
                    }
                }


                // Order number and time are appended to their labels as they arrive, with no
                // formatting.
                val orderNo = activity.getString(R.string.order_number) + detail.orderNo
                activity.tv_detail_number?.text = orderNo

                val orderTime = activity.getString(R.string.buy_order_time) + detail.time
                activity.tv_detail_time?.text = orderTime

                when(detail.payWay){
                    //支付方式，1余额，2惊喜金，3支付宝，4微信，5现金返点
                    1 -> {
                        val payWay = activity.getString(R.string.pay_type) + activity.getString(R.string.balance)
                        activity.tv_detail_pay_way?.text = payWay
                    }
                    2 -> {
                        val payWay = activity.getString(R.string.pay_type) + activity.getString(R.string.bounty)
                        activity.tv_detail_pay_way?.text = payWay
                    }
                    3 -> {
                        val payWay = activity.getString(R.string.pay_type) + activity.getString(R.string.ali_pay)
                        activity.tv_detail_pay_way?.text = payWay
                    }
                    4 -> {
                        val payWay = activity.getString(R.string.pay_type) + activity.getString(R.string.we_chat)
                        activity.tv_detail_pay_way?.text = payWay
                    }
                    5 -> {
                        val payWay = activity.getString(R.string.pay_type) + activity.getString(R.string.cash_gift)
                        activity.tv_detail_pay_way?.text = payWay
                    }
                    else -> {
                        // Any unlisted pay way, including 0, falls back to the no_pay label.
                        val payWay = activity.getString(R.string.pay_type) + activity.getString(R.string.no_pay)
                        activity.tv_detail_pay_way?.text = payWay
                    }
                }

                // productType is set before refreshData so the rebuilt rows see this order's area.
                activity.orderDetailAdapter?.productType = detail.area
                activity.orderDetailAdapter?.refreshData(detail.goods)

            }
        }
    }
}
