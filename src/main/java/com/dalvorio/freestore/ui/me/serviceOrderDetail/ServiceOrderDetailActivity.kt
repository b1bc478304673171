/*
 * Shows the detail screen for one after-sale service order. start() passes an order ID in the
 * intent, initView reads it and sets up the toolbar, view model and product list, and initData
 * shows a loading indicator and requests the order under the "dataId" key. Results arrive through
 * two LiveData observers: serviceOrderDetailData fills the status banner, price, number, type,
 * time and product rows, and isComplete hides the loading indicator. The request only works after
 * initView has run, because the view model and orderId are set there.
 */
package com.dalvorio.freestore.ui.me.serviceOrderDetail

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.UiUtil
import java.util.HashMap

class ServiceOrderDetailActivity : BaseActivity() {

    companion object {
        private const val ORDER_ID = "ORDER_ID"

        /**
         * 跳转售后单详情
         *
         * @param context 上下文
         * @param orderId 订单ID
         */
        fun start(context: Context?, orderId: String) {
            // A null context opens nothing.
            context ?: return
            // The order ID travels as a string extra under ORDER_ID, which initView reads back
            // with the same key.
            val intent = Intent(context, ServiceOrderDetailActivity::class.java)
            intent.putExtra(ORDER_ID, orderId)
            context?.startActivity(intent)
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        // The light status bar flag exists from API 23 on. Assigning it with = also clears any
        // other systemUiVisibility flags set earlier on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // This must run before initData's request, because getServiceOrderDetail sends orderId as
        // it stands, and that is "" until this line.
        orderId = intent.getStringExtra(ORDER_ID)

        initToolbar()
        initViewModel()

        // If the layout lacks rv_list, the safe calls skip the setup without an error. The adapter
        // is created here, so refreshData calls from the observer reach a list that is already
        // attached.
        findViewById<RecyclerView>(R.id.rv_list)?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        serviceOrderDetailAdapter = ServiceOrderDetailAdapter(this)
        findViewById<RecyclerView>(R.id.rv_list)?.adapter = serviceOrderDetailAdapter
    }

    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        getServiceOrderDetail()
    }

    /**
     * 请求数据
     */
    private fun getServiceOrderDetail() {
        // 参数
        val map = HashMap<String, String>()
        // The ID is sent under the key "dataId". The view model is called with ?., so the request
        // does nothing if initViewModel has not run yet.
        map["dataId"] = orderId
        serviceOrderDetailViewModel?.getServiceOrderDetail(map, this)
    }

    private fun initViewModel() {
        // ViewModelProviders.of(this) scopes the view model to this activity. Both observers use
        // this activity as their lifecycle owner, so they only receive updates while it is active.
        serviceOrderDetailViewModel = ViewModelProviders.of(this@ServiceOrderDetailActivity).get(ServiceOrderDetailViewModel::class.java)
        serviceOrderDetailViewModel?.serviceOrderDetailData?.observe(this, Observer {
            it?.let {
                it.data?.let {
                    // A status other than 1, 2 or 3 leaves the banner text and icon as they were.
                    // The price, number, type, time and product rows below are still filled in.
                    when (it.status) {
                        // 待审核
                        1 -> {
                            findViewById<TextView>(R.id.tv_state)?.text = App.appContext.getString(R.string.wait_check_refund)
                            findViewById<TextView>(R.id.tv_notice_info)?.text = App.appContext.getString(R.string.wait_check_refund)
                            findViewById<ImageView>(R.id.iv_state)?.setImageResource(R.drawable.shenhe2)
                        }
                        // 已通过
                        2 -> {
                            findViewById<TextView>(R.id.tv_state)?.text = App.appContext.getString(R.string.refund_complete)
                            findViewById<TextView>(R.id.tv_notice_info)?.text = App.appContext.getString(R.string.refund_complete)
                            findViewById<ImageView>(R.id.iv_state)?.setImageResource(R.drawable.shenhe3)

                        }
                        // 被拒绝
                        3 -> {
                            findViewById<TextView>(R.id.tv_state)?.text = App.appContext.getString(R.string.reject_refund)
                            // For a rejected order, the notice line shows the server's reason
                            // instead of a fixed string.
                            findViewById<TextView>(R.id.tv_notice_info)?.text = it.reason
                            findViewById<ImageView>(R.id.iv_state)?.setImageResource(R.drawable.shenhe3)
                        }
                    }

                    // 价格
                    val spannableString = SpannableString("￥" + it.amount.toPlainString())
                    // The span covers index 0 to 1, which is only the "￥" sign. It shrinks that
                    // sign to 70% of the text size, so "￥12.50" shows a small currency sign next
                    // to full-size digits.
                    spannableString.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    findViewById<TextView>(R.id.tv_price)?.text = spannableString

                    // 服务单号
                    val serviceOrderNumber = getString(R.string.service_number) + it.orderNo
                    findViewById<TextView>(R.id.tv_service_order_number)?.text = serviceOrderNumber

                    // 服务类型
                    val serviceOrderType = getString(R.string.service_type) + getString(R.string.refund)
                    // The service type is always the refund label, whatever the order data holds.
                    findViewById<TextView>(R.id.tv_service_order_type)?.text = serviceOrderType

                    // 申请时间
                    val orderTime = getString(R.string.apply_time) + it.time
                    findViewById<TextView>(R.id.tv_order_time)?.text = orderTime

                    // Each emission replaces the adapter's whole product list with the order's
                    // goods.
                    serviceOrderDetailAdapter?.refreshData(it.goods)
                }
            }
        })
        // The loading indicator is hidden on any value isComplete emits, whether or not detail
        // data arrived.
        serviceOrderDetailViewModel?.isComplete?.observe(this, Observer {
            UiUtil.hideLoading()
        })
    }

    /**
     * Null until initViewModel runs, so every use goes through ?.
     */
    private var serviceOrderDetailViewModel: ServiceOrderDetailViewModel? = null
    private var serviceOrderDetailAdapter: ServiceOrderDetailAdapter? = null
    private var orderId: String = ""

    override fun getLayoutId(): Int = R.layout.activity_service_order_detail

    /**
     * 初始化导航栏
     */
    private fun initToolbar() {
        /*自定义导航栏*/
        findViewById<View>(R.id.custom_toolbar)?.setBackgroundColor(ContextCompat.getColor(App.appContext, R.color.colorWhite))

        // 处理左边按钮
        findViewById<ImageButton>(R.id.btn_toolbar_left)?.setOnClickListener {
            // The left toolbar button closes this screen.
            finish()
        }

        // 设置导航栏Title
        findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.service_order_detail)
    }
}
