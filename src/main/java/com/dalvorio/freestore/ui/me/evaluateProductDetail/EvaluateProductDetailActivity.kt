/*
 * Shows one evaluation in detail. The launcher passes an id in the intent; initView reads it and
 * wires the ViewModel, and initData then shows a loading dialog and requests the data. The
 * observer fills in the reviewer's face, nickname, rating, time and text, plus the product icon,
 * name and joined sku. It also fills up to eight thumbnails, each of which opens a full-size
 * browser over all the images. A second observer hides the loading dialog when the ViewModel
 * reports completion. The request goes through the ViewModel that initViewModel sets, so initView
 * has to run first, or the ?. call sends nothing.
 */
package com.dalvorio.freestore.ui.me.evaluateProductDetail

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.imagebrowser.Mango
import com.dalvorio.imagebrowser.MultiplexImage
import kotlinx.android.synthetic.main.activity_evaluate_product_detail.*

class EvaluateProductDetailActivity : BaseActivity() {

    companion object {
        private const val PRODUCT_ID = "PRODUCT_ID"
        /**
         * The id given here is stored under PRODUCT_ID and read back in initView; with a null
         * context nothing is started.
         */
        fun start(context: Context?, orderId: String) {
            val intent = Intent(context, EvaluateProductDetailActivity::class.java)
            intent.putExtra(PRODUCT_ID, orderId)
            context?.startActivity(intent)
        }
    }

    private var evaluateProductDetailViewModel: EvaluateProductDetailViewModel? = null

    private var productId = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_evaluate_product_detail
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // The light status bar flag, which gives dark icons, exists only from API 23 (M), so older
        // versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // This reads back the value that start() put in; until then the field holds an empty
        // string.
        productId = intent.getStringExtra(PRODUCT_ID)

        initToolbar()

        initViewModel()
    }

    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        getEvaluateProductDetailData()
    }

    /**
     * 网络请求数据
     */
    private fun getEvaluateProductDetailData() {
        val map: HashMap<String, String> = HashMap()
        // The id from the intent is sent under the key dataId.
        map["dataId"] = productId
        evaluateProductDetailViewModel?.getEvaluateProductDetailData(map, this)
    }

    /**
     * 初始化ViewModel
     */
    private fun initViewModel() {
        evaluateProductDetailViewModel = ViewModelProviders.of(this).get(EvaluateProductDetailViewModel::class.java)

        evaluateProductDetailViewModel?.evaluateProductDetailData?.observe(
            this,
            object : Observer<EvaluateProductDetailData> {
                override fun onChanged(response: EvaluateProductDetailData?) {
                    Glide.with(this@EvaluateProductDetailActivity)
                        .load(response?.data?.face)
                        .apply(
                            RequestOptions()
                                .placeholder(R.drawable.placeholder_face)
                                .error(R.drawable.placeholder_face)
                        )
                        .into(iv_user_head)
                    tv_user_phone?.text = response?.data?.nick
                    // A missing score shows as zero stars.
                    rb_star?.rating = response?.data?.score ?: 0.0F
                    tv_time?.text = response?.data?.time
                    tv_content?.text = response?.data?.content
                    tv_name?.text = response?.data?.name

                    val stringBuilder = StringBuilder()
                    // Joins the sku values with a literal x between them, so ["Red", "XL", "2"]
                    // becomes "RedxXLx2"; with no sku the text is empty.
                    response?.data?.sku?.forEachIndexed { index, string ->
                        if (index == 0) {
                            stringBuilder.append(string)
                        } else {
                            stringBuilder.append("x$string")
                        }
                    }
                    tv_product_type?.text = stringBuilder.toString()

                    Glide.with(this@EvaluateProductDetailActivity)
                        .load(response?.data?.icon)
                        .apply(
                            RequestOptions().placeholder(R.drawable.placeholder_item_evaluate_image)
                                .error(R.drawable.placeholder_item_evaluate_image)
                        )
                        .into(iv_product)

                    // 用来展示的图片列表
                    val list = ArrayList<ImageView>()
                    list.add(iv_image1)
                    list.add(iv_image2)
                    list.add(iv_image3)
                    list.add(iv_image4)
                    list.add(iv_image5)
                    list.add(iv_image6)
                    list.add(iv_image7)
                    list.add(iv_image8)

                    // 用来查看大图的图片列表
                    val imagesList = ArrayList<MultiplexImage>()
                    // Every image goes into the browser list, including any after the eighth, so
                    // the full-size view can page through all of them even though only eight get
                    // thumbnails.
                    response?.data?.imgs?.forEach {
                        imagesList.add(MultiplexImage(it, 1))
                    }

                    // 没有图片的时候隐藏两个group
                    val size = response?.data?.imgs?.size ?: 0
                    // With more than four images both rows are shown; for example, 6 images show
                    // both rows, 3 show only the first, and 0 hide both.
                    if (size > 4) {
                        group_images_line1.visibility = View.VISIBLE
                        group_images_line2.visibility = View.VISIBLE
                    } else {
                        if ((response?.data?.imgs?.size ?: 0) > 0) {
                            group_images_line1.visibility = View.VISIBLE
                            group_images_line2.visibility = View.GONE
                        } else {
                            group_images_line1.visibility = View.GONE
                            group_images_line2.visibility = View.GONE
                        }
                    }

                    response?.data?.imgs?.forEachIndexed { index, string ->
                        // 最多使用8个ImageView显示数据
                        if (index < 8) {
                            // Only views that receive an image are made visible here; the others
                            // keep the visibility they already had.
                            list[index].visibility = View.VISIBLE
                            Glide.with(this@EvaluateProductDetailActivity)
                                .load(string)
                                .apply(
                                    RequestOptions().placeholder(R.drawable.placeholder_item_evaluate_image)
                                        .error(R.drawable.placeholder_item_evaluate_image)
                                )
                                .into(list[index])
                            // index is captured for each view, so tapping the third thumbnail
                            // opens the browser at position 2 over the full imagesList.
                            list[index].setOnClickListener {
                                Mango.setImages(imagesList)
                                Mango.setPosition(index)
                                Mango.open(this@EvaluateProductDetailActivity)
                            }
                        }
                    }
                }
            }
        )

        // Any posted value, true or not, hides the loading dialog shown in initData.
        evaluateProductDetailViewModel?.isComplete()?.observe(this, object : Observer<Boolean>{
            override fun onChanged(complete: Boolean?) {
                UiUtil.hideLoading()
            }
        })

    }

    /**
     * 初始化标题栏
     */
    private fun initToolbar() {
        custom_toolbar?.setBackgroundColor(ContextCompat.getColor(App.appContext, R.color.colorWhite))
        btn_toolbar_left?.setOnClickListener {
            finish()
        }
        tv_toolbar_title?.text = getString(R.string.evaluate_detail)
    }

}
