/*
 * Collects a refund request for one order: a typed reason plus up to three photos. The caller
 * passes order type, order state and order id as extras, which initView reads before wiring three
 * image slots, their delete buttons and the submit button. initData then asks ApplyRefundViewModel
 * for the order detail, and the LiveData observers set up in initViewModel fill the header and
 * product list. Without photos, submit sends the refund at once. With photos, it compresses and
 * uploads them first, and the upload observer then sends the refund with the returned values;
 * selectPhotos is the state that album results, deletes, previews and uploads all share.
 */
package com.dalvorio.freestore.ui.me.applyRefund

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.hepler.EasyPhotoGlideEngine
import com.dalvorio.freestore.ui.main.editEvaluate.PhotosData
import com.dalvorio.freestore.ui.me.orderDetail.OrderDetailData
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.imagebrowser.Mango
import com.dalvorio.imagebrowser.MultiplexImage

import id.zelory.compressor.Compressor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_apply_refund.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ApplyRefundActivity : BaseActivity() {


    companion object {

        private const val PARAM_ORDER_TYPE = "paramOrderType"
        private const val PARAM_ORDER_STATE = "paramOrderState"
        private const val ORDER_ID = "ORDER_ID"

        /**
         * The context is nullable; with null the intent is built but nothing is started. Each
         * extra uses a companion key that initView reads back.
         */
        fun start(context: Context?, paramOrderType: Int, paramOrderState: Int, orderId: String) {
            val intent = Intent(context, ApplyRefundActivity::class.java)
            intent.putExtra(PARAM_ORDER_TYPE, paramOrderType)
            intent.putExtra(PARAM_ORDER_STATE, paramOrderState)
            intent.putExtra(ORDER_ID, orderId)
            context?.startActivity(intent)
        }
    }

    private var orderId = ""
    /**
     * Both stay -1 when the extra is missing, a value that matches no branch in initView or the
     * detail observer, so the status and price text are then never set.
     */
    private var paramOrderType: Int = -1
    private var paramOrderState: Int = -1
    private var applyRefundViewModel: ApplyRefundViewModel? = null
    private var applyRefundAdapter: ApplyRefundAdapter? = null

    /**
     * ivImages and ivDeletes are parallel, one entry per slot in the same order, and refreshPhotos
     * indexes ivDeletes with ivImages' index, so both must keep the same size.
     */
    private val ivImages = mutableListOf<ImageView>()
    private val ivDeletes = mutableListOf<ImageView>()
    /**
     * Slot i shows selectPhotos[i], so deleting or reselecting reorders the slots too.
     */
    private var selectPhotos = mutableListOf<Photo>()
    /**
     * Holds the compressed parts for the current submission, filled one part per photo by
     * compressAndUpdateImages.
     */
    private val updateImageFiles = mutableListOf<MultipartBody.Part>()

    override fun getLayoutId(): Int = R.layout.activity_apply_refund

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //设置状态栏字体颜色为黑色
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        orderId = intent.getStringExtra(ORDER_ID)
        paramOrderType = intent.getIntExtra(PARAM_ORDER_TYPE, -1)
        paramOrderState = intent.getIntExtra(PARAM_ORDER_STATE, -1)

        initToolbar()
        initViewModel()

        rv_list?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        applyRefundAdapter = ApplyRefundAdapter(this)
        rv_list?.adapter = applyRefundAdapter

        // States 1 to 7 each pick one label appended to the status prefix; any other value leaves
        // the layout's text unchanged.
        when (paramOrderState) {
            1 -> tv_order_status?.text = getString(R.string.order_status) + getString(R.string.wait_pay)
            2 -> tv_order_status?.text = getString(R.string.order_status) + getString(R.string.wait_send_order)
            3 -> tv_order_status?.text = getString(R.string.order_status) + getString(R.string.wait_receive_order)
            4 -> tv_order_status?.text = getString(R.string.order_status) + getString(R.string.received_product)
            5 -> tv_order_status?.text = getString(R.string.order_status) + getString(R.string.applying_refund)
            6 -> tv_order_status?.text = getString(R.string.order_status) + getString(R.string.refuned)
            7 -> tv_order_status?.text = getString(R.string.order_status) + getString(R.string.canceled)
        }

        ivImages.add(iv_update_image1)
        ivImages.add(iv_update_image2)
        ivImages.add(iv_update_image3)

        ivDeletes.add(iv_delete1)
        ivDeletes.add(iv_delete2)
        ivDeletes.add(iv_delete3)

        // A slot is selected only when refreshPhotos put a photo in it, so tapping a filled slot
        // previews all photos starting at that slot, while tapping any other slot opens the album
        // with the current selection preset, capped at 3 and without GIFs. The album result comes
        // back through onActivityResult.
        ivImages.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                //已选图片则预览，否则打开相册选择
                if (it.isSelected) {
                    val multiplexImages = mutableListOf<MultiplexImage>()
                    selectPhotos.forEach { photo ->
                        multiplexImages.add(MultiplexImage(photo.path, 1))
                    }
                    Mango.setImages(multiplexImages)

                    Mango.setPosition(index)
                    Mango.open(this)
                } else {
                    EasyPhotos.createAlbum(this, true, EasyPhotoGlideEngine.getInstance())
                        .setFileProviderAuthority("com.dalvorio.freestore.provider")
                        .setSelectedPhotos(selectPhotos as java.util.ArrayList<Photo>)
                        .setGif(false)
                        .setCount(3)
                        .setPuzzleMenu(false)
                        .start(1000)
                }
            }
        }

        ivDeletes.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                // Taps on an empty slot are ignored. Removing shifts later photos down: with three
                // photos, deleting slot 0 moves the other two into slots 0 and 1, and slot 2
                // becomes the add placeholder.
                if (index < selectPhotos.size) {
                    selectPhotos.removeAt(index)
                    refreshPhotos()
                }
            }
        }

        btn_submit?.setOnClickListener {
            applyRefund()
        }
    }

    override fun initData() {
        super.initData()
        // The loading shown here is hidden by the isComplete observer.
        UiUtil.showLoading(this)
        getOrderDetail()
    }

    private fun getOrderDetail() {
        val map = HashMap<String, String>()
        map.put("dataId", orderId)
        applyRefundViewModel?.getOrderDetail(map, this)
    }

    private fun applyRefund() {
        // The reason is trimmed, so input of only spaces counts as empty and sends nothing.
        var reason = et_refund_info?.text?.trim().toString()
        if (reason.isEmpty()) {
            ToastUtil.showToast(this, getString(R.string.input_refund_info))
        } else {
            UiUtil.showLoading(this)
            val map = HashMap<String, String>()
            map.put("dataId", orderId)
            map.put("reason", reason)
            // With photos, the upload observer sends the request with "imgs" once they are uploaded.
            if (selectPhotos.isEmpty()) {
                applyRefundViewModel?.applyRefund(map, this)
            } else {
                // Clearing first keeps parts from an earlier, failed attempt out of this upload.
                updateImageFiles.clear()
                compressAndUpdateImages(0)
            }
        }
    }

    /**
     * Compresses the selected photos one at a time, starting at index 0. Each step appends one
     * part to updateImageFiles. After the last photo, or the third, the whole list is uploaded
     * once. Submitting with photos starts the chain after clearing updateImageFiles.
     */
    private fun compressAndUpdateImages(index: Int) {
        // Guards the recursion so an out-of-range index does nothing, including a call with no
        // photos selected.
        if (index < 0 || index >= selectPhotos.size) {
            return
        }
        // Each photo is scaled to fit 720 by 1280 at quality 90 on the io scheduler. Results
        // return on the main thread, so appends to updateImageFiles and the next step run one
        // after another there.
        Compressor(this)
            .setMaxWidth(720)
            .setMaxHeight(1280)
            .setQuality(90)
            .compressToFileAsFlowable(File(selectPhotos[index].path))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ file ->
                //根据上面返回的文件作为参数，获取对应的RequestBody
                val body = RequestBody.create(MediaType.parse("image/jpeg"), file)
                //将RequestBody封装成MultipartBody.Part对象
                val part = MultipartBody.Part.createFormData("files", file.name, body)
                updateImageFiles.add(part)
                val nextIndex = index + 1
                // Stops at three parts or at the end of the list. With two photos: index 0 gives
                // next 1, which is below both limits, so it recurses; index 1 gives next 2, which
                // is not below the size, so the two parts are uploaded.
                if (nextIndex < 3 && nextIndex < selectPhotos.size) {
                    compressAndUpdateImages(nextIndex)
                } else {
                    // All parts go up together under the form name "files"; the result arrives
                    // through the photosData observer.
                    applyRefundViewModel?.upLoadMultiImage(updateImageFiles, this)
                }
            }, {
                // A compression error only hides the loading; the chain stops, so nothing is
                // uploaded and no refund is sent.
                UiUtil.hideLoading()
            })
    }

    private fun initViewModel() {
        applyRefundViewModel = ViewModelProviders.of(this).get(ApplyRefundViewModel::class.java)
        applyRefundViewModel?.orderDetailData?.observe(this, Observer { orderDetailData ->
            if (orderDetailData != null) {
                // With no data in the response, nothing on the screen changes.
                orderDetailData.data?.let { data ->
                    tv_order_number?.text = getString(R.string.order_number) + data.orderNo
                    tv_order_time?.text = getString(R.string.buy_time) + data.time

                    when (paramOrderType) {
                        1 -> {
                            val price = SpannableString("￥" + data.amount)
                            // The span makes the first character 70 percent size: the currency
                            // sign for type 1, and the first character of the gift label for type
                            // 2.
                            price.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            tv_price?.text = price
                        }
                        2 -> {
                            val price = SpannableString(App.appContext.getString(R.string.gift) + data.amount)
                            price.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                            tv_price?.text = price
                        }
                    }

                    applyRefundAdapter?.setProductType(paramOrderType)
                    applyRefundAdapter?.refreshData(data.goods)
                }
            }
        })

        applyRefundViewModel?.photosData?.observe(this, Observer { photosData ->
            var map = HashMap<String, String>()
            map.put("dataId", orderId)
            map.put("reason", et_refund_info?.text?.trim().toString())
            val stringBuilder = StringBuilder()
            // Values are joined with semicolons, so ["a","b","c"] becomes "a;b;c"; with null data
            // "imgs" is sent empty.
            photosData?.data?.forEachIndexed { index, item ->
                if (index == 0) {
                    stringBuilder.append(item)
                } else {
                    stringBuilder.append(";$item")
                }
            }
            map.put("imgs", stringBuilder.toString())

            applyRefundViewModel?.applyRefund(map, this)
        })

        // Any emission is treated as success: the toast shows and the screen closes.
        applyRefundViewModel?.applyRefundData?.observe(this, Observer {
            ToastUtil.showToast(this, getString(R.string.apply_refund_success))
            this.finish()
        })

        // The loading indicator is hidden here, for both the detail request and the refund
        // request.
        applyRefundViewModel?.isComplete?.observe(this, Observer {
            UiUtil.hideLoading()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed album result replaces the selection; backing out keeps it.
        if (resultCode != RESULT_OK) return
        // A missing intent or result list gives an empty list, which clears every slot.
        val resultPhotos: ArrayList<Photo> = data?.getParcelableArrayListExtra("keyOfEasyPhotosResult") ?: arrayListOf()
        selectPhotos.clear()
        selectPhotos.addAll(resultPhotos)
        refreshPhotos()
    }

    /**
     * Each slot is first reset to hidden and unselected. Slots that hold a photo show it with its
     * delete button, the first empty slot shows the upload placeholder, and later slots stay
     * hidden. With one photo: slot 0 shows the photo, slot 1 the placeholder, slot 2 nothing; with
     * three, no placeholder appears.
     */
    internal fun refreshPhotos() {
        ivImages.forEachIndexed { index, imageView ->
            imageView.isSelected = false
            imageView.visibility = View.INVISIBLE
            ivDeletes[index].visibility = View.INVISIBLE
            imageView.setImageResource(R.drawable.shape_round_white1)
            if (index < selectPhotos.size) {
                imageView.isSelected = true
                imageView.visibility = View.VISIBLE
                ivDeletes[index].visibility = View.VISIBLE
                Glide.with(this).load(File(selectPhotos[index].path)).into(imageView)
            } else if (index == selectPhotos.size) {
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.shangchuanpingzheng)
            }
        }
    }

    private fun initToolbar() {
        // The left toolbar button closes the screen and drops any reason or photos entered so far.
        btn_toolbar_left?.setOnClickListener {
            this.finish()
        }
        tv_toolbar_title?.text = getString(R.string.apply_refund)
    }
}
