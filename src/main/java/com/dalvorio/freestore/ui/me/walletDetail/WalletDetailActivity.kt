/*
 * Shows a paged list of wallet transactions, with a filter panel for search text, transaction type
 * and date range. The filter controls only change fields on the activity. Requests are sent from
 * initData, pull-to-refresh, load-more and the confirm button, and each one builds its query from
 * those fields in getWalletDetail. Results come back through the ViewModel's LiveData: page 1
 * replaces the adapter's rows and later pages are appended. A completion signal hides the loader,
 * toggles the empty view and ends whichever refresh gesture matches pageNum, so pageNum must be
 * set before each request because the observers read it when results arrive.
 */
package com.dalvorio.freestore.ui.me.walletDetail

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.PickerViewUtil
import com.dalvorio.freestore.utils.UiUtil
import com.dalvorio.freestore.utils.Util
import kotlinx.android.synthetic.main.activity_wallet_detail.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class WalletDetailActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {
    private var viewModel: WalletDetailViewModel? = null
    private var adapter: WalletDetailAdapter? = null
    /**
     * One-based page index shared by the request and all three observers; it is reset to 1 by
     * pull-to-refresh and by the filter's confirm button.
     */
    private var pageNum = 1
    private var searchContent = ""
    /**
     * Set to "0" by the all button, "1" by the pay button and "2" by the recharge button, and sent
     * as the type parameter.
     */
    private var payType = "0"
    /**
     * Dates chosen in the pickers, as yyyy-MM-dd strings, and empty when unset; each one is also
     * passed to the other date's picker when that picker is built.
     */
    var startTime = ""
    var endTime = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_wallet_detail
    }

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        initToolbar()
        initFilter()
        // The observers registered here reach the adapter only through adapter?, so results that
        // arrive before the adapter is assigned below are not shown.
        initViewModel()
        rl_refresh?.setDelegate(this)
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        rv_list?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = WalletDetailAdapter()
        rv_list?.adapter = adapter
    }

    override fun initData() {
        super.initData()
        // The loader shown here is hidden by the isComplete observer once the request reports
        // completion.
        UiUtil.showLoading(this)
        getWalletDetail()
    }

    private fun getWalletDetail() {
        val map = HashMap<String, String>()
        map["pageNo"] = "$pageNum"
        // Fixed page size of 10; filters that are unset are still sent, as empty strings.
        map["pageSize"] = "10"
        map["type"] = payType
        map["businessName"] = searchContent
        map["startDate"] = startTime
        map["endDate"] = endTime
        viewModel?.getWalletDetailInfo(map, this)
    }

    private fun initViewModel() {
        viewModel =
            ViewModelProviders.of(this).get(WalletDetailViewModel::class.java)
        viewModel?.getWalletDetailData()?.observe(this, object : Observer<WalletDetailData> {
            override fun onChanged(data: WalletDetailData?) {
                // Any page-1 result replaces the list, so a refresh or a confirmed filter discards
                // rows from earlier pages; a null result becomes an empty list.
                if (pageNum == 1) {
                    adapter?.refreshData(data?.data?.list ?: arrayListOf())
                } else {
                    adapter?.addData(data?.data?.list ?: arrayListOf())
                    // An empty later page appends nothing and shows a toast; pageNum is not
                    // changed here.
                    if ((data?.data?.list?.size ?: 0) <= 0) {
                        ToastUtil.showToast(
                            this@WalletDetailActivity,
                            getString(R.string.no_more_data)
                        )
                    }
                }
            }
        })
        viewModel?.isComplete()?.observe(this, object : Observer<Boolean> {
            override fun onChanged(complete: Boolean?) {
                UiUtil.hideLoading()
                // The empty view depends on the adapter's total rows, so an empty later page keeps
                // it hidden as long as earlier rows remain.
                tv_no_content?.visibility =
                    if ((adapter?.itemCount ?: 0) > 0) View.INVISIBLE else View.VISIBLE
                if (pageNum == 1) {
                    rl_refresh?.endRefreshing()
                } else {
                    rl_refresh?.endLoadingMore()
                }
            }
        })
        // A later page that failed is asked for again by the next load-more.
        viewModel?.errorMessage?.observe(this, Observer {
            // Only later pages are handled here; a failed page 1 gets no handling in this
            // observer. For example, if load-more moves pageNum to 3 and that request fails,
            // pageNum goes back to 2.
            if (pageNum > 1) {
                rl_refresh?.endLoadingMore()
                pageNum--
            }
        })
    }

    private fun initFilter() {
        // Consume clicks so they don't fall through the filter panel
        layout_filter?.setOnClickListener {

        }
        group_operation?.visibility = View.VISIBLE
        // The typed text is only stored; it reaches a request when confirm is pressed.
        et_search?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                searchContent = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // The type buttons only record payType and update the selection; no request is sent until
        // confirm.
        btn_all?.setOnClickListener {
            payType = "0"
            selectPayWay(btn_all)
        }
        btn_recharge?.setOnClickListener {
            payType = "2"
            selectPayWay(btn_recharge)
        }
        btn_pay?.setOnClickListener {
            payType = "1"
            selectPayWay(btn_pay)
        }
        btn_start_time?.setOnClickListener {
            Util.toHideKeyBoard(this@WalletDetailActivity, layout_filter)
            // The current endTime is passed to the start-date picker, and the chosen date is
            // stored in yyyy-MM-dd form.
            PickerViewUtil.getTimePickerView(this@WalletDetailActivity, getString(R.string.hint_select_start_date), null, endTime, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date?, v: View?) {
                    val selectTime = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date)
                    //开始时间
                    startTime = selectTime
                    btn_start_time?.text = startTime
                }
            })?.show()
        }
        btn_end_time?.setOnClickListener {
            Util.toHideKeyBoard(this@WalletDetailActivity, layout_filter)
            // The current startTime is passed to the end-date picker.
            PickerViewUtil.getTimePickerView(this@WalletDetailActivity, getString(R.string.hint_select_start_date), startTime, null, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date?, v: View?) {
                    val selectTime = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date)
                    //结束时间
                    endTime = selectTime
                    btn_end_time?.text = endTime
                }
            })?.show()
        }
        // Reset clears every filter without fetching. Passing btn_reset to selectPayWay deselects
        // all three type buttons, because its id matches none of them.
        btn_reset?.setOnClickListener {
            startTime = ""
            endTime = ""
            searchContent = ""
            et_search?.setText("")
            btn_start_time?.text = ""
            btn_end_time?.text = ""
            payType = "0"
            selectPayWay(btn_reset)
        }
        // Confirm is the only filter action that sends a request; starting again from page 1 makes
        // the result replace the list.
        btn_confirm?.setOnClickListener {
            Util.toHideKeyBoard(this@WalletDetailActivity, layout_filter)
            layout_filter?.visibility = View.GONE
            pageNum = 1
            getWalletDetail()
        }
    }

    /**
     * Selects the button that was passed in and deselects the other two; a view whose id matches
     * none of them leaves all three deselected.
     */
    private fun selectPayWay(btnPayWay: TextView) {
        btn_all?.isSelected = btnPayWay.id == R.id.btn_all
        btn_recharge?.isSelected = btnPayWay.id == R.id.btn_recharge
        btn_pay?.isSelected = btnPayWay.id == R.id.btn_pay
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener {
            finish()
        }
        tv_toolbar_title?.text = getString(R.string.wallet_detail)
        btn_toolbar_right?.text = getString(R.string.filter)
        btn_toolbar_right?.setOnClickListener {
            Util.toHideKeyBoard(this@WalletDetailActivity, layout_filter)
            if (layout_filter.isShown == true) {
                layout_filter?.visibility = View.GONE
            } else {
                layout_filter?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * pageNum is advanced before the request so the fetch asks for the next page, and rolled back
     * by the errorMessage observer if that request fails. Returning false
     * leaves the layout in its loading-more state until the completion observer calls
     * endLoadingMore.
     */
    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        pageNum++
        getWalletDetail()
        return false
    }

    /**
     * Resetting to page 1 makes the observers take their replace-and-endRefreshing branch for this
     * request.
     */
    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        pageNum = 1
        getWalletDetail()
    }
}
