/*
 * Shows product reviews as RecyclerView rows: nick, time, text, star score, a spec line built from
 * the sku parts, an avatar, and up to four image thumbnails. refreshData replaces the list and
 * addData appends to it, and both redraw every row. Tapping a thumbnail or the count button opens
 * the image browser on the row's full image list. Tapping the row container passes that row's item
 * to onItemClickListener.
 */
package com.dalvorio.freestore.ui.store.evaluateProductListActivity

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
import com.dalvorio.freestore.base.App
import com.dalvorio.imagebrowser.Mango
import com.dalvorio.imagebrowser.MultiplexImage

class EvaluateProductListAdapter(private val activity: Activity) : RecyclerView.Adapter<EvaluateProductListAdapter.EvaluateProductListViewHolder>() {

    /**
     * The adapter owns this list. addAll copies the elements in, so later changes to a caller's
     * list do not show here.
     */
    private var data = mutableListOf<EvaluateProductListBodyData>()
    var onItemClickListener: OnItemClickListener? = null
    /**
     * The property's own setter already compiles to setOnItemClickListener on the JVM, so this
     * function needs a different JVM name to avoid a signature clash.
     */
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }

    fun refreshData(value: List<EvaluateProductListBodyData>) {
        data.clear()
        data.addAll(value)
        notifyDataSetChanged()
    }

    fun addData(value: List<EvaluateProductListBodyData>) {
        data.addAll(value)
        // Appending still rebinds every row, not just the new range.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EvaluateProductListViewHolder {
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.item_evaluate_product, parent, false)
        return EvaluateProductListViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: EvaluateProductListViewHolder, position: Int) {
        holder.tvPhone.text = data[position].nick
        holder.tvTime.text = data[position].time
        holder.tvContent.text = data[position].content
        holder.rbStar.rating = data[position].score
        // The first sku part is prefixed with the product_standard string and later parts are
        // joined with "x". For example, ["Red","L"] gives the prefix plus "RedxL". An empty sku
        // list leaves the text blank.
        holder.tvProductType.text = run {
            val stringBuilder = StringBuilder()
            data[position].sku.forEachIndexed { index, s ->
                if (index == 0) {
                    stringBuilder.append(App.getAppContext().getString(R.string.product_standard))
                    stringBuilder.append(s)
                } else
                    stringBuilder.append("x" + s)
            }
            stringBuilder
        }
        Glide.with(activity).load(data[position].face)
            .apply(RequestOptions().placeholder(R.drawable.placeholder_face).error(R.drawable.placeholder_face))
            .into(holder.ivHead)

        val imageViews = listOf(holder.ivImage1, holder.ivImage2, holder.ivImage3, holder.ivImage4)
        if (data[position].imgs.size > 0) {
            holder.groupImagesLine1.visibility = View.VISIBLE
            // Rows are recycled, so all four thumbnails are reset and hidden first. Otherwise
            // images from a previously bound review could stay visible.
            for (imageView in imageViews) {
                imageView.setImageResource(R.drawable.shape_round_white1)
                imageView.visibility = View.INVISIBLE
            }
            // Full image list handed to the image browser
            val mangoImages = mutableListOf<MultiplexImage>()
            // Every path is added, not only the first four, so the browser can page through all
            // images.
            for (imagePath in data[position].imgs) {
                mangoImages.add(MultiplexImage(imagePath, 1))
            }

            // Only the first four images get a thumbnail
            data[position].imgs.indices.filter { it < 4 }.forEach { index ->
                imageViews[index].visibility = View.VISIBLE
                Glide.with(activity).load(data[position].imgs[index])
                    .apply(RequestOptions().placeholder(R.drawable.placeholder_item_evaluate_image).error(R.drawable.placeholder_item_evaluate_image))
                    .into(imageViews[index])
                // Opens the browser on the full list at this thumbnail's index.
                imageViews[index].setOnClickListener {
                    Mango.setImages(mangoImages)
                    Mango.setPosition(index)
                    Mango.open(activity)
                }
            }

            // Shown only for more than four images, with the total count as its text. For example,
            // 7 images shows "7", and a tap opens the browser at index 3, the last thumbnail.
            holder.btnMoreImage.visibility = if (data[position].imgs.size > 4) View.VISIBLE else View.GONE
            holder.btnMoreImage.text = data[position].imgs.size.toString()
            holder.btnMoreImage.setOnClickListener {
                Mango.setImages(mangoImages)
                Mango.setPosition(3)
                Mango.open(activity)
            }
        } else {
            // With no images, both the thumbnail group and the count button are removed from the
            // layout.
            holder.groupImagesLine1.visibility = View.GONE
            holder.btnMoreImage.visibility = View.GONE
        }

        // Uses the position captured when this row was bound to look up the item.
        holder.clContainer.setOnClickListener {
            onItemClickListener?.onItemClick(data[position])
        }
    }

    override fun getItemCount() = data.size

    /**
     * Finds each child view once per inflated row, so binding does not search the layout again.
     */
    class EvaluateProductListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val clContainer: ConstraintLayout = itemView.findViewById(R.id.cl_container)
        val tvPhone: TextView = itemView.findViewById(R.id.tv_user_phone)
        val tvTime: TextView = itemView.findViewById(R.id.tv_time)
        val tvContent: TextView = itemView.findViewById(R.id.tv_content)
        val tvProductType: TextView = itemView.findViewById(R.id.tv_product_type)
        val btnMoreImage: TextView = itemView.findViewById(R.id.more_image)
        val ivHead: ImageView = itemView.findViewById(R.id.iv_user_head)
        val ivImage1: ImageView = itemView.findViewById(R.id.iv_image1)
        val ivImage2: ImageView = itemView.findViewById(R.id.iv_image2)
        val ivImage3: ImageView = itemView.findViewById(R.id.iv_image3)
        val ivImage4: ImageView = itemView.findViewById(R.id.iv_image4)
        val rbStar: RatingBar = itemView.findViewById(R.id.rb_star)
        val groupImagesLine1: Group = itemView.findViewById(R.id.group_images_line1)
    }

    /**
     * Receives the review item of the tapped row.
     */
    interface OnItemClickListener {
        fun onItemClick(value: EvaluateProductListBodyData)
    }
}
