/*
 * Shows one order's details, fetched by the order id passed through start. initViewModel wires
 * four LiveData streams. Order data is rendered by OrderDetailObserver, and a confirm-receive
 * result shows the loader and refetches. A cancel result closes the screen, and a completion
 * signal hides the loader through HideLoadingObserver. The details are requested again on every
 * onResume, so the status is reloaded when the user comes back to this screen.
 */
package com.dalvorio.freestore.ui.me.orderDetail

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_order_detail.*

class OrderDetailActivity : BaseActivity() {

    companion object {
        private const val ORDER_ID = "ORDER_ID"

        /**
         * context is nullable; when it is null the intent is built but nothing is started.
         */
        fun start(context: Context?, orderId: String) {
            val intent = Intent(context, OrderDetailActivity::class.java)
            intent.putExtra(ORDER_ID, orderId)
            context?.startActivity(intent)
        }
    }

    private var orderDetailViewModel: OrderDetailViewModel? = null

    // Empty until initView reads the extra; every request sends it under the dataId key.
    internal var orderId = ""
    internal var orderDetailAdapter: OrderDetailAdapter? = null

    override fun initView(savedInstanceState: Bundle?) {

        super.initView(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        orderId = intent.getStringExtra(ORDER_ID)

        initToolbar()

        // Must run before any getOrderDetail call, because with a null view model the safe call
        // sends no request.
        initViewModel()

        rv_list?.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.VERTICAL, false)
        orderDetailAdapter = OrderDetailAdapter(this)
        rv_list?.adapter = orderDetailAdapter

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_order_detail
    }

    override fun initData() {
        super.initData()

        // The loader is shown only on this load, not on the onResume fetch, and it is hidden when
        // isComplete emits.
        UiUtil.showLoading(this)
        getOrderDetail()
    }

    override fun onResume() {
        super.onResume()
        getOrderDetail()
    }

    private fun getOrderDetail(){
        val map = hashMapOf<String, String>()
        map["dataId"] = orderId
        orderDetailViewModel?.getOrderDetail(map, this)
    }

    internal fun confirmReceive(dataId :String){
        val map = hashMapOf<String, String>()
        map["dataId"] = dataId
        orderDetailViewModel?.confirmReceive(map, this)
    }

    internal fun cancelOrder(dataId :String){
        val map = hashMapOf<String, String>()
        map["dataId"] = dataId
        orderDetailViewModel?.cancelOrder(map, this)
    }

    // Each flag maps to VISIBLE or GONE, so hidden buttons take no space; OrderDetailObserver
    // picks the combination for each order status.
    internal fun setOperationBtnVisible(backgroundVisible :Boolean, confirmVisible: Boolean, cancelVisible: Boolean){
        v_background4?.visibility = if (backgroundVisible) View.VISIBLE else View.GONE
        btn_confirm?.visibility = if (confirmVisible) View.VISIBLE else View.GONE
        btn_cancel?.visibility = if (cancelVisible) View.VISIBLE else View.GONE
    }

    private fun initViewModel() {
        orderDetailViewModel = ViewModelProviders.of(this).get(OrderDetailViewModel::class.java)

        orderDetailViewModel?.orderDetailData?.observe(
            this,OrderDetailObserver(this)
        )

        // After a successful confirm the order is reloaded to show its new status; the emitted
        // value itself is ignored.
        orderDetailViewModel?.isConfirmReceive()?.observe(this, Observer {
            UiUtil.showLoading(this)
            getOrderDetail()
        })

        // Any cancel result emission closes the screen without reloading.
        orderDetailViewModel?.isCancelOrder()?.observe(this, Observer {
            finish()
        })

        orderDetailViewModel?.isComplete()?.observe(this, HideLoadingObserver)
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener {
            finish()
        }

        tv_toolbar_title?.text = getString(R.string.order_detail)

    }
}
