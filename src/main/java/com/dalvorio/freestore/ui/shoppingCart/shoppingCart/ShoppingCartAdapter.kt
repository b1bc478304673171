/*
 * Binds shopping cart items to rows of one RecyclerView and styles them as a single card: the
 * first row shows the top group, the last row shows the bottom group, and the background shape is
 * chosen by position. Selection state is held on each Body's isSelect and on the adapter's
 * isSelectAll. The select and select-all buttons change that state, rebind every row and then call
 * the listener. The minus and plus buttons never change body.num; they work out the new amount
 * from the displayed text and pass it to the listener.
 */
package com.dalvorio.freestore.ui.shoppingCart.shoppingCart

import android.support.constraint.Group
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseFragment

class ShoppingCartAdapter(
    val fragment: BaseFragment
) : RecyclerView.Adapter<ShoppingCartAdapter.MeOrderViewHolder>(){

    /**
     * Chooses the price format in onBindViewHolder: 1 shows a ￥ prefix and 2 shows the gift string
     * prefix. With any other value, tvProductType and tvPrice keep whatever a recycled view last
     * showed.
     */
    var productType: Int = 1
    /**
     * JvmName keeps this explicit setter from clashing on the JVM with the setter generated for
     * the var.
     */
    @JvmName("setProductTypeKt") fun setProductType(value: Int) { productType = value }

    var data: MutableList<ShoppingCartListData.Body> = mutableListOf()

    /**
     * Clears before adding, so the list ends up holding exactly value, and then every row is
     * rebound.
     */
    fun refreshData(value : List<ShoppingCartListData.Body>){
        data.clear()
        this.data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * Appends without touching isSelectAll, so select-all keeps its old state until a row's select
     * button recomputes it.
     */
    fun addData(value : List<ShoppingCartListData.Body>){
        this.data.addAll(value)
        notifyDataSetChanged()
    }

    /**
     * Bound to every row's select-all button, so all rows show the same state.
     */
    var isSelectAll = false
    @JvmName("setSelectAllKt") fun setSelectAll(value: Boolean) { isSelectAll = value }


    var onItemClickListener: OnItemClickListener? = null
    @JvmName("setOnItemClickListenerKt") fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }


    /**
     * onSelectClick and onSelectAllClick fire only after the adapter has already updated isSelect,
     * isSelectAll and the rows. Minus and plus pass the proposed amount as a string.
     */
    interface OnItemClickListener {
        fun onSelectClick()
        fun onSelectAllClick()
        fun onMinusClick(value: ShoppingCartListData.Body,amount:String)
        fun onPlusClick(value: ShoppingCartListData.Body,amount:String)
        fun onContainerClick(value: ShoppingCartListData.Body)
    }

    class MeOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val vBackground: View = itemView.findViewById(R.id.v_background)
        val btnSelectAll: TextView = itemView.findViewById(R.id.btn_select_all)
        val tvProductType: TextView = itemView.findViewById(R.id.tv_order_type)
        val ivProduct: ImageView = itemView.findViewById(R.id.iv_product)
        val btnSelect: TextView = itemView.findViewById(R.id.btn_select)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val tvStandard: TextView = itemView.findViewById(R.id.tv_standard)
        val tvPrice: TextView = itemView.findViewById(R.id.tv_price)
        val tvAmount: TextView = itemView.findViewById(R.id.tv_operation_amount)
        val btnMinus: TextView = itemView.findViewById(R.id.btn_minus_amount)
        val btnPlus: TextView = itemView.findViewById(R.id.btn_plus_amount)
        val groupTop : Group = itemView.findViewById(R.id.group_top)
        val groupBottom : Group = itemView.findViewById(R.id.group_bottom)
        val vSpace: View = itemView.findViewById(R.id.v_space)
        val btnDetail : View = itemView.findViewById(R.id.btn_detail)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeOrderViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_shopping_cart, parent, false)
        return MeOrderViewHolder(view)
    }


    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: MeOrderViewHolder, position: Int) {
        val body = data[position]
        // Only row 0 shows the top group and only the last row shows the bottom group, so a single
        // item shows both.
        if(position - 1 < 0){
            holder.groupTop.visibility = View.VISIBLE
        }else{
            holder.groupTop.visibility = View.GONE
        }

        if(position + 1 >= itemCount){
            holder.groupBottom.visibility = View.VISIBLE
        }else{
            holder.groupBottom.visibility = View.GONE
        }

        // The itemCount == 1 case must come first, because a lone row is both first and last and
        // would otherwise get the first-row shape.
        if(itemCount == 1){
            holder.vBackground.setBackgroundResource(R.drawable.shape_round_white3)
        }else if (position - 1  < 0){
            holder.vBackground.setBackgroundResource(R.drawable.shape_round_white4)
        }else if(position + 1 >= itemCount){
            holder.vBackground.setBackgroundResource(R.drawable.shape_round_white5)
        }else{
            holder.vBackground.setBackgroundColor(ContextCompat.getColor(App.appContext,R.color.colorWhite))
        }

        when(productType){
            1 ->{
                holder.tvProductType.isSelected = false
                holder.tvProductType.text = App.appContext.getString(R.string.hot_sale_product)
                // The span covers index 0 to 1, so only the ￥ sign is drawn at 70% size. For
                // example, price 12.50 gives "￥12.50" with a smaller ￥.
                SpannableString("￥${data[position].price}").let {
                    it.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    holder.tvPrice.text = it
                }
            }
            2 ->{
                holder.tvProductType.isSelected = true
                holder.tvProductType.text = App.appContext.getString(R.string.cash_gift_product)
                // Here the span shrinks only the first character of the gift string, not the whole
                // prefix.
                SpannableString(App.appContext.getString(R.string.gift) + data[position].price).let {
                    it.setSpan(RelativeSizeSpan(0.7f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    holder.tvPrice.text = it
                }
            }
        }
        holder.btnSelect.isSelected = body.isSelect

        holder.btnSelectAll.isSelected = isSelectAll
        holder.tvName.text = body.name
        // Joins the SKU attributes: the first gets the standard label and each later one gets "x".
        // For example, [Red, L] gives label+"Red" followed by "xL". An empty skuAttr leaves the
        // text empty.
        holder.tvStandard.text = StringBuilder().also {
            body.skuAttr.forEachIndexed { i, v ->
                if(i == 0){
                    it.append(App.appContext.getString(R.string.product_standard) + v)
                }else{
                    it.append("x" + v)
                }
            }
        }
        holder.tvAmount.text = body.num.toString()
        // The empty handler makes the amount view clickable, but tapping it does nothing.
        holder.tvAmount.setOnClickListener { }

        // Glide.with(fragment) ties the load to the fragment's lifecycle. The same drawable is
        // used for the placeholder and for errors.
        Glide.with(fragment).load(body.icon).apply(RequestOptions().placeholder(R.drawable.placeholder_item_shop_image).error(R.drawable.placeholder_item_shop_image)).into(holder.ivProduct)

        // Flips the value from the button's displayed state, then rebinds all rows so every
        // select-all button picks up the recomputed isSelectAll.
        holder.btnSelect.setOnClickListener {
            body.isSelect = !holder.btnSelect.isSelected
            // select-all is on only when no item is left unselected
            isSelectAll = data.find { !it.isSelect } == null
            notifyDataSetChanged()
            onItemClickListener?.onSelectClick()
        }
        holder.btnSelectAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Flips the value from the displayed state and forces every item to match it, so
                // select-all turns each item on or off together.
                isSelectAll = !holder.btnSelectAll.isSelected
                if(isSelectAll){
                    data.forEach {
                        it.isSelect = true
                    }
                }else{
                    data.forEach {
                        it.isSelect = false
                    }
                }
                notifyDataSetChanged()
                onItemClickListener?.onSelectAllClick()
            }
        })
        holder.btnDetail.setOnClickListener {
            onItemClickListener?.onContainerClick(body)
        }
        holder.btnMinus.setOnClickListener {
            // The amount is read back from the displayed text and kept within 1 to 99. For
            // example, at 1 nothing is sent, and at 5 the listener gets "4".
            if (holder.tvAmount.text.toString().toInt() <= 1) {
                return@setOnClickListener
            }
            val amount = (holder.tvAmount.text.toString().toInt() - 1).toString()
            onItemClickListener?.onMinusClick(body,amount)
        }
        holder.btnPlus.setOnClickListener {
            // At 99 no call is made. At 98 the listener gets "99".
            if (holder.tvAmount.text.toString().toInt() >= 99) {
                return@setOnClickListener
            }
            val amount = (holder.tvAmount.text.toString().toInt() + 1).toString()
            onItemClickListener?.onPlusClick(body,amount)
        }
    }
}
