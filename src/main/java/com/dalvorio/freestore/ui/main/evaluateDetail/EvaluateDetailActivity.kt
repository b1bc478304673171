/*
 * Shows the details of one review. start() puts an EvaluateDetailData into the Intent, and
 * initView reads it back to fill the toolbar, avatar, name, star rating, time and text. It then
 * shows up to eight photo slots arranged in two rows. Tapping a photo hands the whole photo list
 * and the tapped index to Mango to open it. The data field is set once in initView and is read
 * again later by the click listeners.
 */
package com.dalvorio.freestore.ui.main.evaluateDetail

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.imagebrowser.Mango
import com.dalvorio.imagebrowser.MultiplexImage
import kotlinx.android.synthetic.main.activity_eavluate_detail.*

class EvaluateDetailActivity : BaseActivity() {

    // This is null when the extra is missing or is not an EvaluateDetailData. Every read below
    // uses safe calls, so the screen then shows empty fields and no photos.
    private var mEvaluateDetailData: EvaluateDetailData? = null

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Dark status-bar icons need API 23 or higher.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // as? gives null instead of throwing when the extra has another type.
        mEvaluateDetailData = intent.getSerializableExtra(EVALUATE_DETAIL_DATA) as? EvaluateDetailData

        initToolbar()

        Glide.with(this@EvaluateDetailActivity)
            .load(mEvaluateDetailData?.face)
            .apply(RequestOptions().placeholder(R.drawable.placeholder_face).error(R.drawable.placeholder_face))
            .into(iv_user_head)
        tv_user_phone?.text = mEvaluateDetailData?.name
        // Missing data shows zero stars.
        rb_star?.rating = mEvaluateDetailData?.score ?: 0f
        tv_time?.text = mEvaluateDetailData?.time
        tv_content?.text = mEvaluateDetailData?.content

        val imageViews = arrayListOf(
            iv_image1,
            iv_image2,
            iv_image3,
            iv_image4,
            iv_image5,
            iv_image6,
            iv_image7,
            iv_image8
        )

        // Built from every image URL, not only the first eight, so the browser can reach all of
        // them.
        val multiplexImages = arrayListOf<MultiplexImage>()
        mEvaluateDetailData?.imgs?.forEach {
            multiplexImages.add(
                MultiplexImage(it, 1)
            )
        }

        // Each row holds four slots. For example, 6 images shows both rows, 3 shows only the first
        // row, and 0 hides both.
        if ((mEvaluateDetailData?.imgs?.size ?: 0) > 4) {
            group_images_line1.visibility = View.VISIBLE
            group_images_line2.visibility = View.VISIBLE
        } else if ((mEvaluateDetailData?.imgs?.size ?: 0) > 0) {
            group_images_line1.visibility = View.VISIBLE
            group_images_line2.visibility = View.GONE
        } else {
            group_images_line1.visibility = View.GONE
            group_images_line2.visibility = View.GONE
        }

        // The layout has only eight image slots
        mEvaluateDetailData?.imgs?.indices?.filter {
            // Dropping indices of 8 and above keeps imageViews[imgPosition] inside the list.
            it < 8
        }?.forEach { imgPosition ->
            imageViews[imgPosition].visibility = View.VISIBLE
            Glide.with(this@EvaluateDetailActivity)
                .load(mEvaluateDetailData?.imgs?.get(imgPosition))
                .apply(
                    RequestOptions().placeholder(R.drawable.placeholder_item_evaluate_image)
                        .error(R.drawable.placeholder_item_evaluate_image)
                )
                .into(imageViews[imgPosition])
            // Each listener captures its own imgPosition, so a slot opens the browser at its own
            // image.
            imageViews[imgPosition].setOnClickListener {
                Mango.setImages(multiplexImages)
                Mango.setPosition(imgPosition)
                // Inside this lambda, this still refers to the activity.
                Mango.open(this)
            }
        }
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener {
            finish()
        }
        tv_toolbar_title?.text = getString(R.string.evaluate_detail)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_eavluate_detail
    }

    companion object {

        private const val EVALUATE_DETAIL_DATA = "EVALUATE_DETAIL_DATA"

        /**
         * The data travels as a Serializable extra under EVALUATE_DETAIL_DATA.
         */
        fun start(context: Context?, evaluateDetailData: EvaluateDetailData) {
            val intent = Intent(context, EvaluateDetailActivity::class.java)
            intent.putExtra(EVALUATE_DETAIL_DATA, evaluateDetailData)
            // Nothing starts when context is null.
            context?.startActivity(intent)
        }
    }
}
