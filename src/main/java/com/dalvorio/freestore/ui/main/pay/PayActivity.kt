/*
 * Lets the user pay a shop an amount they type, choosing one of four payment methods. initView
 * reads the shop id from the intent, wires the amount watcher and method buttons, and calls
 * initViewModel to register observers on PayViewModel and UserInfoViewModel. initData and onResume
 * load shop and user data; the pay button posts an order through getPayOrderInfo. The order
 * observer then either runs the Alipay SDK or opens PaySuccessActivity. The fields payNum, payWay,
 * cashGiftRatio and isSetPayPwd carry state between the listeners and observers.
 */
package com.dalvorio.freestore.ui.main.pay

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.view.View
import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Permission
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.ui.main.paySuccess.PaySuccessActivity
import com.dalvorio.freestore.ui.main.recharge.PayResult
import com.dalvorio.freestore.ui.me.modifyPayPwd.ModifyPayPwdActivity
import com.dalvorio.freestore.ui.me.me.UserInfoViewModel
import com.dalvorio.freestore.utils.StringUtils
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.freestore.widgets.EditPayPwdDialog
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_pay.*
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class PayActivity : BaseActivity() {

    /**
     * Shop id from the intent extra, sent as "id" in shop info requests and as "businessId" in
     * orders and to the success screen.
     */
    private var businessId: String = ""
    /**
     * Selected method code: the four select buttons set 1 to 4, and 1 matches the button
     * highlighted in initView. The pay button and the order observer both branch on it.
     */
    private var payWay: Int = 1
    /**
     * Raw text of the amount field, replaced on every edit; each use first checks that it is a
     * positive decimal.
     */
    var payNum: String = ""
    private var viewModel: PayViewModel? = null
    /**
     * Percentage string taken from the shop's commision; it starts at "0" so the rebate is 0 until
     * shop data arrives.
     */
    private var cashGiftRatio = "0"
    var editPayPwdDialog: EditPayPwdDialog? = null
    /**
     * Set from the user's paySign. For methods 3 and 4, 1 shows the password dialog and 2 opens
     * ModifyPayPwdActivity. At -1 (before user data arrives) or any other value, the tap does
     * nothing.
     */
    var isSetPayPwd = -1
    private var userInfoViewModel: UserInfoViewModel? = null

    companion object {
        private const val BUSINESS_ID = "BUSINESS_ID"
        /**
         * With a null context the intent is built but nothing is started.
         */
        fun start(context: Context?, businessId: String) {
            val intent = Intent(context, PayActivity::class.java)
            intent.putExtra(BUSINESS_ID, businessId)
            context?.startActivity(intent)
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        //设置字体颜色为黑色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        businessId = intent.getStringExtra(BUSINESS_ID)
        initToolbar()
        initViewModel()

        et_pay_number?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Rebate is amount × ratio / 100, e.g. "200" with ratio "5" gives 1000 / 100 = "10".
            // Dividing by 100 always terminates, so divide without a scale cannot throw. Invalid
            // or non-positive input leaves the previous rebate text unchanged.
            override fun afterTextChanged(s: Editable?) {
                payNum = s.toString()
                if (StringUtils.isDecimal(payNum) && BigDecimal(payNum) > BigDecimal.ZERO) {
                    tv_back_money?.text = BigDecimal(payNum)
                        .multiply(BigDecimal(cashGiftRatio))
                        .divide(BigDecimal("100"))
                        .toPlainString()
                }
            }
        })

        // Highlights the Alipay button to match the default payWay of 1.
        selectPayWay(btn_ali_pay_select)

        btn_ali_pay_select?.setOnClickListener {
            selectPayWay(btn_ali_pay_select)
            payWay = 1
        }

        btn_we_chat_pay_select?.setOnClickListener {
            selectPayWay(btn_we_chat_pay_select)
            payWay = 2
        }

        btn_balance_pay_select?.setOnClickListener {
            selectPayWay(btn_balance_pay_select)
            payWay = 3
        }

        btn_bounty_pay_select?.setOnClickListener {
            selectPayWay(btn_bounty_pay_select)
            payWay = 4
        }

        btn_pay?.setOnClickListener {
            // Only amounts above zero are paid, as for the rebate text.
            // payNum is sent as both amount and realAmount.
            if (StringUtils.isDecimal(payNum) && BigDecimal(payNum) > BigDecimal.ZERO) {
                // Methods 1 and 2 send an order with an empty password. Methods 3 and 4 first need
                // a password through the dialog.
                when (payWay) {
                    1, 2 -> getPayOrderInfo()
                    3, 4 -> {
                        if (isSetPayPwd == 1) {
                            // Kept in a field so the order observer can dismiss it once the order
                            // succeeds.
                            editPayPwdDialog =
                                EditPayPwdDialog(this, onEditPayCompleteListener = object :
                                    EditPayPwdDialog.OnEditPayCompleteListener {
                                    override fun onEditPayComplete(pwd: String) {
                                        getPayOrderInfo(pwd)
                                    }
                                })
                            editPayPwdDialog?.show()
                        } else if (isSetPayPwd == 2) {
                            startActivity(Intent(this, ModifyPayPwdActivity::class.java))
                        }
                    }
                }
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_pay

    /**
     * The loading shown here is hidden by whichever view model's isComplete fires.
     */
    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        getPayShopInfo()
        userInfoViewModel?.getUserInfo(this)
    }

    /**
     * Coordinates come from Constant, so the request uses whatever location values it holds at
     * call time.
     */
    private fun getPayShopInfo() {
        val map = HashMap<String, String>()
        map["lon"] = Constant.locationLongitude
        map["lat"] = Constant.locationLatitude
        map["id"] = businessId

        viewModel?.getPayShopInfo(map, this)
    }

    /**
     * Reloads shop and user data on every resume, so balances and paySign are refreshed after
     * returning from ModifyPayPwdActivity or another screen.
     */
    override fun onResume() {
        super.onResume()
        getPayShopInfo()
        userInfoViewModel?.getUserInfo(this)
    }

    /**
     * payPwd defaults to empty for methods 1 and 2; the dialog passes the entered password for
     * methods 3 and 4.
     */
    fun getPayOrderInfo(payPwd: String = "") {
        UiUtil.showLoading(this)
        val map = HashMap<String, String>()
        map["businessId"] = businessId
        map["amount"] = payNum
        map["realAmount"] = payNum
        map["payType"] = payWay.toString()
        map["payPwd"] = payPwd

        viewModel?.getPayOrderInfo(map, this)
    }

    /**
     * userInfoViewModel is assigned here, so initData and onResume only fetch user info once this
     * has run; until then their ?. calls skip it.
     */
    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(PayViewModel::class.java)

        viewModel?.getPayShopInfoData()?.observe(this@PayActivity, Observer { data ->
            //设置店铺信息
            Glide.with(this@PayActivity)
                .load(data?.businessInfo?.img)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.placeholder_item_shop_image)
                        .error(R.drawable.placeholder_item_shop_image)
                )
                .into(iv_shop_logo)

            tv_shop_name?.text = data?.businessInfo?.name
            // Builds the text as score followed by the grade string. A null score prints as
            // "null", while the rating bar falls back to 0.
            tv_grade?.text = "${data?.businessInfo?.score}${App.appContext.getString(R.string.grade)}"
            rb_star?.rating = data?.businessInfo?.score ?: 0F
            tv_evaluate_num?.text =
                "${data?.businessInfo?.num}${App.appContext.getString(R.string.evaluate_num)}"
            tv_location?.text = data?.businessInfo?.tip

            // A null or empty subtitle hides the tag but keeps its layout space (INVISIBLE, not
            // GONE).
            val tag = data?.businessInfo?.subTitle

            if (tag.isNullOrEmpty()) {
                tv_tag?.visibility = View.INVISIBLE
            } else {
                tv_tag?.visibility = View.VISIBLE

                // Two spaces on each side let the background colour extend beyond the words.
                val text = "  $tag  "
                val spannableString = SpannableString(text)
                val bgColorSpan = BackgroundColorSpan(
                    ContextCompat.getColor(
                        App.appContext,
                        R.color.color_FFEEEA
                    )
                )

                // The span covers the whole padded string, including the spaces.
                spannableString.setSpan(
                    bgColorSpan,
                    0,
                    spannableString.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )

                tv_tag?.text = spannableString
            }
            tv_cash_gift?.text = "${data?.businessInfo?.commision}%"
            // Without business info the ratio is 0, so the watcher always reads a number.
            cashGiftRatio = (data?.businessInfo?.commision ?: 0).toString()

            // A missing balance or reward prints as "¥null".
            tv_balance_pay?.text = "¥${data?.userMoney?.balance?.toPlainString()}"
            tv_bounty_pay?.text = "¥${data?.userMoney?.rewards?.toPlainString()}"
        })

        // Branches on payWay as it is when the order data arrives, not on a copy saved when the
        // order was sent.
        viewModel?.getPayOrderData()?.observe(this@PayActivity, Observer { data ->
            when (payWay) {
                1 -> {
                    //支付宝支付
                    AndPermission.with(this)
                        .runtime()
                        .permission(arrayOf(Permission.READ_PHONE_STATE, Permission.WRITE_EXTERNAL_STORAGE))
                        .onGranted {
                            // payV2 runs on a new thread and its result map is handled on the main
                            // thread. The one-second delay postpones delivery of that result.
                            Observable.create(ObservableOnSubscribe<Map<String, String>> { emitter ->
                                val alipay = PayTask(this@PayActivity)
                                val result = alipay.payV2(data?.orderStr, true)
                                emitter.onNext(result)
                            })
                                .delay(1, TimeUnit.SECONDS)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(Consumer { resultMap ->
                                    val payResult = PayResult(resultMap)
                                    // Only result status "9000" opens PaySuccessActivity; any
                                    // other status shows the pay_fail toast.
                                    if ("9000" == payResult.resultStatus) {
                                        PaySuccessActivity.start(
                                            this@PayActivity,
                                            data?.giftAmount ?: "",
                                            data?.amount ?: "",
                                            businessId
                                        )
                                    } else {
                                        ToastUtil.showToast(
                                            App.appContext,
                                            getString(R.string.pay_fail)
                                        )
                                    }
                                })
                        }
                        .onDenied { }
                        .start()
                }

                // The order has already been accepted with the password, so the dialog is closed
                // and the success screen opens directly.
                3, 4 -> {
                    //余额支付

                    editPayPwdDialog?.run {
                        // Dismisses only a dialog that is still showing.
                        if (isShowing) dismiss()
                    }
                    PaySuccessActivity.start(
                        this@PayActivity,
                        data?.giftAmount ?: "",
                        data?.amount ?: "",
                        businessId
                    )
                }
            }
        })

        // Hides the loading indicator when a PayViewModel request completes.
        viewModel?.isComplete()
            ?.observe(this@PayActivity, Observer { UiUtil.hideLoading() })

        //-----------个人信息------------------
        userInfoViewModel = ViewModelProviders.of(this).get(UserInfoViewModel::class.java)

        // A null user or paySign resets isSetPayPwd to -1, which blocks methods 3 and 4.
        userInfoViewModel?.getUserData()?.observe(this@PayActivity, Observer { data ->
            isSetPayPwd = data?.data?.paySign ?: -1
        })

        // Hides the loading indicator when a user info request completes.
        userInfoViewModel?.isComplete()
            ?.observe(this@PayActivity, Observer { UiUtil.hideLoading() })
    }

    /**
     * Compares ids so exactly the passed button is selected and the other three are cleared.
     */
    private fun selectPayWay(view: View) {
        btn_ali_pay_select?.isSelected = view.id == R.id.btn_ali_pay_select
        btn_we_chat_pay_select?.isSelected = view.id == R.id.btn_we_chat_pay_select
        btn_balance_pay_select?.isSelected = view.id == R.id.btn_balance_pay_select
        btn_bounty_pay_select?.isSelected = view.id == R.id.btn_bounty_pay_select
    }

    /**
     * The left toolbar button closes the screen; the title is the pay string.
     */
    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener { finish() }
        tv_toolbar_title?.text = getString(R.string.pay)
    }
}
