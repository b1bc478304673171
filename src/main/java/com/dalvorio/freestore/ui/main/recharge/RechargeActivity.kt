/*
 * Lets the user pick a recharge amount and a payment channel, asks the view model for an order,
 * then runs the Alipay payment with the returned order string. The four preset buttons and the
 * free-amount field all write rechargeNum and move the highlight through selectChargeNum, while
 * the two channel toggles set payWay. The recharge button checks rechargeNum, shows a loading
 * indicator and calls getPayOrderInfo. The view model answers through two LiveData streams:
 * payOrderData starts the permission request and the payment, and isComplete hides the loading
 * indicator.
 */
package com.dalvorio.freestore.ui.main.recharge

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.yanzhenjie.permission.AndPermission
import com.alipay.sdk.app.PayTask
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.StringUtils
import com.dalvorio.freestore.utils.UiUtil

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.util.concurrent.TimeUnit

/**
 * @Desc: 充值页面
 */
class RechargeActivity : BaseActivity() {

    private var viewModel: RechargeViewModel? = null
    /**
     * Starts as "1000" to match the preset that initView highlights, so tapping recharge without
     * choosing anything sends 1000.
     */
    private var rechargeNum = "1000"
    // 1 支付宝 2 微信
    private var payWay = 1

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        initToolbar()
        initViewModel()
        // Only the 1000 button starts selected, and Alipay is preselected to match payWay = 1.
        selectChargeNum(findViewById(R.id.btn_recharge_1000))
        findViewById<TextView>(R.id.btn_ali_pay_select)?.isSelected = true

        findViewById<TextView>(R.id.btn_recharge_1000)?.setOnClickListener {
            selectChargeNum(findViewById(R.id.btn_recharge_1000))
            // Clearing the field fires afterTextChanged, which sets rechargeNum to ""; the next
            // line then restores the preset value, so these two steps must stay in this order.
            findViewById<EditText>(R.id.et_other_money)?.setText("")
            rechargeNum = "1000"
        }
        findViewById<TextView>(R.id.btn_recharge_500)?.setOnClickListener {
            selectChargeNum(findViewById(R.id.btn_recharge_500))
            findViewById<EditText>(R.id.et_other_money)?.setText("")
            rechargeNum = "500"
        }
        findViewById<TextView>(R.id.btn_recharge_300)?.setOnClickListener {
            selectChargeNum(findViewById(R.id.btn_recharge_300))
            findViewById<EditText>(R.id.et_other_money)?.setText("")
            rechargeNum = "300"
        }
        findViewById<TextView>(R.id.btn_recharge_100)?.setOnClickListener {
            selectChargeNum(findViewById(R.id.btn_recharge_100))
            findViewById<EditText>(R.id.et_other_money)?.setText("")
            rechargeNum = "100"
        }
        findViewById<EditText>(R.id.et_other_money)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    // The edit text's id matches none of the four preset ids, so typing any text
                    // deselects all preset buttons.
                    selectChargeNum(findViewById(R.id.et_other_money))
                }
                // Runs for empty text too, so rechargeNum always mirrors the field's current
                // content after a change, e.g. "25.5".
                rechargeNum = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // The two channel views act as a radio pair: each click selects itself, clears the other
        // and sets payWay, which is later sent as payType.
        findViewById<TextView>(R.id.btn_ali_pay_select)?.setOnClickListener {
            findViewById<TextView>(R.id.btn_ali_pay_select)?.isSelected = true
            findViewById<TextView>(R.id.btn_we_chat_pay_select)?.isSelected = false
            payWay = 1
        }
        findViewById<TextView>(R.id.btn_we_chat_pay_select)?.setOnClickListener {
            findViewById<TextView>(R.id.btn_we_chat_pay_select)?.isSelected = true
            findViewById<TextView>(R.id.btn_ali_pay_select)?.isSelected = false
            payWay = 2
        }

        findViewById<Button>(R.id.btn_recharge)?.setOnClickListener {
            // Input rejected by StringUtils.isDecimal is ignored with no message, no loading
            // indicator and no request.
            if (!StringUtils.isDecimal(rechargeNum)) return@setOnClickListener
            // BigDecimal.compareTo ignores scale, so "0.00" compares equal to zero and is dropped,
            // while "0.01" gives 1 and goes ahead.
            val flag = BigDecimal(rechargeNum).compareTo(BigDecimal.ZERO)
            // Only amounts above zero are sent.
            if (flag > 0) {
                UiUtil.showLoading(this@RechargeActivity)
                // amount is sent as the raw string, and payType is "1" or "2" taken from payWay.
                val map = HashMap<String, String>()
                map["amount"] = rechargeNum
                map["payType"] = payWay.toString()
                viewModel?.getPayOrderInfo(map, this@RechargeActivity)
            }
        }
    }


    private fun initViewModel() {
        // The view model is scoped to this activity, and the observers below are tied to its
        // lifecycle.
        viewModel = ViewModelProviders.of(this).get(RechargeViewModel::class.java)
        viewModel?.payOrderData?.observe(this,
            Observer<PayOrderData> { payOrderData ->
                AndPermission.with(this@RechargeActivity)
                    .runtime()
                    .permission(
                        arrayOf(
                            "android.permission.READ_PHONE_STATE",
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        )
                    )
                    .onGranted {
                        // payV2 blocks until the payment flow returns, so it runs on a new thread;
                        // the result waits one second and is then handed to the main thread for
                        // finish or the toast.
                        Observable.create(ObservableOnSubscribe<Map<String, String>> { emitter ->
                            val task = PayTask(this@RechargeActivity)
                            val result = task.payV2(payOrderData?.orderStr, true)
                            emitter.onNext(result)
                        })
                            .delay(1, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                //支付结果
                                val payResult = PayResult(it)
                                // PayResult wraps the map returned by payV2 and exposes its status
                                // string.
                                val resultStatus = payResult.resultStatus
                                // 判断resultStatus 为9000则代表支付成功
                                if ("9000" == resultStatus) {
                                    finish()
                                } else {
                                    ToastUtil.showToast(App.appContext, getString(R.string.pay_fail))
                                }
                            }
                    }
                    .onDenied {
                        // If the permissions are denied, no payment is started and only a toast is
                        // shown.
                        ToastUtil.showToast(App.appContext, getString(R.string.open_permission))
                    }
                    .start()

            }
        )

        viewModel?.isComplete?.observe(this,
            Observer<Boolean> {
                // isComplete is observed only to hide the loading indicator shown by the recharge
                // button; the emitted value is ignored.
                UiUtil.hideLoading()
            })


    }

    /**
     * 选中充值金额
     */
    private fun selectChargeNum(view: View) {
        // Each preset is selected only when its id equals the given view's id, so at most one
        // preset is highlighted at a time.
        findViewById<TextView>(R.id.btn_recharge_1000)?.isSelected = view.id == R.id.btn_recharge_1000
        findViewById<TextView>(R.id.btn_recharge_500)?.isSelected = view.id == R.id.btn_recharge_500
        findViewById<TextView>(R.id.btn_recharge_300)?.isSelected = view.id == R.id.btn_recharge_300
        findViewById<TextView>(R.id.btn_recharge_100)?.isSelected = view.id == R.id.btn_recharge_100
    }

    private fun initToolbar() {
        // The back button finishes the activity without any pending order being touched.
        findViewById<ImageButton>(R.id.btn_toolbar_left)?.setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.recharge)
    }

    override fun getLayoutId(): Int = R.layout.activity_recharge
}
