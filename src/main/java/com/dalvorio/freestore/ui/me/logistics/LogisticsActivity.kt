/*
 * Displays the courier name, tracking number and dispatch time for one order, and lets the user
 * copy the tracking number. The order id comes in as an Intent extra and is sent as dataId through
 * LogisticsViewModel. The response comes back through the view model's logisticsData LiveData. A
 * loading indicator is shown when the request starts and hidden when the view model signals
 * completion through isComplete(). The view model is assigned in initViewModel, and getLogistics
 * depends on that assignment.
 */
package com.dalvorio.freestore.ui.me.logistics

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.UiUtil
import kotlinx.android.synthetic.main.activity_logistics.*

class LogisticsActivity : BaseActivity() {

    companion object {
        private const val ORDER_ID = "ORDER_ID"

        fun start(context: Context?, orderId: String) {
            val intent = Intent(context, LogisticsActivity::class.java)
            intent.putExtra(ORDER_ID, orderId)
            context?.startActivity(intent)
        }
    }

    // Null until initViewModel runs. getLogistics reaches it through a safe call, so a request
    // made before then is skipped silently.
    private var logisticsViewModel: LogisticsViewModel? = null

    private var orderId = ""
    // Filled only from a response that carries data. Until then it is empty and the copy button
    // does nothing.
    private var logisticsNum = ""

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // Dark status bar icons on the light toolbar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        orderId = intent.getStringExtra(ORDER_ID)
        initToolbar()
        initViewModel()

        btn_copy?.setOnClickListener {
            copyLogisticsNumber(logisticsNum)
        }
    }

    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        getLogistics()
    }

    private fun getLogistics() {
        // The order id is sent under the key dataId.
        val bodyMap: HashMap<String, String> = HashMap()
        bodyMap["dataId"] = orderId

        logisticsViewModel?.getLogistics(bodyMap, this)
    }

    private fun initViewModel() {
        logisticsViewModel = ViewModelProviders.of(this).get(LogisticsViewModel::class.java)

        logisticsViewModel?.logisticsData?.observe(this, Observer { logistics ->
            logistics?.let {
                // A response without a data body leaves the labels and the stored number
                // unchanged.
                it.data?.let { data ->
                    tv_express_company?.text = App.appContext.getString(R.string.logistics_company) + data.name
                    tv_express_number?.text = App.appContext.getString(R.string.logistics_number) + data.orderNo
                    tv_send_time?.text = App.appContext.getString(R.string.delivery_time) + data.time
                    // A missing tracking number becomes empty, which copyLogisticsNumber treats as
                    // nothing to copy.
                    logisticsNum = data.orderNo ?: ""
                }
            }
        })

        // Loading is hidden only when the view model posts to isComplete(), which it does from the
        // request's onComplete.
        logisticsViewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
        })
    }

    private fun copyLogisticsNumber(number: String) {
        if (number.isEmpty()) return
        val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val mClipData = ClipData.newPlainText("walletAddress", number)
        // Replaces whatever the clipboard held with the tracking number as plain text.
        cmb?.primaryClip = mClipData
        ToastUtil.showToast(App.appContext, getString(R.string.success))
    }

    private fun initToolbar() {
        custom_toolbar?.setBackgroundColor(ContextCompat.getColor(App.appContext, R.color.colorWhite))
        btn_toolbar_left?.setOnClickListener { finish() }
        tv_toolbar_title?.text = getString(R.string.logistics)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_logistics
    }
}
