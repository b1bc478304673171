/*
 * Shows one product in a single RecyclerView that stacks three vlayout sections through one
 * DelegateAdapter: top info, evaluations and image details. initView reads the product id and type
 * from the intent, wires the buttons and the scroll listener, and creates both ViewModels.
 * initData then requests the product detail and the service number, and the user info only when a
 * token exists. LiveData observers store the latest detail in productDetailData, fill the adapters
 * and drive two flows: add-to-cart, and buy-now, where the buyNow result triggers cartSettle and
 * the settle result opens ConfirmOrderActivity. Loading dialogs opened before requests close only
 * when isComplete emits.
 */
package com.dalvorio.freestore.ui.store.productDetail

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View

import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.VirtualLayoutManager
import com.alibaba.android.vlayout.layout.LinearLayoutHelper
import com.alibaba.android.vlayout.layout.SingleLayoutHelper
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.me.evaluateProductDetail.EvaluateProductDetailActivity
import com.dalvorio.freestore.ui.me.me.UserInfoViewModel
import com.dalvorio.freestore.ui.shoppingCart.confirmOrder.ConfirmOrderActivity
import com.dalvorio.freestore.ui.store.evaluateProductListActivity.EvaluateProductListActivity
import com.dalvorio.freestore.ui.store.evaluateProductListActivity.EvaluateProductListBodyData
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.freestore.widgets.SelectProductStandardDialog
import com.dalvorio.freestore.widgets.ServiceNumberDialog
import kotlinx.android.synthetic.main.activity_product_detail.*
import kotlin.math.abs

class ProductDetailActivity : BaseActivity() {

    /**
     * Read from the intent in initView. It is sent as goodsId for detail, cart and buy requests,
     * and as dataId for collect requests.
     */
    private var productId: String = ""
    /**
     * Sent as "area" in every request and handed to the top info adapter, the standard dialog and
     * ConfirmOrderActivity.
     */
    private var productType: Int = 1
    private var productDetailViewModel: ProductDetailViewModel? = null
    private var delegateAdapter: DelegateAdapter? = null
    private var topInfoAdapter: ProductDetailTopInfoAdapter? = null
    private var evaluateAdapter: ProductDetailEvaluateAdapter? = null
    private var imageContentAdapter: ProductDetailImageContentAdapter? = null
    private var selectProductStandardDialog: SelectProductStandardDialog? = null
    /**
     * Holds the latest detail response and stays null until the first one arrives. The standard
     * dialog changes its attr on close, and buyNow reads that attr.
     */
    private var productDetailData: ProductDetailData? = null
    /**
     * Saved by the buyNowData observer before cartSettle runs, so the ids are still available when
     * cartSettleProductListData later opens ConfirmOrderActivity.
     */
    private var cartSettleIds: String = ""
    /**
     * Stays empty until serviceNumData delivers non-null data, so customer service taps do nothing
     * before then.
     */
    private var serviceNumber: String = ""
    private var viewModel: UserInfoViewModel? = null

    companion object {
        private const val PRODUCT_ID = "PRODUCT_ID"
        private const val PRODUCT_TYPE = "PRODUCT_TYPE"
        /**
         * The context is nullable; with null, the intent is built but no activity starts.
         */
        fun start(
            context: Context?,
            productId: String,
            productType: Int
        ) {
            val intent = Intent(context, ProductDetailActivity::class.java)
            // This screen sends the product id as goodsId and dataId.
            intent.putExtra(PRODUCT_ID, productId)
            intent.putExtra(PRODUCT_TYPE, productType)
            context?.startActivity(intent)
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_product_detail
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older devices keep the
        // default status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // 获取productId
        productId = intent.getStringExtra(PRODUCT_ID)
        // Falls back to 1 when the extra is absent.
        productType = intent.getIntExtra(PRODUCT_TYPE, 1)
        // 初始化toolbar
        initToolbar()
        // 初始化viewModel
        initViewModel()


        //添加到购物车
        btn_add_shopping_cart?.setOnClickListener {
            // Opens the standard dialog without a login check; the token is checked only when the
            // dialog's add-cart button is pressed.
            openSelectStandardDialog()
        }
        //立即购买
        btn_buy_now?.setOnClickListener {
            // Buy-now needs a token. With one, it buys a quantity of 1 using the currently stored
            // attr, and loading stays open until isComplete emits.
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(this)
            } else {
                UiUtil.showLoading(this)
                buyNow()
            }
        }
        //购物车
        btn_shopping_cart?.setOnClickListener {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is reused and
            // the activities above it are finished. OPEN_STORE rides along in the intent.
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("OPEN_STORE", true)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)

        }
        //客服电话
        btn_customer_service?.setOnClickListener {
            if (serviceNumber.isNotEmpty()) {
                ServiceNumberDialog(this, serviceNumber, this).show()
            }
        }


        //初始化product相关listView
        val virtualLayoutManager = VirtualLayoutManager(this)
        rv_list?.layoutManager = virtualLayoutManager
        delegateAdapter = DelegateAdapter(virtualLayoutManager)
        //头部信息布局
        val singleLayoutHelper1 = SingleLayoutHelper()
        // Gives this section exactly one item, so the top info occupies adapter position 0.
        singleLayoutHelper1.itemCount = 1
        topInfoAdapter = ProductDetailTopInfoAdapter(singleLayoutHelper1, this, productType)
        topInfoAdapter?.setOnItemClickListener(object :
            ProductDetailTopInfoAdapter.OnItemClickListener {
            override fun onSelectStandardClick() {
                openSelectStandardDialog()
            }

            // true calls addCollect, false calls delectCollect; either way a logged-out user is
            // sent to login instead.
            override fun onCollectClick(isCollect: Boolean) {
                if (Constant.appToken.isEmpty()) {
                    LoginActivity.startLogin(this@ProductDetailActivity)
                } else {
                    UiUtil.showLoading(this@ProductDetailActivity)
                    if (isCollect) {
                        addCollect()
                    } else {
                        delectCollect()
                    }
                }
            }

        })
        topInfoAdapter?.onItemClickListener
        // The order sections are added fixes their positions: top info 0, evaluations 1, images
        // from 2. The toolbar tabs scroll to these positions.
        delegateAdapter?.addAdapter(topInfoAdapter)

        //商品评价
        val singleLayoutHelper2 = SingleLayoutHelper()
        // A single item here puts the evaluation section at position 1.
        singleLayoutHelper2.itemCount = 1
        evaluateAdapter = ProductDetailEvaluateAdapter(singleLayoutHelper2, this)
        evaluateAdapter?.setOnItemClickListener(object : ProductDetailEvaluateAdapter.OnItemClickListener {
            override fun onAllEvaluateClick() {
                EvaluateProductListActivity.start(this@ProductDetailActivity, productId)
            }

            override fun onEvaluateDetailClick(value: EvaluateProductListBodyData) {
                EvaluateProductDetailActivity.start(this@ProductDetailActivity, value.dataID.toString())
            }

        })
        delegateAdapter?.addAdapter(evaluateAdapter)

        //图文详情
        val linearLayoutHelper = LinearLayoutHelper()
        // LinearLayoutHelper lays out one row per image that refreshData supplies, starting at
        // position 2.
        imageContentAdapter = ProductDetailImageContentAdapter(linearLayoutHelper, this)
        delegateAdapter?.addAdapter(imageContentAdapter)
        rv_list?.adapter = delegateAdapter
        rv_list?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layout = recyclerView.layoutManager
                val topView = layout?.getChildAt(0)
                // Fades the toolbar only while the top info view is the first attached child. Its
                // top is 0 at rest and negative when scrolled. With a height of 600 and top -150,
                // alpha is 0.25; at top 0, alpha is 0, the toolbar is hidden and the lone back
                // button shows.
                if (topView != null && topView.id == R.id.cl_product_detail_top_info_container) {
                    val distance = topView.top
                    val toolbarAlpha = abs(distance.toFloat() / topView.height)

                    v_toolbar_bg?.alpha = toolbarAlpha
                    v_custom_status_bar.alpha = toolbarAlpha

                    // The isShown checks change visibility only on the state change, not on every
                    // scroll event.
                    if (toolbarAlpha == 0f && custom_toolbar != null && custom_toolbar.isShown) {
                        custom_toolbar?.visibility = View.INVISIBLE
                    } else if (toolbarAlpha != 0f && custom_toolbar != null && !custom_toolbar.isShown) {
                        custom_toolbar?.visibility = View.VISIBLE
                    }

                    if (toolbarAlpha == 0f && btn_single_back != null && !btn_single_back.isShown) {
                        btn_single_back?.visibility = View.VISIBLE
                    } else if (toolbarAlpha != 0f && btn_single_back != null && btn_single_back.isShown) {
                        btn_single_back?.visibility = View.INVISIBLE
                    }
                } else {
                    // Once the top info has scrolled off, the toolbar stays fully opaque with its
                    // own back button, and the lone back button is hidden.
                    v_toolbar_bg?.alpha = 1f
                    v_custom_status_bar?.alpha = 1f
                    if (custom_toolbar != null && !custom_toolbar.isShown) {
                        custom_toolbar?.visibility = View.VISIBLE
                    }
                    if (btn_single_back != null && btn_single_back.isShown) {
                        btn_single_back?.visibility = View.INVISIBLE
                    }
                }
            }
        })
    }


    /**
     * Uses the ViewModels made in initViewModel; if they were null, the ?. calls would silently
     * skip every request.
     */
    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        getProductDetail()
        getServiceNum()
        // User info feeds only the cart count badge, so it is requested only for logged-in users.
        if (Constant.appToken.isNotEmpty()) {
            viewModel?.getUserInfo(this)
        }
    }

    /**
     * 获取商品详情
     */
    private fun getProductDetail() {
        // The same goodsId and area pair identifies the product in the detail, cart and buy
        // requests.
        val params = HashMap<String, String>()
        params.put("goodsId", productId)
        params.put("area", productType.toString())
        productDetailViewModel?.getProductDetail(params, this)
    }

    /**
     * 添加购物车接口
     */
    private fun addCart(num: String, attrs: String) {
        // num and attrs come from the dialog callback, which passes them in the reverse order; the
        // call site swaps them back.
        val params = HashMap<String, String>()
        params.put("goodsId", productId)
        params.put("area", productType.toString())
        params.put("num", num)
        params.put("attrs", attrs)
        productDetailViewModel?.addCart(params, this)
    }

    /**
     * 立即购买接口
     */
    private fun buyNow() {
        val params = HashMap<String, String>()
        params["goodsId"] = productId
        params["area"] = productType.toString()
        params["num"] = 1.toString()
        // attrs is whatever the dialog last wrote on close, or an empty string if the dialog was
        // never closed.
        params["attrs"] = productDetailData?.data?.attr ?: ""
        productDetailViewModel?.buyNow(params, this)
    }

    /**
     * 立即购买确认订单接口
     */
    private fun cartSettle(cartIds: String) {
        // cartIds comes from the buy-now response, not from the shopping cart screen.
        val params = HashMap<String, String>()
        params.put("cartIds", cartIds)
        params.put("area", productType.toString())
        productDetailViewModel?.cartSettle(params, this)
    }

    /**
     * 添加收藏
     */
    private fun addCollect() {
        val params = HashMap<String, String>()
        params.put("dataId", productId)
        params.put("area", productType.toString())
        productDetailViewModel?.addCollect(params, this)
    }

    /**
     * 取消收藏
     */
    private fun delectCollect() {
        val params = HashMap<String, String>()
        params.put("dataId", productId)
        params.put("area", productType.toString())
        productDetailViewModel?.delectCollect(params, this)
    }

    /**
     * 获取客服电话
     */
    private fun getServiceNum() {
        // The service number request takes no parameters.
        productDetailViewModel?.getServiceNumber(HashMap(), this)
    }


    /**
     * @方法名: openSelectStandardDialog
     * @方法解释: 打开“选择基础属性”弹窗
     */
    private fun openSelectStandardDialog() {
        // Does nothing until the detail has loaded. Each call builds a fresh dialog from the
        // current productDetailData.
        if (productDetailData != null) {
            selectProductStandardDialog =
                SelectProductStandardDialog(this, productDetailData, productType)
            selectProductStandardDialog?.setOnAddCartClickListener(object :
                SelectProductStandardDialog.OnAddCartClickListener {
                override fun onAddCartClick(attrs: String, num: String) {
                    if (Constant.appToken.isEmpty()) {
                        LoginActivity.startLogin(this@ProductDetailActivity)
                    } else {
                        UiUtil.showLoading(this@ProductDetailActivity)
                        //添加购物车
                        addCart(num, attrs)
                    }
                }

                override fun onCloseClick(attrs: String) {
                    // Writes the chosen attrs back into the shared detail and re-renders the top
                    // info, so the selection is shown and later used by buyNow.
                    productDetailData?.data?.attr = attrs
                    topInfoAdapter?.setData(productDetailData)
                }

            })
            selectProductStandardDialog?.show()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initViewModel() {
        //初始化商品详情viewModel
        productDetailViewModel = ViewModelProviders.of(this).get(ProductDetailViewModel::class.java)
        // 设置商品详情
        productDetailViewModel?.productDetail?.observe(this, Observer {
            productDetailData = it
            topInfoAdapter?.setData(it)
            evaluateAdapter?.setData(it)
            // An absent image list clears the detail section by passing an empty list.
            imageContentAdapter?.refreshData(it?.data?.descImgs ?: arrayListOf())
        })
        // 添加购物车回调
        productDetailViewModel?.isAdd()?.observe(this, Observer {
            // Any emission counts as success: a toast, the dialog dismissed if open, and user info
            // refetched so the cart badge updates.
            ToastUtil.showToast(this, getString(R.string.added_cart))
            if (selectProductStandardDialog != null && selectProductStandardDialog!!.isShowing) {
                selectProductStandardDialog?.dismiss()
            }
            //更新购物车数量
            viewModel?.getUserInfo(this)
        })
        // 立即购买接口
        productDetailViewModel?.buyNowData?.observe(this, Observer {
            // The buy-now response data is kept as the cart id string and immediately settled; its
            // result arrives in the next observer.
            cartSettleIds = it?.data.toString()
            this.cartSettle(it?.data.toString())
        })
        // 立即购买获取确认订单商品回显
        productDetailViewModel?.cartSettleProductListData?.observe(this, Observer {
            // The end of the buy-now chain, which hands the settled products, area and saved cart
            // ids to the order screen.
            ConfirmOrderActivity.start(this, it, productType, cartSettleIds)
        })
        // 隐藏loading加载框
        productDetailViewModel?.isComplete()?.observe(this, Observer {
            // The only place loading is hidden, so each showLoading relies on the ViewModel
            // emitting isComplete.
            UiUtil.hideLoading()
        })
        // 获取客服电话
        productDetailViewModel?.serviceNumData?.observe(this, Observer {
            if (it != null) {
                // A null response or null data leaves the previous serviceNumber unchanged.
                it.data?.let { number -> serviceNumber = number }
            }
        })

        //更新用户信息
        viewModel = ViewModelProviders.of(this).get(UserInfoViewModel::class.java)
        viewModel?.userData?.observe(this, Observer {
            // The badge shows hot plus gift counts, with missing values as 0. Hot 2 and gift 3
            // show "5"; a total of 0 hides the badge, though its text is still set to "0".
            val hotCount = it?.data?.hotCartCount ?: 0
            val giftCount = it?.data?.giftCartCount ?: 0
            val cartCount = hotCount + giftCount

            tv_shopping_cart_num?.visibility = if (cartCount > 0) View.VISIBLE else View.INVISIBLE
            tv_shopping_cart_num?.text = cartCount.toString()

        })
    }

    /**
     * 初始化toolbar
     */
    private fun initToolbar() {
        //重新设置状态栏的高度
        SizeUtil.resetCustomStatusBarHeight(App.appContext, v_custom_status_bar)
        //修改toolbar中间的tab:商品，评价、详情
        //商品评价
        tv_toolbar_title?.text = getString(R.string.evaluate)
        // The center tab is labeled evaluate and jumps to position 1, the evaluation section.
        tv_toolbar_title?.setOnClickListener {
            rv_list?.scrollToPosition(1)
        }
        tv_toolbar_title_left?.text = getString(R.string.product)
        tv_toolbar_title_left?.setOnClickListener {
            // The left tab, labeled product, jumps to position 0, the top info.
            rv_list?.scrollToPosition(0)
        }
        tv_toolbar_title_right?.text = getString(R.string.detail)
        tv_toolbar_title_right?.setOnClickListener {
            // The right tab, labeled detail, jumps to position 2, the first image row.
            rv_list?.scrollToPosition(2)
        }

        //toolbar的点击事件
        btn_toolbar_left?.setImageResource(R.drawable.orange_back)
        // Both back buttons finish the screen; the scroll listener decides which one is visible.
        btn_toolbar_left?.setOnClickListener { finish() }

        //图片布局的返回按钮
        btn_single_back?.setOnClickListener { finish() }
    }


}
