/*
 * Shows a list of user evaluations as cards inside a VLayout DelegateAdapter, one card per
 * EvaluateDetailData. Assigning data replaces the adapter's own list and redraws everything. Each
 * bind fills the name, time, text and rating, loads the avatar with Glide, shows up to four photo
 * thumbnails, and wires taps to open the Mango image browser over the item's full image list.
 * Tapping the card passes that item to onItemClickListener.
 */
package com.dalvorio.freestore.hepler

import android.app.Activity
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.alibaba.android.vlayout.DelegateAdapter
import com.alibaba.android.vlayout.LayoutHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ui.main.evaluateDetail.EvaluateDetailData
import com.dalvorio.imagebrowser.Mango
import com.dalvorio.imagebrowser.MultiplexImage

/**
 * VLayout RecyclerView Adapter for shop detail page.
 *
 */
class ShopDetailBottomAdapter(private val layoutHelper: LayoutHelper,private val activity: Activity)
    : DelegateAdapter.Adapter<ShopDetailBottomAdapter.ShopViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    private val dataItems = mutableListOf<EvaluateDetailData>()

    /**
     * Reads return the internal list. Writes empty it, copy the new items in, and redraw every
     * row.
     */
    var data: List<EvaluateDetailData>
        get() = dataItems
        set(value) {
            dataItems.clear()
            dataItems.addAll(value)
            notifyDataSetChanged()
        }
    @JvmName("setDataKt") fun setData(value: List<EvaluateDetailData>) { data = value }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_user_evaluate, parent, false)
        return ShopViewHolder(itemView)
    }

    /**
     * Every field is set on every bind, because a recycled holder still shows whatever the
     * previous item left in it.
     */
    override fun onBindViewHolder(holder: ShopViewHolder, position: Int) {
        holder.tvPhone.text=data[position].name
        holder.tvTime.text=data[position].time
        holder.tvContent.text=data[position].content
        holder.rbStar.rating=data[position].score

        // The avatar placeholder appears while the image loads and again if the load fails.
        Glide.with(activity).load(data[position].face).apply(RequestOptions().error(R.drawable.placeholder_face).placeholder(R.drawable.placeholder_face)).into(holder.ivHead)

        val ivPhotos= mutableListOf<ImageView>()
        ivPhotos.add(holder.ivImage1)
        ivPhotos.add(holder.ivImage2)
        ivPhotos.add(holder.ivImage3)
        ivPhotos.add(holder.ivImage4)

        // Before binding, all four slots are reset to the blank shape and made INVISIBLE. This
        // clears thumbnails left by a recycled holder, and INVISIBLE keeps the slots' space in the
        // row. For example, two images show slots 0 and 1 while slots 2 and 3 stay blank.
        if (data[position].imgs.size>0){
            holder.groupImagesLine1.visibility=View.VISIBLE
            ivPhotos.forEach {
                it.setImageResource(R.drawable.shape_round_white1)
                it.visibility=View.INVISIBLE
            }
            // The browser list holds every image, not just the four shown, so it can page past the
            // thumbnails.
            val images= mutableListOf<MultiplexImage>()
            data[position].imgs.forEach {
                images.add(MultiplexImage(it,1))
            }
            // only the first four images get a thumbnail
            data[position].imgs.indices.filter { it<4 }.forEach { imgPosition ->
                ivPhotos[imgPosition].visibility=View.VISIBLE
                Glide.with(activity).load(data[position].imgs[imgPosition]).apply(RequestOptions().error(R.drawable.placeholder_item_evaluate_image).placeholder(R.drawable.placeholder_item_evaluate_image)).into(ivPhotos[imgPosition])
                // Each thumbnail opens the browser at its own index within the full list.
                ivPhotos[imgPosition].setOnClickListener {
                    Mango.setImages(images)
                    Mango.setPosition(imgPosition)
                    Mango.open(activity)
                }
            }
            // The count button appears only above four images. For example, 6 images show it with
            // the text "6".
            holder.btnMoreImage.visibility=if (data[position].imgs.size<=4){
                 View.GONE}else{View.VISIBLE}
            holder.btnMoreImage.text=data[position].imgs.size.toString()
            holder.btnMoreImage.setOnClickListener {
                Mango.setImages(images)
                // The count button opens the browser at index 3, the fourth thumbnail, which it
                // sits beside.
                Mango.setPosition(3)
                Mango.open(activity)
            }

        }else{
            // With no images, the photo group and the count button are both removed from the
            // layout.
            holder.groupImagesLine1.visibility=View.GONE
            holder.btnMoreImage.visibility=View.GONE
        }

        holder.clContainer.setOnClickListener { onItemClickListener?.onItemClick(data[position]) }

    }

    /**
     * Returns the helper given to the constructor, so the caller decides how these rows are laid
     * out.
     */
    override fun onCreateLayoutHelper(): LayoutHelper = layoutHelper

    override fun getItemCount(): Int = data.size


    /**
     * Looks up each child view once per holder, so binding does no searching.
     */
    class ShopViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)
        val tvPhone: TextView = itemView.findViewById(R.id.tv_user_phone)
        val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        val tvContent: TextView = itemView.findViewById(R.id.tv_content)
        val btnMoreImage: TextView = itemView.findViewById(R.id.more_image)
        val ivHead:ImageView=itemView.findViewById(R.id.iv_user_head)
        val ivImage1:ImageView=itemView.findViewById(R.id.iv_image1)
        val ivImage2:ImageView=itemView.findViewById(R.id.iv_image2)
        val ivImage3:ImageView=itemView.findViewById(R.id.iv_image3)
        val ivImage4:ImageView=itemView.findViewById(R.id.iv_image4)
        val rbStar: RatingBar =itemView.findViewById(R.id.rb_star)
        val groupImagesLine1: Group =itemView.findViewById(R.id.group_images_line1)
    }

    interface OnItemClickListener {
        fun onItemClick(value: EvaluateDetailData)
    }
}
