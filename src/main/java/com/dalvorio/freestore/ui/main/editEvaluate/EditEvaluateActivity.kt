/*
 * Screen for writing a review of one business: the user picks a score from 1 to 5 with five
 * emoticon buttons, types text and may attach up to eight local photos from an album. On submit
 * without photos, the business id, text and score go straight to the view model. With photos, each
 * one is compressed in turn and gathered as a multipart part, and the whole set is uploaded. The
 * returned URLs, joined with ";", are then added to the review before it is sent. The view model's
 * LiveData drive the rest: photosData sends the review, isEvaluate returns to MainActivity and
 * isComplete hides the loading dialog.
 */
package com.dalvorio.freestore.ui.main.editEvaluate

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.huantansheng.easyphotos.Builder.AlbumBuilder
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.hepler.EasyPhotoGlideEngine
import com.dalvorio.freestore.ui.home.main.MainActivity
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.imagebrowser.Mango
import com.dalvorio.imagebrowser.MultiplexImage

import id.zelory.compressor.Compressor

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_edit_evaluate.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class EditEvaluateActivity : BaseActivity() {

    private var viewModel: EditEvaluateViewModel? = null


    /**
     * Both view lists are filled in the same order in initView, so slot i and delete button i
     * stand for selectPhotos[i]; refreshPhotos indexes ivDeletes with the ivImages index, so the
     * two lists must keep the same size.
     */
    private val ivImages = ArrayList<ImageView>() // 图片的显示版 上传的图片数
    private val ivDeletes = ArrayList<ImageView>() //删除图片的按钮
    private var businessId = ""
    var selectPhotos: MutableList<Photo> = ArrayList() // 本地的图片

    /**
     * Starts at 5 to match the "highly" button preselected in initView; the grade buttons set it
     * to 1–5 and it is sent as "score".
     */
    private var grade = 5
    /**
     * Cleared at each submit that has photos, then filled in selection order by
     * compressAndUpdateImages and handed whole to upLoadMultiImage after the last photo.
     */
    private val updateImageFiles = mutableListOf<MultipartBody.Part>() //上传到服务器完整File


    companion object {
        private const val BUSINESS_ID = "BUSINESS_ID"

        // With a null context the intent is built but nothing is started.
        fun start(context: Context?, businessId: String) {
            val starter = Intent(context, EditEvaluateActivity::class.java)
            starter.putExtra(BUSINESS_ID, businessId)
            context?.startActivity(starter)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_edit_evaluate


    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            // 状态栏使用深色图标
            val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = option
        }

        businessId = intent.getStringExtra(BUSINESS_ID)
        initToolbar()
        initViewModel()
        // Preselects the top grade so the buttons and stars agree with grade's initial value.
        selectGrade(btn_highly, rb_star_highly)
        btn_bad.setOnClickListener {
            selectGrade(btn_bad, rb_star_bad)
            grade = 1
        }
        btn_ordinary.setOnClickListener {
            selectGrade(btn_ordinary, rb_star_ordinary)
            grade = 2
        }
        btn_well.setOnClickListener {
            selectGrade(btn_well, rb_star_well)
            grade = 3
        }
        btn_quite.setOnClickListener {
            selectGrade(btn_quite, rb_star_quite)
            grade = 4
        }
        btn_highly.setOnClickListener {
            selectGrade(btn_highly, rb_star_highly)
            grade = 5
        }

        ivImages.add(iv_update_image1)
        ivImages.add(iv_update_image2)
        ivImages.add(iv_update_image3)
        ivImages.add(iv_update_image4)
        ivImages.add(iv_update_image5)
        ivImages.add(iv_update_image6)
        ivImages.add(iv_update_image7)
        ivImages.add(iv_update_image8)

        ivDeletes.add(iv_delete1)
        ivDeletes.add(iv_delete2)
        ivDeletes.add(iv_delete3)
        ivDeletes.add(iv_delete4)
        ivDeletes.add(iv_delete5)
        ivDeletes.add(iv_delete6)
        ivDeletes.add(iv_delete7)
        ivDeletes.add(iv_delete8)

        // refreshPhotos selects only the slots that hold a photo. A selected slot opens the viewer
        // over all chosen photos at its own index. The unselected "add" slot opens the album with
        // the current choice preselected, a limit of 8 and request code 1000; the pick comes back
        // in onActivityResult.
        ivImages.forEachIndexed { index, imageView ->
            imageView.setOnClickListener{
                // 查看Photo or 添加
                if(it.isSelected){
                    val list: MutableList<MultiplexImage> = ArrayList()
                    selectPhotos.forEach { photo ->
                        list.add(MultiplexImage(photo.path, 1))
                    }
                    Mango.setImages(list)
                    Mango.setPosition(index)
                    Mango.open(this)
                } else {
                    val albumBuilder: AlbumBuilder = EasyPhotos.createAlbum(this, true, EasyPhotoGlideEngine.getInstance())
                        .setFileProviderAuthority("com.dalvorio.freestore.provider")
                    // The cast holds while selectPhotos still refers to an ArrayList, as its
                    // initializer gives; this activity only changes it in place.
                    albumBuilder.setSelectedPhotos(selectPhotos as ArrayList<Photo>)
                        .setGif(false)
                        .setCount(8)
                        .setPuzzleMenu(false)
                        .start(1000)
                }
            }
        }

        // Clicks on buttons past the current photo count are ignored. Removing photo i shifts the
        // later ones down by one, and refreshPhotos redraws every slot to match.
        ivDeletes.forEachIndexed { index, imageView ->
            imageView.setOnClickListener {
                if(index < selectPhotos.size) {
                    selectPhotos.removeAt(index)
                    refreshPhotos()
                }
            }
        }

        btn_submit.setOnClickListener {
            val trim = et_evaluate.text?.trim()
            if (trim.toString().isEmpty()) {
                ToastUtil.showToast(App.appContext,getString(R.string.hint_evaluate))
                return@setOnClickListener
            }
            UiUtil.showLoading(this)
            // With photos the review is not sent here; the photosData observer sends it once the
            // images are uploaded.
            if(selectPhotos.size > 0) {
                updateImageFiles.clear()
                compressAndUpdateImages(0)
            }else{
                val map = hashMapOf<String, String>()
                map["businessId"] = businessId
                map["content"] = et_evaluate.text?.trim().toString()
                map["score"] = grade.toString()
                viewModel?.upLoadEvaluate(map,this)
            }

        }




    }

    /**
     * Compresses one photo per call to fit 720x1280 at quality 90 on the io scheduler, then
     * continues on the main thread. Each success adds a "files" part and calls itself for the next
     * index, so parts keep the selection order and only one compression runs at a time. On error
     * the loading dialog is hidden and no later photo or upload follows.
     */
    private fun compressAndUpdateImages(position: Int) {
        // An empty selection or any index out of range ends the chain silently, with no upload.
        if(position < 0 || position >= selectPhotos.size) {
            return
        }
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
                    val part = MultipartBody.Part.createFormData("files", file.name, requestBody)
                    updateImageFiles.add(part)
                    // With 3 photos, calls run for 0, 1 and 2; after 2, position+1 = 3 reaches the
                    // size, so all three parts are uploaded. With more than 8, the upload starts
                    // after index 7.
                    if (position+1 >= 8 || position+1 >= selectPhotos.size) {//图片过多截断
                        viewModel?.upLoadMultiImage(updateImageFiles, this)
                    } else {
                        compressAndUpdateImages(position+1)
                    }

                }
            ) {
                UiUtil.hideLoading()
            }
    }


    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(EditEvaluateViewModel::class.java)

        // Builds the review from the text and grade as they are when the upload answers. URLs [a,
        // b, c] become "a;b;c"; with no data, "imgs" is an empty string.
        viewModel?.photosData?.observe(this, Observer {
            val map = hashMapOf<String, String>()
            map["businessId"] = businessId
            map["content"] = et_evaluate.text?.trim().toString()
            map["score"] = grade.toString()
            val stringBuilder = StringBuilder()
            it?.data?.let { urls ->
                for (i in urls.indices) {
                    if (i == 0) {
                        stringBuilder.append(urls[i])
                    } else {
                        stringBuilder.append(";" + urls[i])
                    }
                }
            }
            map["imgs"] = stringBuilder.toString()
            viewModel?.upLoadEvaluate(map,this)
        })

        viewModel?.isEvaluate()?.observe(this, Observer {
            val intent = Intent(this, MainActivity::class.java)
            // If MainActivity is already in the task, the activities above it, this one included,
            // are finished and the existing instance gets the intent through onNewIntent instead
            // of being created again.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        })

        viewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
        })
    }

    /**
     * Compares view ids, so both arguments must be among the five buttons and five bars. Exactly
     * one button ends up selected, and only the matching bar shows stars, equal to its grade; the
     * other bars are set to 0.
     */
    private fun selectGrade(btnEmoticon: TextView, rbStart: RatingBar) {
        btn_bad.isSelected = btnEmoticon.id == R.id.btn_bad
        btn_ordinary.isSelected = btnEmoticon.id == R.id.btn_ordinary
        btn_well.isSelected = btnEmoticon.id == R.id.btn_well
        btn_quite.isSelected = btnEmoticon.id == R.id.btn_quite
        btn_highly.isSelected = btnEmoticon.id == R.id.btn_highly

        rb_star_bad.rating = if (rbStart.id == R.id.rb_star_bad) 1f else 0f
        rb_star_ordinary.rating = if (rbStart.id == R.id.rb_star_ordinary) 2f else 0f
        rb_star_well.rating = if (rbStart.id == R.id.rb_star_well) 3f else 0f
        rb_star_quite.rating = if (rbStart.id == R.id.rb_star_quite) 4f else 0f
        rb_star_highly.rating = if (rbStart.id == R.id.rb_star_highly) 5f else 0f
    }

    private fun initToolbar() {
        btn_toolbar_left.setOnClickListener {
            finish()
        }
        tv_toolbar_title.text = getString(R.string.evaluate)
    }

     override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result replaces the whole selection, whatever the requestCode. With no data, such as
        // a cancelled album, the selection is kept as it was.
        val photos = data?.getParcelableArrayListExtra<Photo>(EasyPhotos.RESULT_PHOTOS) ?: return
        selectPhotos.clear()
        selectPhotos.addAll(photos)
        refreshPhotos()

    }

    /**
     * Every slot is reset first, then slots below the count show their photo and delete button.
     * The slot at index == count shows the add picture, and later slots stay hidden. With 3
     * photos, slots 0–2 show photos, slot 3 adds and slots 4–7 are hidden; with 8 there is no add
     * slot.
     */
    fun refreshPhotos() {
        ivImages.forEachIndexed { index, imageView ->
            imageView.isSelected = false
            imageView.visibility = View.INVISIBLE
            ivDeletes[index].visibility = View.INVISIBLE
            // The reset drawable keeps a slot that no longer holds a photo from showing the bitmap
            // Glide loaded before.
            imageView.setImageResource(R.drawable.shape_round_white1)
            if (index < selectPhotos.size) {
                imageView.isSelected = true
                imageView.visibility = View.VISIBLE
                ivDeletes[index].visibility = View.VISIBLE
                Glide.with(this)
                    .load(File(selectPhotos[index].path))
                    .into(imageView)
            } else if (index == selectPhotos.size)  {
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(R.drawable.upload_pictures)
            }
        }
    }
}
