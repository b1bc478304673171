/*
 * Shows the screen that follows a successful payment. A caller opens it through start, which packs
 * three strings into the intent as extras. initView reads them back under the same keys and writes
 * the amount and the cash-gift text into the layout. The evaluate button passes the stored
 * business id on to EditEvaluateActivity, and the toolbar back button just finishes the screen.
 */
package com.dalvorio.freestore.ui.main.paySuccess

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.main.editEvaluate.EditEvaluateActivity

/**
 * @Desc: 支付成功页<br>
 */
class PaySuccessActivity : BaseActivity() {
    /**
     * These hold the extras read in initView; they start empty so they have a value before
     * initView runs.
     */
    private var cashGift = ""
    private var payAmount = ""
    private var businessId = ""

    /**
     * start and initView both use these keys, so changing one changes both the writer and the
     * reader of the extras.
     */
    companion object {
        const val CASH_GIFT = "CASH_GIFT"
        const val PAY_AMOUNT = "PAY_AMOUNT"
        const val BUSINESS_ID = "BUSINESS_ID"
        fun start(context: Context?, cashGift: String, payAmount: String, businessId: String) {
            val intent = Intent(context, PaySuccessActivity::class.java)
            intent.putExtra(CASH_GIFT, cashGift)
            intent.putExtra(PAY_AMOUNT, payAmount)
            intent.putExtra(BUSINESS_ID, businessId)
            // With a null context the intent is still built, but nothing is started.
            context?.startActivity(intent)
        }
    }


    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // The light status bar flag exists only from API 23 (M); on older versions the status bar
        // icons keep their default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        cashGift = intent.getStringExtra(CASH_GIFT)
        payAmount = intent.getStringExtra(PAY_AMOUNT)
        businessId = intent.getStringExtra(BUSINESS_ID)
        initToolbar()
        findViewById<TextView>(R.id.tv_rmb)?.text = payAmount
        findViewById<TextView>(R.id.tv_cash_gift_num)?.text = cashGift
        // businessId is read when the button is tapped, by which time initView has already filled
        // it from the intent.
        findViewById<Button>(R.id.btn_evaluate)?.setOnClickListener {
            EditEvaluateActivity.start(
                context = this@PaySuccessActivity,
                businessId = businessId
            )
        }
    }

    private fun initToolbar() {
        findViewById<ImageButton>(R.id.btn_toolbar_left)?.setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.pay_success)
    }

    override fun getLayoutId(): Int = R.layout.activity_pay_success
}
