/*
 * Wallet screen that shows three amounts from WalletViewModel and links to recharge, the bounty
 * and cash-gift lists, wallet details and a QR-code payment flow. initViewModel subscribes to the
 * wallet LiveData and to a completion signal. initData shows a loading indicator and fetches,
 * onResume fetches again on each return, and the completion observer hides the indicator. The pay
 * button launches a zxing scan, whose result comes back through onActivityResult, where a JSON
 * payload with a non-empty code opens PayActivity.
 */
package com.dalvorio.freestore.ui.me.wallet

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat

import com.google.zxing.integration.android.IntentIntegrator
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.main.pay.PayActivity
import com.dalvorio.freestore.ui.main.recharge.RechargeActivity
import com.dalvorio.freestore.ui.me.bounty.BountyListActivity
import com.dalvorio.freestore.ui.me.cashGift.CashGiftListActivity
import com.dalvorio.freestore.ui.me.walletDetail.WalletDetailActivity
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.activity_wallet.*

import org.json.JSONException
import org.json.JSONObject

class WalletActivity : BaseActivity() {

    private var viewModel: WalletViewModel? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_wallet
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        initToolbar()

        initViewModel()

        btn_recharge?.setOnClickListener {
            startActivity(Intent(this , RechargeActivity::class.java))
        }
        btn_bounty?.setOnClickListener {
            startActivity(Intent(this , BountyListActivity::class.java))
        }
        btn_cash_gift?.setOnClickListener {
            startActivity(Intent(this , CashGiftListActivity::class.java))
        }
        btn_pay?.setOnClickListener {
            // The scan runs as a separate activity started for a result. Nothing else happens here
            // after initiateScan; the outcome arrives in onActivityResult.
            val intentIntegrator = IntentIntegrator(this)
            intentIntegrator.setOrientationLocked(false)//不锁定扫描方向
            intentIntegrator.setBeepEnabled(false)//关闭扫描成功的「哔哔」声
            intentIntegrator.setPrompt(getString(R.string.hint_scan))
            intentIntegrator.initiateScan()//初始化扫描
        }

    }


    override fun initData() {
        super.initData()
        // Only this first fetch shows loading; the isComplete observer hides it.
        UiUtil.showLoading(this)

        viewModel?.getWalletInfo(this)
    }

    override fun onResume() {
        super.onResume()

        // This refetches each time the screen comes back to the foreground, for example after a
        // recharge, so the shown amounts stay current; no spinner is shown here.
        viewModel?.getWalletInfo(this)
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(WalletViewModel::class.java)
        viewModel?.getWalletData()?.observe(this, Observer {
            // toPlainString writes the amount without exponent notation, so a value held as 1E+3
            // shows as 1000. A null wallet or field sets null text, which the TextView shows as
            // empty.
            tv_rmb?.text = it?.data?.totalAmount?.toPlainString()
            tv_bounty_number?.text = it?.data?.rewards?.toPlainString()
            tv_cash_gift_number?.text = it?.data?.gitfRewards?.toPlainString()
        })
        viewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
        })

    }

    private fun initToolbar() {
        SizeUtil.resetCustomToolbarMarginTop(App.appContext, custom_toolbar)

        btn_toolbar_left?.setImageResource(R.drawable.left_white)
        btn_toolbar_left?.setOnClickListener {
            finish()
        }
        tv_toolbar_title?.setTextColor(ContextCompat.getColor(App.appContext , R.color.colorWhite))
        tv_toolbar_title?.text = getString(R.string.my_wallet)
        // The right-hand bill icon opens the wallet detail screen.
        btn_toolbar_right_image?.setImageResource(R.drawable.bill)
        btn_toolbar_right_image?.setOnClickListener {
            startActivity(Intent(this , WalletDetailActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseActivityResult returns null for results that do not belong to the zxing scan
        // request, so other activity results pass through untouched. contents is null when the
        // user leaves the scanner without a result.
        val res = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (res != null) {
            if (res.contents != null) {
                //解析二维码内容，取出code后跳转支付页面
                // A code whose content is not JSON is ignored.
                val json = try { JSONObject(res.contents) } catch (e: JSONException) { return }
                // For example, {"code":"A1"} opens PayActivity with "A1", while {"code":""} or an
                // object with no code key does nothing. getString also turns a number into text,
                // so {"code":12} passes "12".
                if (json.has("code")) {
                    val code = json.getString("code")
                    if (code.isNotEmpty()) {
                        PayActivity.start(this, json.getString("code"))
                    }
                }
            }
        }
    }
}
