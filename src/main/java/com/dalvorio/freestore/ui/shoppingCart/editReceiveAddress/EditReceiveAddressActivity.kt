/*
 * Shows a form for creating or editing one receive address: add mode when the ID extra is empty,
 * edit mode otherwise. Each user action becomes a string map handed to
 * EditReceiveAddressViewModel. The activity then reacts to the LiveData the view model posts:
 * loaded address data fills the form, region lists feed the open SelectRegionDialog, add or delete
 * results close the screen, and the completion signal hides the loading indicator. The three
 * region codes are fields shared by the dialog callback, the load observer and the save request.
 */
package com.dalvorio.freestore.ui.shoppingCart.editReceiveAddress

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.main.countryList.CountryData
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.freestore.widgets.SelectRegionDialog
import kotlinx.android.synthetic.main.activity_edit_receive_address.*

class EditReceiveAddressActivity : BaseActivity() {
    // Address dataId from the launching intent; empty means a new address. It decides whether data
    // is loaded, whether the delete button is shown and whether dataId is sent on save.
    private var id = ""

    // Region codes for district, city and province. They are set either by the region dialog or
    // from the loaded address, and are sent with the save request.
    private var areaId = ""
    private var cityId = ""
    private var proId = ""

    private var editReceiveAddressViewModel: EditReceiveAddressViewModel? = null

    override fun getLayoutId(): Int = R.layout.activity_edit_receive_address

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // Read before initToolbar runs, and expected to be set before initData, since both branch
        // on whether it is empty.
        id = intent.getStringExtra(ID)
        initToolbar()
        initViewModel()

        // A new dialog is built on every tap and stored in selectRegionDialog, so the
        // regionListData observer pushes fetched lists into the one currently open.
        et_area?.setOnClickListener {
            selectRegionDialog = SelectRegionDialog(this, object : SelectRegionDialog.SelectRegionDialogListener{
                override fun result(region: String, areaId: String, cityId: String, proId: String) {
                    et_area?.text = region
                    this@EditReceiveAddressActivity.areaId = areaId
                    this@EditReceiveAddressActivity.cityId = cityId
                    this@EditReceiveAddressActivity.proId = proId
                }

                // The dialog asks for the children of a region code; the reply arrives through
                // regionListData, and the completion signal hides the loading indicator shown
                // here.
                override fun getRegionList(id: String) {
                    UiUtil.showLoading(this@EditReceiveAddressActivity)
                    getRegionData(id)
                }
            })
            selectRegionDialog?.show()
        }

        btn_add?.setOnClickListener {
            addReceiveAddress()
        }
    }

    override fun initData() {
        super.initData()
        // Add mode has nothing to load, so no request and no loading indicator.
        if(id.isEmpty()){
            return
        }
        UiUtil.showLoading(this)
        getAddress()
    }

    private fun getAddress(){
        val map = HashMap<String, String>()
        map.put("dataId", id)
        editReceiveAddressViewModel?.getEditReceiveAddrees(map, this)
    }

    fun getRegionData(parentId: String){
        val map = HashMap<String, String>()
        map.put("code", parentId)
        editReceiveAddressViewModel?.getRegionList(map, this)
    }

    private fun addReceiveAddress(){
        val receivePeople = et_receive_people?.text?.trim().toString()
        val phoneNumber = et_phone_number?.text?.trim().toString()
        val area = et_area?.text?.trim().toString()
        val detailAddress = et_detail_address?.text?.trim().toString()
        // Any empty required field stops the save silently, with no message to the user.
        if(receivePeople.isEmpty()){
            return
        }
        if(phoneNumber.isEmpty()){
            return
        }
        if(area.isEmpty()){
            return
        }
        if(detailAddress.isEmpty()){
            return
        }

        val map = HashMap<String, String>()
        // The same addAddress request is used in both modes; dataId is present only when editing
        // an existing address.
        if(id.isNotEmpty()){
            map.put("dataId", id)
        }
        map.put("recevier", receivePeople)
        map.put("phone", phoneNumber)
        map.put("area", area)
        map.put("address", detailAddress)
        map.put("proId", proId)
        map.put("cityId", cityId)
        map.put("areaId", areaId)
        // isDefault is sent as "1" when the switch is checked and "2" otherwise, matching the
        // isDefault == 1 test used when the address is loaded.
        if(btn_set_default != null && btn_set_default.isChecked){
            map.put("isDefault", 1.toString())
        }else{
            map.put("isDefault", 2.toString())
        }
        editReceiveAddressViewModel?.addReceiveAddress(map, this)

    }

    private fun deleteReceiceAddress(){
        // Guarded on id as well, although the toolbar button that calls this is hidden in add
        // mode.
        if(id.isEmpty()){
            return
        }
        UiUtil.showLoading(this)
        val map = HashMap<String, String>()
        map.put("dataId", id)
        editReceiveAddressViewModel?.deleteReceiceAddress(map, this)
    }

    private fun initViewModel(){
        editReceiveAddressViewModel = ViewModelProviders.of(this).get(EditReceiveAddressViewModel::class.java)
        editReceiveAddressViewModel?.editReceiveAddressData?.observe(this, object : Observer<EditReceiveAdreesData> {
            override fun onChanged(data: EditReceiveAdreesData?) {
                data?.let {
                    val resData = data.data
                    if(resData != null){
                        et_receive_people?.setText(resData.receiver)
                        et_phone_number?.setText(resData.phone)
                        et_area?.setText(resData.area)
                        et_detail_address?.setText(resData.address)
                        // Only the value 1 turns the switch on; 2 or any other value leaves it
                        // off.
                        btn_set_default?.setCheckedNoEvent(resData.isDefault == 1)
                        // The loaded codes are kept, so saving without reopening the region dialog
                        // resends the existing region.
                        areaId = resData.areaId.toString()
                        cityId = resData.cityId.toString()
                        proId = resData.proId.toString()
                    }
                }
            }
        })

        editReceiveAddressViewModel?.regionListData?.observe(this, object : Observer<CountryData> {
            override fun onChanged(data: CountryData?) {
                data?.let {
                    selectRegionDialog?.refreshRegionData(it)
                }
            }
        })

        // Any posted value closes the screen; the Boolean itself is not checked. The delete
        // observer below behaves the same way.
        editReceiveAddressViewModel?.isAdd?.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
               finish()
            }
        })

        editReceiveAddressViewModel?.isDelete?.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                finish()
            }
        })

        // Every view model request posts this when it completes, so the indicator is hidden after
        // loads, region fetches, saves and deletes.
        editReceiveAddressViewModel?.isComplete()?.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {
                UiUtil.hideLoading()
            }
        })

    }

    private fun initToolbar(){
        SizeUtil.resetCustomToolbarMarginTop(this, this.custom_toolbar)
        btn_toolbar_left?.setImageResource(R.drawable.left_white)

        btn_toolbar_left?.setOnClickListener { finish() }

        tv_toolbar_title?.setTextColor(Color.WHITE)
        tv_toolbar_title?.text = getString(R.string.edit_receive_address)

        btn_toolbar_right?.setTextColor(Color.WHITE)
        if(id.isEmpty()){
            // INVISIBLE rather than GONE keeps the button's space, so the toolbar layout is the
            // same in both modes.
            btn_toolbar_right?.visibility = View.INVISIBLE
        }
        btn_toolbar_right?.text = getString(R.string.delete)
        btn_toolbar_right?.setOnClickListener {
            deleteReceiceAddress()
        }
    }

    var selectRegionDialog: SelectRegionDialog? = null

    companion object{
        private const val ID = "ID"

        /**
         * 启动EditReceiveAddressActivity
         */
        fun start(context: Context?, addressId: String){
            // addressId is the address dataId; pass an empty string to open the screen in add
            // mode.
            var intent = Intent(context, EditReceiveAddressActivity::class.java)
            intent.putExtra(ID, addressId)
            context?.startActivity(intent)
        }
    }
}
