/*
 * Shows the confirmation screen after a product evaluation and sends the user either back or on to
 * the evaluation detail. Callers open it through start with an order id, which initView reads from
 * the Intent. The toolbar back button and the back-to-main button only close the screen, while the
 * see-evaluation button passes the same id on to the detail screen.
 */
package com.dalvorio.freestore.ui.me.evaluateProductSuccess

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View

import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.me.evaluateProductDetail.EvaluateProductDetailActivity
import kotlinx.android.synthetic.main.activity_evluate_product_success.*

class EvaluateProductSuccessActivity : BaseActivity() {
    companion object {
        private const val ORDER_ID: String = "ORDER_ID"
        fun start(context: Context?, orderId: String) {
            val intent = Intent(context, EvaluateProductSuccessActivity::class.java)
            intent.putExtra(ORDER_ID, orderId)
            // With a null context no screen is started.
            context?.startActivity(intent)
        }
    }

    private var orderId: String = ""
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        //将状态栏的字体颜色改成黑色！
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // Reads the id that start stored under ORDER_ID.
        orderId = intent.getStringExtra(ORDER_ID)

        initToolbar()

        tv_back_main?.setOnClickListener {
            finish()
        }

        tv_see_evaluate?.setOnClickListener {
            EvaluateProductDetailActivity.start(this, orderId)
            // Finishing here removes this screen from the back stack, so leaving the detail screen
            // does not return to it.
            finish()
        }
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener {
            finish()
        }
        tv_toolbar_title?.text = getString(R.string.evaluate_product_success)
    }

    override fun getLayoutId(): Int = R.layout.activity_evluate_product_success
}
