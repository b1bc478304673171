/*
 * Runs the checkout screen for one order. It takes the order id, product type and amount from the
 * launching intent, lets the user choose a payment method, and submits the payment through
 * PayProductViewModel. The shared payWay field controls two things: what the pay button sends, and
 * how the payProduct response is handled. Methods 1, 2 and 5 need the payment password state that
 * user info reports. Method 3 submits without a password and then passes the returned order string
 * to the Alipay SDK. User and wallet info are loaded in initData and again in onResume, so the
 * password state and balances stay current.
 */
package com.dalvorio.freestore.ui.me.payProduct

import android.Manifest
import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View

import com.alipay.sdk.app.PayTask
import com.yanzhenjie.permission.AndPermission
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.main.recharge.PayResult
import com.dalvorio.freestore.ui.me.me.UserInfoViewModel
import com.dalvorio.freestore.ui.me.modifyPayPwd.ModifyPayPwdActivity
import com.dalvorio.freestore.ui.me.payProductSuccess.PayProductSuccessActivity
import com.dalvorio.freestore.ui.me.wallet.WalletViewModel
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.freestore.widgets.EditPayPwdDialog

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_pay_product.*

import java.util.HashMap
import java.util.concurrent.TimeUnit

class PayProductActivity : BaseActivity() {
    private var payProductViewModel: PayProductViewModel? = null
    private var userInfoViewModel: UserInfoViewModel? = null
    private var walletViewModel: WalletViewModel? = null

    /**
     * Read from the intent, defaulting to 1. It picks the layout branch below and is passed on to
     * the success screen.
     */
    private var productType = 1
    private var orderId = ""
    /**
     * Appended to the price text and to every pay button label, and forwarded to the success
     * screen.
     */
    private var payMoney = ""
    /**
     * Stays -1 until user info arrives. A value of 1 opens the password dialog and 2 opens the
     * password setup screen. Any other value makes the pay button do nothing for methods 1, 2 and
     * 5.
     */
    private var isSetPayPwd = -1
    /**
     * Set by the click handlers: 3 for the Alipay button, 1 for balance, 2 for bounty and 5 for
     * cash gift. It is read both when building the request and when the response arrives.
     */
    private var payWay = 1
    /**
     * Kept as a field so the completion listener can dismiss the same dialog instance it belongs
     * to.
     */
    var editPayPwdDialog: EditPayPwdDialog? = null

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        }
        productType = intent.getIntExtra(PRODUCT_TYPE, 1)
        orderId = intent.getStringExtra(ORDER_ID)
        payMoney = intent.getStringExtra(PAY_MONEY)

        initToolbar()
        initViewModel()

        /*** 选择支付宝 **/
        btn_ali_pay_select?.setOnClickListener {
            selectPayWay(btn_ali_pay_select)
            payWay = 3
            btn_pay.text = getString(R.string.ali_pay_way) + payMoney
        }

        /*** 钱包余额支付 **/
        btn_balance_pay_select?.setOnClickListener {
            selectPayWay(btn_balance_pay_select)
            payWay = 1
            btn_pay.text = getString(R.string.balance_pay) + payMoney
        }

        /***  奖励金额支付  **/
        btn_bounty_pay_select?.setOnClickListener {
            selectPayWay(btn_bounty_pay_select)
            payWay = 2
            btn_pay.text = getString(R.string.bounty_pay) + payMoney
        }

        /***   赠品奖励支付  **/
        btn_cash_gift_pay_select?.setOnClickListener {
            selectPayWay(btn_cash_gift_pay_select)
            payWay = 5
            btn_pay.text = getString(R.string.cash_gift_pay) + payMoney
        }

        //商品类型
        when (productType) {
            // The span covers the fixed offsets 4 to 5, so the character it shrinks to 70% depends
            // on the length of the need_pay string.
            1 -> {
                val price =
                    SpannableString(getString(R.string.need_pay) + "\uffe5" + payMoney)
                price.setSpan(
                    RelativeSizeSpan(0.7f),
                    4,
                    5,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )

                tv_price?.text = price

                // Type 1 hides the gift option and preselects Alipay, matching what the Alipay
                // click handler does.
                group_cash_gift_pay?.visibility = View.GONE

                selectPayWay(btn_ali_pay_select)
                payWay = 3
                btn_pay.text = getString(R.string.ali_pay_way) + payMoney
            }
            2 -> {
                val price =
                    SpannableString(getString(R.string.need_pay) + getString(R.string.gift) + payMoney)
                price.setSpan(
                    RelativeSizeSpan(0.7f),
                    4,
                    5,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )

                tv_price?.text = price

                // Type 2 leaves only the cash gift option visible and preselects it. Any other
                // product type selects no button, but payWay keeps its default of 1.
                group_ali_pay?.visibility = View.GONE
                group_balance_pay?.visibility = View.GONE
                group_bounty_pay?.visibility = View.GONE

                selectPayWay(btn_cash_gift_pay_select)
                payWay = 5
                btn_pay.text = getString(R.string.cash_gift_pay) + payMoney
            }

        }


        btn_pay?.setOnClickListener {
            when (payWay) {
                // These methods draw on account funds, so they go through the password check that
                // isSetPayPwd drives.
                1, 2, 5 -> {
                    if (isSetPayPwd == 1) {
                        // A new dialog is built on each tap. Its listener dismisses it first and
                        // then submits with the entered password.
                        editPayPwdDialog =
                            EditPayPwdDialog(this@PayProductActivity,
                                object : EditPayPwdDialog.OnEditPayCompleteListener {
                                    override fun onEditPayComplete(pwd: String) {
                                        if (editPayPwdDialog != null && editPayPwdDialog?.isShowing!!) {
                                            editPayPwdDialog?.dismiss()
                                        }
                                        payProduct(pwd)
                                    }
                                })
                        editPayPwdDialog?.show()
                    } else if (isSetPayPwd == 2) {
                        // No password is set yet. When the user returns, onResume reloads user
                        // info, which updates isSetPayPwd.
                        startActivity(
                            Intent(this@PayProductActivity, ModifyPayPwdActivity::class.java)
                        )
                    }
                }
                3 -> {
                    // Alipay needs no account password, so an empty payPwd is sent.
                    payProduct("")
                }
                else -> {
                }
            }
        }
    }

    override fun initData() {
        super.initData()
        userInfoViewModel?.getUserInfo(this)
        walletViewModel?.getWalletInfo(this)
    }

    /**
     * Also reloads in onResume, so balances and the password state refresh after returning from
     * another screen.
     */
    override fun onResume() {
        super.onResume()
        userInfoViewModel?.getUserInfo(this)
        walletViewModel?.getWalletInfo(this)
    }

    /**
     * Builds the request with all values as strings, for example orderId, "3" and "" for Alipay.
     * The result arrives later through the payProduct observer in initViewModel, not as a return
     * value.
     */
    fun payProduct(payPassword: String) {
        val map: HashMap<String, String> = HashMap()
        map["orderId"] = orderId
        map["payWay"] = payWay.toString()
        map["payPwd"] = payPassword

        payProductViewModel?.payProduct(map, this)
    }

    @SuppressLint("SetTextI18n")
    private fun initViewModel() {
        payProductViewModel =
            ViewModelProviders.of(this).get(PayProductViewModel::class.java)
        // payWay is read when the response arrives, not when the request is sent. For 3, the
        // response's alipay string, or "" if it is absent, goes to the SDK. For any other method
        // the response is treated as success.
        payProductViewModel?.payProduct?.observe(this, Observer { data ->
            when (payWay) {
                3 -> {
                        payALi(data?.data?.alipay ?: "")
                }
                else -> PayProductSuccessActivity.start(this, payMoney, orderId, productType)
            }
        })
        payProductViewModel?.isComplete()?.observe(this, Observer { UiUtil.hideLoading() })

        userInfoViewModel = ViewModelProviders.of(this).get(UserInfoViewModel::class.java)
        userInfoViewModel?.userData?.observe(this, Observer { data ->
            isSetPayPwd = data?.data?.paySign ?: -1
        })
        userInfoViewModel?.isComplete()?.observe(this, Observer { UiUtil.hideLoading() })

        walletViewModel = ViewModelProviders.of(this).get(WalletViewModel::class.java)
        // toPlainString shows amounts without exponent notation before they are formatted into the
        // balance labels.
        walletViewModel?.walletData?.observe(this, Observer { data ->
            tv_balance_pay?.text =
                String.format(getString(R.string.balance_yuan), data?.data?.balance?.toPlainString())

            tv_bounty_pay?.text =
                String.format(getString(R.string.bounty_yuan), data?.data?.rewards?.toPlainString())

            tv_cash_gift_pay?.text =
                String.format(
                    getString(R.string.cash_gift_yuan),
                    data?.data?.gitfRewards?.toPlainString()
                )
        })

        walletViewModel?.isComplete()?.observe(this, Observer { UiUtil.hideLoading() })
    }

    private fun payALi(key: String) {
        // Asks for phone-state and storage permissions first. If they are denied, nothing happens
        // and no message is shown.
        AndPermission.with(this).runtime()
            .permission(
                arrayOf(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            )
            .onGranted {
                Observable.create(ObservableOnSubscribe<Map<String, String>> { e ->
                    val alipay = PayTask(this)
                    // payV2 blocks until the Alipay flow ends, so it runs on a new thread. The
                    // result map is delivered on the main thread after a one-second delay.
                    val result = alipay.payV2(key, true)
                    e.onNext(result)
                }).delay(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { result ->
                        val payResult = PayResult(result)
                        //"9000" 为支付成功，其他状态值则为支付失败
                        if ("9000" == payResult.resultStatus) {
                            // Only status "9000" opens the success screen. Every other status
                            // shows the pay_fail toast and leaves the user on this screen.
                            PayProductSuccessActivity.start(
                                this,
                                payMoney,
                                orderId,
                                productType
                            )
                        } else {
                            ToastUtil.showToast(
                                App.appContext,
                                getString(R.string.pay_fail)
                            )
                        }
                    }
            }
            .onDenied { }
            .start()
    }

    /**
     * Marks only the button whose id matches the given view as selected, so exactly one option
     * looks chosen. Example: passing btn_bounty_pay_select selects it and deselects the other
     * three.
     */
    private fun selectPayWay(view: View) {
        btn_ali_pay_select?.isSelected = view.id == R.id.btn_ali_pay_select
        btn_balance_pay_select?.isSelected = view.id == R.id.btn_balance_pay_select
        btn_bounty_pay_select?.isSelected = view.id == R.id.btn_bounty_pay_select
        btn_cash_gift_pay_select?.isSelected = view.id == R.id.btn_cash_gift_pay_select
    }

    private fun initToolbar() {
        custom_toolbar?.setBackgroundColor(
            ContextCompat.getColor(App.appContext, R.color.colorWhite)
        )
        // The left toolbar button simply closes the screen.
        btn_toolbar_left?.setOnClickListener { finish() }
        tv_toolbar_title?.text = getString(R.string.free_checkout_counter)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_pay_product
    }

    companion object {
        private const val ORDER_ID = "ORDER_ID"
        private const val PRODUCT_TYPE = "PRODUCT_TYPE"
        private const val PAY_MONEY = "PAY_MONEY"

        /**
         * Puts the three values under the keys above. Note the argument order: orderId,
         * productType, payMoney. If context is null, nothing is started.
         */
        fun start(context: Context?, orderId: String, productType: Int, payMoney: String) {
            val intent = Intent(context, PayProductActivity::class.java)
            intent.putExtra(ORDER_ID, orderId)
            intent.putExtra(PRODUCT_TYPE, productType)
            intent.putExtra(PAY_MONEY, payMoney)
            context?.startActivity(intent)
        }
    }
}
