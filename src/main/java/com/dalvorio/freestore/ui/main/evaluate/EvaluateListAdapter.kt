/*
 * Shows review entries in a RecyclerView, one row each, from a list the adapter owns. refreshData
 * replaces that list and addData appends to it, and both redraw every row with
 * notifyDataSetChanged. Binding fills the name, time, text and star score, and uses Glide to load
 * the avatar and up to four image thumbnails. Image taps open the Mango browser over all of the
 * entry's images, and row taps go to the optional OnItemClickListener.
 */
package com.dalvorio.freestore.ui.main.evaluate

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
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.ui.main.evaluateDetail.EvaluateDetailData
import com.dalvorio.imagebrowser.Mango
import com.dalvorio.imagebrowser.MultiplexImage

class EvaluateListAdapter(private val activity: Activity) : RecyclerView.Adapter<EvaluateListAdapter.EvaluateListViewHolder>() {

    var onItemClickListener: OnItemClickListener? = null
    /**
     * The property already has a JVM setter with this name, so JvmName renames this function to
     * avoid a signature clash; either one sets the same listener.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    /**
     * Private and changed only in place by refreshData and addData, so the item count and
     * positions follow it.
     */
    private var data: MutableList<EvaluateDetailData> = mutableListOf()

    fun refreshData(value: List<EvaluateDetailData>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<EvaluateDetailData>) {
        // Appends without clearing, so entries already shown keep their positions.
        data.addAll(value)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EvaluateListViewHolder {
        return EvaluateListViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_user_evaluate, parent, false)
        )
    }

    override fun onBindViewHolder(holder: EvaluateListViewHolder, position: Int) {
        holder.tvPhone.text = data[position].name
        holder.tvTime.text = data[position].time
        holder.tvContent.text = data[position].content
        holder.rbStar.rating = data[position].score
        Glide.with(activity)
            .load(data[position].face)
            .apply(
                RequestOptions()
                    .placeholder(R.drawable.placeholder_face)
                    .error(R.drawable.placeholder_face)
            )
            .into(holder.ivHead)

        // Thumbnail slots in index order; an index into this list matches the same index into
        // imgs.
        val images = listOf(holder.ivImage1, holder.ivImage2, holder.ivImage3, holder.ivImage4)
        if (data[position].imgs.size > 0) {
            holder.groupImagesLine1.visibility = View.VISIBLE

            // Rows are recycled, so every slot is reset before filling, or a previous entry's
            // pictures could stay. INVISIBLE keeps each slot's space, so with two images slots 0
            // and 1 show and slots 2 and 3 stay blank.
            images.forEach {
                it.setImageResource(R.drawable.shape_round_white1)
                it.visibility = View.INVISIBLE
            }

            // The browser gets every image of the entry, not just the four shown.
            val mangoImages = mutableListOf<MultiplexImage>()
            data[position].imgs.forEach {
                mangoImages.add(MultiplexImage(it, 1))
            }
            // Only the first four images get a thumbnail slot
            data[position].imgs.indices.filter { it < 4 }.forEach {
                images[it].visibility = View.VISIBLE
                Glide.with(activity).load(data[position].imgs[it])
                    .apply(
                        RequestOptions().placeholder(R.drawable.placeholder_item_evaluate_image)
                            .error(R.drawable.placeholder_item_evaluate_image)
                    ).into(images[it])
                // The lambda's own parameter is ignored, so it here is the slot index, and the
                // browser opens at that image.
                images[it].setOnClickListener { _ ->
                    Mango.setImages(mangoImages)
                    Mango.setPosition(it)
                    Mango.open(activity)
                }
            }
            // With six images the button shows and reads 6, and tapping it opens the browser at
            // index 3, the fourth image and the last one shown.
            holder.btnMoreImage.visibility =
                if (data[position].imgs.size > 4) View.VISIBLE else View.GONE
            holder.btnMoreImage.text = data[position].imgs.size.toString()
            holder.btnMoreImage.setOnClickListener {
                Mango.setImages(mangoImages)
                Mango.setPosition(3)
                Mango.open(activity)
            }
        } else {
            // With no images, the thumbnail group and the count button are both hidden.
            holder.groupImagesLine1.visibility = View.GONE
            holder.btnMoreImage.visibility = View.GONE
        }

        // The listener gets the entry at the position captured when the row was bound.
        holder.clContainer.setOnClickListener {
            onItemClickListener?.onItemClick(data[position])
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class EvaluateListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val clContainer = itemView.findViewById(R.id.cl_container) as ConstraintLayout
        val tvPhone = itemView.findViewById(R.id.tv_user_phone) as TextView
        val tvTime = itemView.findViewById(R.id.tv_time) as TextView
        val tvContent = itemView.findViewById(R.id.tv_content) as TextView
        val btnMoreImage = itemView.findViewById(R.id.more_image) as TextView
        val ivHead = itemView.findViewById(R.id.iv_user_head) as ImageView
        val ivImage1 = itemView.findViewById(R.id.iv_image1) as ImageView
        val ivImage2 = itemView.findViewById(R.id.iv_image2) as ImageView
        val ivImage3 = itemView.findViewById(R.id.iv_image3) as ImageView
        val ivImage4 = itemView.findViewById(R.id.iv_image4) as ImageView
        val rbStar = itemView.findViewById(R.id.rb_star) as RatingBar
        val groupImagesLine1 = itemView.findViewById(R.id.group_images_line1) as Group
    }

    interface OnItemClickListener {
        fun onItemClick(value: EvaluateDetailData)
    }
}
