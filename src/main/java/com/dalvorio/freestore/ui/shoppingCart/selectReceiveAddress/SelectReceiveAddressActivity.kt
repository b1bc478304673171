/*
 * Lists the user's receive addresses with pull-to-refresh and lets the user pick one, edit one, or
 * add a new one. Each fetch comes from the initData, onResume and pull-to-refresh hooks and goes
 * through the view model. Two LiveData observers then handle the reply: the first fills the
 * adapter, and the second hides the loading indicator, toggles the empty view and stops the
 * refresh animation. The shared pageNum field decides both whether new data replaces or extends
 * the list and which refresh animation is ended. Tapping an item returns it to the caller as an
 * activity result, unless the screen was opened from settings.
 */
package com.dalvorio.freestore.ui.shoppingCart.selectReceiveAddress

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.shoppingCart.editReceiveAddress.EditReceiveAddressActivity
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.activity_select_receive_address.*

class SelectReceiveAddressActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {
    // Assigned in initViewModel; until then every call made through it is skipped by the safe-call
    // operator.
    private var selectReceiveAddressViewModel: SelectReceiveAddressViewModel? = null
    private var receiverAddressAdapter: ReceiverAddressAdapter? = null
    // This field is only ever assigned 1 here: on resume and on pull-to-refresh.
    private var pageNum: Int = 1
    // When true, tapping an item does nothing, so the screen works only for managing addresses.
    private var isFromSetting: Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_select_receive_address

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        //设置状态栏亮色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The light status bar flag exists from API 23 (M). Assigning it replaces any other
            // systemUiVisibility flags already set on the decor view.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        // Defaults to false when the extra is absent, so callers that omit it get the picking
        // behaviour.
        isFromSetting = intent.getBooleanExtra(IS_FROM_SETTING, false)
        initToolbar()
        // The observers are registered with this activity as the lifecycle owner, so they only
        // deliver while it is at least started.
        initViewModel()
        rl_refresh?.setDelegate(this)
        // The second argument turns off the holder's load-more footer.
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, false))
        rv_list?.layoutManager =
                LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        receiverAddressAdapter = ReceiverAddressAdapter()
        receiverAddressAdapter?.setOnItemClickListener(object : ReceiverAddressAdapter.OnItemClickListener {
            override fun onRedactListener(value: SelectReceiveAdreesListData.Body) {
                //编辑地址
                EditReceiveAddressActivity.start(this@SelectReceiveAddressActivity, value.dataId.toString())
            }

            override fun onContainerListener(value: SelectReceiveAdreesListData.Body) {
                if (!isFromSetting) {
                    //不是从设置界面进入时，返回选中的地址
                    val intent = Intent()
                    // Body is Serializable, which lets it travel as an extra; the caller reads it
                    // back under RESULT_SELECT_ADDRESS.
                    intent.putExtra(RESULT_SELECT_ADDRESS, value)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

        })
        rv_list?.adapter = receiverAddressAdapter
    }

    override fun initData() {
        super.initData()
        // The isComplete observer hides this indicator.
        UiUtil.showLoading(this@SelectReceiveAddressActivity)
        getReceiveAddressList()
    }

    override fun onResume() {
        super.onResume()
        // Resetting to 1 makes the reload replace the list, so addresses added or edited on the
        // edit screen show up after returning.
        pageNum = 1
        getReceiveAddressList()
    }

    /**
     * 获取收货地址列表
     */
    private fun getReceiveAddressList() {
        // The query map is empty, so no paging or filter parameters are sent.
        selectReceiveAddressViewModel?.getReceiveAddressList(HashMap(), this)
    }

    private fun initViewModel() {
        selectReceiveAddressViewModel = ViewModelProviders.of(this).get(
                SelectReceiveAddressViewModel::class.java
        )
        selectReceiveAddressViewModel?.receiveAddressListData?.observe(this, object : Observer<SelectReceiveAdreesListData?> {
            override fun onChanged(selectReceiveAdreesListData: SelectReceiveAdreesListData?) {
                // pageNum 1 means a fresh load, so the list is replaced; a null response becomes
                // an empty list and clears it.
                if (pageNum == 1) {
                    //下拉刷新，替换新数据
                    receiverAddressAdapter?.refreshData(selectReceiveAdreesListData?.data
                            ?: ArrayList<SelectReceiveAdreesListData.Body>())
                } else {
                    //上拉加载，添加数据
                    receiverAddressAdapter?.addData(selectReceiveAdreesListData?.data
                            ?: ArrayList<SelectReceiveAdreesListData.Body>())
                    // The toast appears only when an appended page is empty.
                    val count = selectReceiveAdreesListData?.data?.size ?: 0
                    if (count <= 0) {
                        ToastUtil.showToast(App.appContext, getString(R.string.no_more_data))

                    }
                }
            }
        })
        selectReceiveAddressViewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
            // Checked after the data update: for example, 0 items shows the no-content view, and 3
            // items hides it.
            tv_no_content?.visibility = if ((receiverAddressAdapter?.itemCount
                            ?: 0) > 0) View.INVISIBLE else View.VISIBLE
            // Stops whichever animation pageNum implies was started.
            if (pageNum == 1) {
                rl_refresh?.endRefreshing()
            } else {
                rl_refresh?.endLoadingMore()
            }
        })
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        //刷新数据
        pageNum = 1
        getReceiveAddressList()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // Returning false tells the layout not to begin loading more.
        return false
    }

    /**
     * 初始化顶部标题栏
     */
    private fun initToolbar() {
        custom_toolbar?.setBackgroundColor(ContextCompat.getColor(App.appContext, R.color.colorWhite))
        btn_toolbar_left?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        tv_toolbar_title?.text = getString(R.string.select_address)
        btn_toolbar_right?.text = getString(R.string.add_new)
        btn_toolbar_right?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // An empty id opens the edit screen for a new address, unlike the dataId passed
                // when editing.
                EditReceiveAddressActivity.start(this@SelectReceiveAddressActivity, "")
            }

        })
    }


    companion object {
        /**
         * Request code that callers can pair with this screen's RESULT_OK result.
         */
        const val REQUEST_SELECT_ADDRESS = 0x42
        const val RESULT_SELECT_ADDRESS = "SELECT_ADDRESS_RESULT"
        const val IS_FROM_SETTING = "IS_FROM_SETTING"
    }
}
