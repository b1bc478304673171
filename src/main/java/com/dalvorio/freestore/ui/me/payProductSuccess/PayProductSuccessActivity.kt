/*
 * Confirmation screen shown after a payment. start() packs the amount, business id and product
 * type into an Intent, and initView reads them back to show the price and a type label. The
 * complete button returns to MainActivity and clears the screens above it.
 */
package com.dalvorio.freestore.ui.me.payProductSuccess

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
import com.dalvorio.freestore.ui.home.main.MainActivity

class PayProductSuccessActivity : BaseActivity() {

    private var payAmount = ""
    private var businessId = ""
    /**
     * The values 1 and 2 choose the label in initView, and 1 is also the fallback when the extra
     * is absent.
     */
    private var productType = 1

    companion object {
        const val PAY_AMOUNT = "PAY_AMOUNT"
        const val BUSINESS_ID = "BUSINESS_ID"
        /**
         * Unlike the other two keys, this one is not visible outside the class.
         */
        private const val PRODUCT_TYPE = "PRODUCT_TYPE"
        fun start(context: Context?, payAmount: String, businessId: String, productType: Int) {
            // A null context makes start a no-op.
            context ?: return
            val intent = Intent(context, PayProductSuccessActivity::class.java)
            intent.putExtra(PAY_AMOUNT, payAmount)
            intent.putExtra(BUSINESS_ID, businessId)
            intent.putExtra(PRODUCT_TYPE, productType)
            context?.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_pay_product_success
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //将状态栏文字颜色改为黑色
            val decorView: View = window.decorView
            // Plain assignment replaces any system UI flags set earlier with just this one.
            decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        payAmount = intent.getStringExtra(PAY_AMOUNT)
        businessId = intent.getStringExtra(BUSINESS_ID)
        productType = intent.getIntExtra(PRODUCT_TYPE, 1)

        //初始化ToolBar
        initToolbar()
        //显示标签
        when(productType){
            // Any type other than 1 or 2 leaves the label text as the layout defines it.
            1->{
                findViewById<TextView>(R.id.tv_rmb_tag)?.text = getString(R.string.rmb_tag)
            }
            2->{
                findViewById<TextView>(R.id.tv_rmb_tag)?.text = getString(R.string.gift)
            }
        }

        //显示价格
        findViewById<TextView>(R.id.tv_rmb)?.text = payAmount

        //设置点击完成回调
        findViewById<Button>(R.id.btn_complete)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@PayProductSuccessActivity, MainActivity::class.java)
                intent.putExtra("OPEN_STORE", false)
                // With both flags, an existing MainActivity in the task receives this intent
                // through onNewIntent instead of being recreated. The activities above it, this
                // one included, are finished.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        })
    }

    private fun initToolbar(){
        // INVISIBLE, unlike GONE, keeps the button's space, so the title does not shift.
        findViewById<ImageButton>(R.id.btn_toolbar_left)?.visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_toolbar_title)?.text = getString(R.string.pay_success)
    }
}
