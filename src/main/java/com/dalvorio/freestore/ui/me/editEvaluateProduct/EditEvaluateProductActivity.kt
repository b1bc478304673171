/*
 * Lets the user review a purchased item with a star rating, text, and up to four photos picked
 * from the album. On submit, the selected photos are compressed one after another and uploaded in
 * one multipart request. Only then is the review sent, with the returned image URLs. With no
 * photos, the review is sent straight away. selectPhotos is the single source for the four image
 * slots, and refreshPhotos redraws them after every album result or delete. The observers in
 * initViewModel chain the upload into the submit and open the success screen.
 */
package com.dalvorio.freestore.ui.me.editEvaluateProduct

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.hepler.EasyPhotoGlideEngine
import com.dalvorio.freestore.ui.me.evaluateProductSuccess.EvaluateProductSuccessActivity
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.imagebrowser.Mango
import com.dalvorio.imagebrowser.MultiplexImage

import id.zelory.compressor.Compressor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_edit_evaluate_product.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class EditEvaluateProductActivity : BaseActivity() {

    /**
     * Null until initViewModel runs. Every call goes through ?..
     */
    private var viewModel: EditEvaluateProductViewModel? = null

    /**
     * The four photo slots, aligned by index with ivDeletes and with selectPhotos.
     */
    private val ivImages = ArrayList<ImageView>()
    private val ivDeletes = ArrayList<ImageView>()
    /**
     * Set from the launching Intent in initView and sent with the review.
     */
    private var orderDetailsId = ""
    /**
     * Photos chosen in the album, in slot order. The list is also handed back to the album as its
     * preselection.
     */
    private val selectPhotos: ArrayList<Photo> = ArrayList()
    /**
     * Multipart parts built during one submit. The list is cleared before each run, so a second
     * submit does not resend earlier files.
     */
    private val updateImageFiles = mutableListOf<MultipartBody.Part>()

    companion object {
        private const val ORDER_DETAILS_ID = "ORDER_DETAILS_ID"
        private const val ICON = "ICON"

        // Puts the order details id and the product image URL into the Intent. With a null context
        // nothing is started.
        fun start(context: Context?, orderDetailsId: String, icon: String) {
            val starter = Intent(context, EditEvaluateProductActivity::class.java)
            starter.putExtra(ORDER_DETAILS_ID, orderDetailsId)
            starter.putExtra(ICON, icon)
            context?.startActivity(starter)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_edit_evaluate_product

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        orderDetailsId = intent.getStringExtra(ORDER_DETAILS_ID)
        btn_toolbar_left.setOnClickListener { finish() }
        tv_toolbar_title.text = getString(R.string.evaluate)
        initViewModel()

        // The product image from ICON shows the placeholder both while loading and on error.
        Glide.with(this).load(intent.getStringExtra(ICON))
            .apply(RequestOptions().placeholder(R.drawable.placeholder_item_shop_image).error(R.drawable.placeholder_item_shop_image))
            .into(iv_product)

        ivImages.addAll(listOf(iv_update_image1, iv_update_image2, iv_update_image3, iv_update_image4))
        ivDeletes.addAll(listOf(iv_delete1, iv_delete2, iv_delete3, iv_delete4))

        // A slot with a photo opens the viewer; the add slot opens the album.
        ivImages.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                // refreshPhotos sets isSelected exactly when the slot holds a photo.
                if (it.isSelected) {
                    // The viewer gets every selected photo and opens at the tapped one.
                    Mango.setImages(selectPhotos.mapTo(ArrayList<MultiplexImage>()) { photo -> MultiplexImage(photo.path, 1) })
                    Mango.setPosition(index)
                    Mango.open(this)
                } else {
                    // The album opens with the current selection preselected and a limit of
                    // ivImages.size, which is 4. Its result comes back to onActivityResult under
                    // request code 1000.
                    EasyPhotos.createAlbum(this, true, EasyPhotoGlideEngine.instance)
                        .setFileProviderAuthority("com.dalvorio.freestore.provider")
                        .setSelectedPhotos(selectPhotos)
                        .setGif(false)
                        .setCount(ivImages.size)
                        .setPuzzleMenu(false)
                        .start(1000)
                }
            }
        }

        ivDeletes.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                // A delete on a slot without a photo is ignored. Removing a photo shifts the later
                // ones one slot to the left.
                if (index < selectPhotos.size) {
                    selectPhotos.removeAt(index)
                    refreshPhotos()
                }
            }
        }

        btn_submit.setOnClickListener {
            if (et_evaluate.text?.trim().toString().isEmpty()) {
                ToastUtil.showToast(App.appContext, getString(R.string.hint_evaluate))
                return@setOnClickListener
            }
            UiUtil.showLoading(this)
            // With photos, the review is sent later from the photosData observer after the upload.
            // Without photos, it is sent now with an empty imgs string.
            if (selectPhotos.size > 0) {
                updateImageFiles.clear()
                compressAndUpdateImages(0)
            } else {
                submit("")
            }
        }
    }

    /**
     * score is the star rating truncated to an integer, so 3.5 stars becomes "3".
     */
    private fun submit(imgs: String) {
        val map = hashMapOf<String, String>()
        map["orderDetailsId"] = orderDetailsId
        map["content"] = et_evaluate.text?.trim().toString()
        map["score"] = rb_star.rating.toInt().toString()
        map["imgs"] = imgs
        viewModel?.submitEvaluateProduct(map, this)
    }

    private fun compressAndUpdateImages(position: Int) {
        // Stops the recursion when the position is out of range, including when the selection is
        // empty.
        if (position < 0 || position >= selectPhotos.size) {
            return
        }
        // One photo at a time, so the parts keep the selection order; the upload starts after the last.
        Compressor(this)
            .setMaxWidth(720)
            .setMaxHeight(1280)
            .setQuality(90)
            .compressToFileAsFlowable(File(selectPhotos[position].path))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { file: File? ->
                    val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file!!)
                    // Each part uses the form field "files" and the compressed file's name.
                    updateImageFiles.add(MultipartBody.Part.createFormData("files", file.name, requestBody))
                    // For example, with three photos, positions 0 and 1 recurse and position 2
                    // starts the upload.
                    if (position + 1 >= selectPhotos.size) {
                        viewModel?.upLoadMultiImage(updateImageFiles, this)
                    } else {
                        compressAndUpdateImages(position + 1)
                    }
                }
            ) {
                // On a compression error the chain stops: loading is hidden, and nothing is
                // uploaded or submitted.
                UiUtil.hideLoading()
            }
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(EditEvaluateProductViewModel::class.java)

        // The uploaded image URLs are joined with ";" and sent with the review.
        viewModel?.photosData?.observe(this, Observer {
            submit(it?.data?.joinToString(";") ?: "")
        })

        // data is the new review's id, which the success screen opens.
        viewModel?.submitData?.observe(this, Observer {
            EvaluateProductSuccessActivity.start(this, it?.data ?: "")
            finish()
        })

        // Hides the loading dialog opened by submit.
        viewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the album's request code 1000 with data is handled. Any other result leaves the
        // selection unchanged.
        if (requestCode != 1000 || data == null) return
        selectPhotos.clear()
        // The album returns the whole selection, so it replaces the list rather than adding to it.
        selectPhotos.addAll(data.getParcelableArrayListExtra<Photo>("keyOfEasyPhotosResult") ?: ArrayList())
        refreshPhotos()
    }

    private fun refreshPhotos() {
        // Slots with photos show them, the next slot is the add button, the rest stay hidden.
        ivImages.forEachIndexed { index, imageView ->
            imageView.isSelected = index < selectPhotos.size
            // Using index <= size keeps one extra slot visible as the add button. For example,
            // with 2 photos, slots 0 and 1 show photos, slot 2 shows the add image and slot 3 is
            // hidden. With 4 photos, no add slot remains.
            imageView.visibility = if (index <= selectPhotos.size) View.VISIBLE else View.INVISIBLE
            // A delete button appears only on slots that hold a photo.
            ivDeletes[index].visibility = if (index < selectPhotos.size) View.VISIBLE else View.INVISIBLE
            if (index < selectPhotos.size) {
                Glide.with(this).load(File(selectPhotos[index].path)).into(imageView)
            } else {
                imageView.setImageResource(R.drawable.upload_pictures)
            }
        }
    }
}
