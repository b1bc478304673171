/*
 * Shows one shop's details in a single RecyclerView built from three stacked vlayout sections: an
 * image header, an info block with phone, map and review actions, and a linear list of reviews.
 * The shop id arrives as an intent extra set by start. initView wires the views and adapters, and
 * initData asks ShopDetailViewModel for the shop and, when a token exists, WalletViewModel for the
 * balance. LiveData observers push the loaded shop into all three adapters and keep it in
 * shopDetailData, which the click handlers and the scroll listener read later. The charge and pay
 * buttons send the user to login whenever Constant.appToken is empty.
 */
package com.dalvorio.freestore.ui.main.shopDetail

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.hepler.ShopDetailBottomAdapter
import com.dalvorio.freestore.hepler.ShopDetailMiddleAdapter
import com.dalvorio.freestore.hepler.ShopDetailTopAdapter
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.main.evaluate.EvaluateListActivity
import com.dalvorio.freestore.ui.main.evaluateDetail.EvaluateDetailActivity
import com.dalvorio.freestore.ui.main.evaluateDetail.EvaluateDetailData
import com.dalvorio.freestore.ui.main.pay.PayActivity
import com.dalvorio.freestore.ui.main.recharge.RechargeActivity
import com.dalvorio.freestore.ui.me.wallet.WalletViewModel
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil
import java.util.HashMap

class ShopDetailActivity:BaseActivity() {
    companion object {
        private const val BUSINESS_ID = "BUSINESS_ID"
        /**
         * The context may be null; the safe call then skips startActivity, so nothing opens.
         */
        fun start(context: Context?,businessId:String){
            val intent = Intent(context,ShopDetailActivity::class.java)
            intent.putExtra(BUSINESS_ID,businessId)
            context?.startActivity(intent)
        }
    }
    private var viewModel: ShopDetailViewModel? = null
    private var delegateAdapter: DelegateAdapter?=null
    private var shopDetailTopAdapter:ShopDetailTopAdapter?=null
    private var shopDetailMiddleAdapter:ShopDetailMiddleAdapter?=null
    private var shopDetailBottomAdapter:ShopDetailBottomAdapter?=null
    private var walletViewModel: WalletViewModel?=null
    private var businessId = ""
    /**
     * Stays null until the first shopDetailData emission, so the click handlers return early and
     * the toolbar title stays empty until the shop has loaded.
     */
    private var shopDetailData:ShopDetailData?=null
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        businessId = intent.getStringExtra(BUSINESS_ID)
        // The light status bar flag exists only from API 23. Assigning it replaces every other
        // systemUiVisibility flag on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.decorView.systemUiVisibility = option
        }
        initToolbar()
        // Creates both view models and their observers; initData's requests go through safe calls
        // and do nothing while these are still null.
        initViewModel()
        findViewById<TextView>(R.id.btn_charge)?.setOnClickListener {
            if (Constant.appToken.isEmpty()){
                LoginActivity.startLogin(this)
            }else{
                startActivity(Intent(this,RechargeActivity::class.java))
            }
        }
        findViewById<TextView>(R.id.btn_pay)?.setOnClickListener {
            if (Constant.appToken.isEmpty()){
                LoginActivity.startLogin(this)
            }else{
                PayActivity.start(this,businessId)
            }
        }
        // Logged-out users never see a balance; only the walletData observer makes these views
        // visible again.
        if (Constant.appToken.isEmpty()){
            findViewById<TextView>(R.id.tv_balance_title)?.visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_balance)?.visibility = View.INVISIBLE
        }
        val layoutManager = VirtualLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_list)?.layoutManager = layoutManager
        // Sections appear in the order they are added to the DelegateAdapter: top images, middle
        // info, then bottom reviews.
        delegateAdapter = DelegateAdapter(layoutManager)
        val singleLayoutHelper = SingleLayoutHelper()
        // Each SingleLayoutHelper holds exactly one item, so the top and middle adapters each
        // render one whole block.
        singleLayoutHelper.setItemCount(1)
        shopDetailTopAdapter = ShopDetailTopAdapter(singleLayoutHelper,this)
        delegateAdapter?.addAdapter(shopDetailTopAdapter)

        val singleLayoutHelper2 = SingleLayoutHelper()
        singleLayoutHelper2.setItemCount(1)
        shopDetailMiddleAdapter = ShopDetailMiddleAdapter(singleLayoutHelper2)
        shopDetailMiddleAdapter?.setOnItemClickListener(object : ShopDetailMiddleAdapter.OnItemClickListener{
            override fun onPhoneClick() {
                val phone = shopDetailData?.data?.mobile
                if (phone.isNullOrEmpty()){
                    return
                }
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                val data = Uri.parse("tel:$phone")
                val intent = Intent(Intent.ACTION_DIAL,data)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                this@ShopDetailActivity.startActivity(intent)
            }

            override fun onLocationClick() {
                if (shopDetailData?.data?.lat.isNullOrEmpty()){
                    return
                }
                if (shopDetailData?.data?.lon.isNullOrEmpty()){
                    return
                }
                val intent = Intent()
                // Builds a map deep link from the shop's latitude, longitude and name. Both
                // coordinates were checked as non-empty above, so neither is null here.
                intent.data = Uri.parse("baidumap://map/marker?location=${shopDetailData?.data?.lat},${shopDetailData?.data?.lon}" +
                        "&title=${shopDetailData?.data?.name}&src=andr.baidu.openAPIdemo")
                // The link is started only if some installed app can handle it, so a missing map
                // app leaves the tap with no effect.
                if (intent.resolveActivity(this@ShopDetailActivity.packageManager) != null) {
                    this@ShopDetailActivity.startActivity(intent)
                }
            }

            override fun onEvaluateClick() {
                // A null id falls back to an empty string, so the review list still opens.
                val id = shopDetailData?.data?.businessId ?: ""
                EvaluateListActivity.start(this@ShopDetailActivity,id)
            }

        })
        delegateAdapter?.addAdapter(shopDetailMiddleAdapter)

        // LinearLayoutHelper lays out one row per review, so the number of rows follows the size
        // of the assets list.
        val linearLayoutHelper = LinearLayoutHelper()
        shopDetailBottomAdapter = ShopDetailBottomAdapter(linearLayoutHelper,this)
        shopDetailBottomAdapter?.setOnItemClickListener(object : ShopDetailBottomAdapter.OnItemClickListener{
            override fun onItemClick(value: EvaluateDetailData) {
                EvaluateDetailActivity.start(this@ShopDetailActivity,value)
            }
        })
        delegateAdapter?.addAdapter(shopDetailBottomAdapter)
        findViewById<RecyclerView>(R.id.rv_list)?.adapter = delegateAdapter
        findViewById<RecyclerView>(R.id.rv_list)?.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lm = recyclerView.layoutManager
                val itemView = lm?.getChildAt(0)
                // Only the first attached child is checked; the fade runs while that child is
                // still the header container.
                if (itemView?.id == R.id.cl_top_container){
                    // Fade the toolbar in as the top item scrolls out of view
                    val alpha = -itemView.top/(itemView.height).toFloat()
                    findViewById<View>(R.id.v_toolbar_bg)?.alpha = alpha
                    findViewById<View>(R.id.v_custom_status_bar).alpha = alpha
                    // The text is cleared only when non-empty, so repeated scroll frames do not
                    // keep resetting it while the header is visible.
                    if(!findViewById<TextView>(R.id.tv_toolbar_title)?.text.isNullOrEmpty()){
                        findViewById<TextView>(R.id.tv_toolbar_title)?.text = ""
                    }


                }else{
                    findViewById<View>(R.id.v_toolbar_bg)?.alpha = 1f
                    findViewById<View>(R.id.v_custom_status_bar)?.alpha = 1f
                    // Once the header is gone the toolbar becomes opaque and shows the shop name;
                    // it stays blank if the shop has not loaded yet.
                    if(findViewById<TextView>(R.id.tv_toolbar_title)?.text.isNullOrEmpty()){
                        findViewById<TextView>(R.id.tv_toolbar_title)?.text = shopDetailData?.data?.name
                    }
                }
            }
        })
    }

    override fun initData() {
        super.initData()
        // The loading dialog is hidden by either view model's isComplete observer, whichever fires
        // first.
        UiUtil.showLoading(this)
        val params = HashMap<String,String>()
        params["businessId"] = businessId
        viewModel?.getShopDetail(params,this)
        if(Constant.appToken.isNotEmpty()){
            walletViewModel?.getWalletInfo(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the balance every time the screen returns to the foreground, such as after
        // coming back from RechargeActivity.
        if(Constant.appToken.isNotEmpty()){
            walletViewModel?.getWalletInfo(this)
        }
    }

    override fun getLayoutId() = R.layout.activity_shop_detail

    private fun initViewModel(){
        viewModel = ViewModelProviders.of(this).get(ShopDetailViewModel::class.java)
        walletViewModel = ViewModelProviders.of(this).get(WalletViewModel::class.java)
        viewModel?.shopDetailData?.observe(this, Observer {
            shopDetailData = it
            // A null response or missing list gives the adapters empty lists rather than null.
            shopDetailTopAdapter?.setData(it?.data?.descImg ?: arrayListOf())
            // The middle adapter receives the raw data object and may be given null.
            shopDetailMiddleAdapter?.setData(it?.data)
            shopDetailBottomAdapter?.setData(it?.data?.assets ?: arrayListOf())
        })
        viewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
        })
        walletViewModel?.walletData?.observe(this, Observer {
            // Any wallet emission reveals the balance views, which were hidden for logged-out
            // users.
            findViewById<TextView>(R.id.tv_balance_title)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_balance)?.visibility = View.VISIBLE
            // toPlainString writes the balance without exponent notation.
            findViewById<TextView>(R.id.tv_balance)?.text = it?.data?.balance?.toPlainString()
        })
        walletViewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
        })
    }

    private fun initToolbar(){
        // Sizes the custom status bar view; the scroll listener then fades it together with the
        // toolbar background.
        SizeUtil.resetCustomStatusBarHeight(App.appContext,findViewById(R.id.v_custom_status_bar))
        findViewById<ImageButton>(R.id.btn_toolbar_left).setImageResource(R.drawable.orange_back)
        findViewById<ImageButton>(R.id.btn_toolbar_left)?.setOnClickListener {
            finish()
        }
    }
}
