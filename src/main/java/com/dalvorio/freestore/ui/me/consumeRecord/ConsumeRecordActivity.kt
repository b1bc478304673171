/*
 * Shows a paged, filterable list of consume records. The refresh layout's pull and load-more
 * callbacks build request maps for the view model, which reports back through LiveData observers
 * that fill the adapter and close the matching indicator. The search text, date range and pay type
 * sit in fields that are read only when a request map is built. So filter edits take effect only
 * on confirm, refresh or load-more. pageNum is shared state that decides whether a result replaces
 * or extends the list, and it must be set before getConsumeRecordData runs.
 */
package com.dalvorio.freestore.ui.me.consumeRecord

import android.annotation.SuppressLint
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
import kotlinx.android.synthetic.main.activity_consume_record.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

/**
 * Acts as its own refresh delegate, so every pull or load-more gesture from rl_refresh comes back
 * into the two callbacks at the bottom.
 */
class ConsumeRecordActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {

    private var consumeRecordAdapter: ConsumeRecordAdapter? = null
    private var viewModel: ConsumeRecordViewModel? = null
    private var searchContent = ""
    var startTime = ""    //开始时间
    var endTime = ""       //结束时间
    private var payType = ""
    /**
     * One-based page counter. A value of 1 means a fresh load that replaces the list, and anything
     * higher means an appended page.
     */
    private var pageNum = 1

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // The light status bar flag only exists from API 23, so older devices keep the default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        initToolbar()
        initFilter()
        // The view model must exist before any request, because getConsumeRecordData calls it
        // through a safe call and a null view model quietly sends nothing.
        initViewModel()
        rl_refresh?.setDelegate(this)
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        rv_list?.layoutManager = LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false)
        consumeRecordAdapter = ConsumeRecordAdapter()
        rv_list?.adapter = consumeRecordAdapter
    }

    override fun initData() {
        super.initData()
        UiUtil.showLoading(this)
        getConsumeRecordData()
    }

    private fun getConsumeRecordData() {
        // Every request carries all six keys, with empty strings for unset filters. For example,
        // the third page with no filters sends pageNo "3", pageSize "10" and four empty values.
        val map = HashMap<String, String>()
        map["pageNo"] = pageNum.toString()
        map["pageSize"] = "10"
        map["startDate"] = startTime
        map["endDate"] = endTime
        map["businessName"] = searchContent
        map["payType"] = payType
        viewModel?.getConsumeRecordInfo(map, this)
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this).get(ConsumeRecordViewModel::class.java)
        viewModel?.consumeRecordData?.observe(this,
                object : Observer<ConsumeRecordData> {
            override fun onChanged(data: ConsumeRecordData?) {
                // The first page replaces the adapter contents and later pages append. A missing
                // list is treated as empty, so an empty later page adds nothing and shows the
                // no-more-data toast.
                if (pageNum == 1) {
                    consumeRecordAdapter?.refreshData(data?.data?.list?: arrayListOf())
                } else {
                    consumeRecordAdapter?.addData(data?.data?.list?: arrayListOf())
                    if ((data?.data?.list?.size?: 0) <= 0) {
                        ToastUtil.showToast(this@ConsumeRecordActivity, getString(R.string.no_more_data))
                    }
                }
            }
        })
        viewModel?.isComplete?.observe(this, object : Observer<Boolean> {
            override fun onChanged(complete: Boolean?) {
                UiUtil.hideLoading()
                // The empty-state text is judged from the adapter's whole item count after each
                // completion, not from the last page. An empty third page still hides it if
                // earlier rows exist.
                tv_no_content?.visibility = if ((consumeRecordAdapter?.itemCount?: 0) > 0) View.INVISIBLE else View.VISIBLE
                // The same pageNum test that chose replace or append also picks which indicator to
                // close, so pageNum must not change between sending a request and its completion.
                if (pageNum == 1) {
                    rl_refresh?.endRefreshing()
                } else {
                    rl_refresh?.endLoadingMore()
                }
            }
        })
        // A later page that failed is asked for again by the next load-more.
        viewModel?.errorMessage?.observe(this, Observer {
            if (pageNum > 1) {
                rl_refresh?.endLoadingMore()
                pageNum--
            }
        })
    }

    private fun initFilter() {
        //空方法：防止点击筛选背后元素
        layout_filter?.setOnClickListener{}

        group_pay?.visibility = View.VISIBLE
        //输入框搜索
        et_search?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only the field is updated here. No request is sent until confirm, refresh or
                // load-more.
                searchContent = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        btn_pay_all?.setOnClickListener {
            payType = ""
            selectPayWay(btn_pay_all)
        }
        btn_ali_pay?.setOnClickListener {
            // The pay-type codes are sent as given. "All" is an empty string, which goes out like
            // any unset filter.
            payType = "1"
            selectPayWay(btn_ali_pay)
        }
        btn_pay_balance?.setOnClickListener {
            payType = "3"
            selectPayWay(btn_pay_balance)
        }
        btn_pay_bounty?.setOnClickListener {
            payType = "4"
            selectPayWay(btn_pay_bounty)
        }
        btn_start_time?.setOnClickListener(View.OnClickListener {
            Util.toHideKeyBoard(this, layout_filter)
            val tipStr = getString(R.string.hint_select_start_date)
            // The chosen date is stored as a year-month-day string, and the same string is shown
            // on the button and sent as startDate.
            PickerViewUtil.getTimePickerView(this, tipStr, null, endTime, object : OnTimeSelectListener {
                @SuppressLint("SimpleDateFormat")
                override fun onTimeSelect(date: Date?, v: View?) {
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                    startTime = sdf.format(date)
                    btn_start_time?.text = startTime
                }
            }).show()
        })
        btn_end_time?.setOnClickListener(View.OnClickListener {
            Util.toHideKeyBoard(this, layout_filter)
            val tipStr = getString(R.string.hint_select_start_date)
            PickerViewUtil.getTimePickerView(this, tipStr, startTime, null, object : OnTimeSelectListener {
                @SuppressLint("SimpleDateFormat")
                override fun onTimeSelect(date: Date?, v: View?) {
                    // Uses the same format as the start date, so both bounds reach the request in
                    // one shape.
                    endTime = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date)
                    btn_end_time?.text = endTime
                }
            }).show()
        })
        //点击重置按钮，清空选择状态
        btn_reset?.setOnClickListener {
            startTime = ""
            endTime = ""
            searchContent = ""
            et_search?.setText("")
            btn_start_time?.text=""
            btn_end_time?.text=""
            payType = ""
            // btn_reset's id matches none of the four pay buttons, so every pay button ends up
            // deselected, "all" included. Reset does not reload, and the list changes only after
            // confirm.
            selectPayWay(btn_reset)
        }
        //点击“确定”按钮，刷新消费记录列表
        btn_confirm?.setOnClickListener(View.OnClickListener {
            Util.toHideKeyBoard(this, layout_filter)
            layout_filter?.visibility = View.GONE
            // Going back to page 1 makes the observer replace the list instead of appending
            // filtered rows to old ones.
            pageNum = 1
            getConsumeRecordData()
        })
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener { finish() }
        tv_toolbar_title?.setText(getString(R.string.under_line_consume_record))
        //点击筛选
        btn_toolbar_right?.setText(getString(R.string.filter))
        btn_toolbar_right?.setOnClickListener(View.OnClickListener {
            Util.toHideKeyBoard(this, layout_filter)
            // Toggles the panel. The keyboard is hidden first so it does not stay over the panel
            // or the list.
            if (layout_filter.isShown) {
                layout_filter?.visibility = View.GONE
            } else {
                layout_filter?.visibility = View.VISIBLE
            }
        })
    }

    private fun selectPayWay(btnPayWay: TextView) {
        // Comparing ids leaves at most one pay button selected, the one passed in.
        btn_pay_all?.isSelected = btnPayWay.id == R.id.btn_pay_all
        btn_ali_pay?.isSelected = btnPayWay.id == R.id.btn_ali_pay
        btn_pay_balance?.isSelected = btnPayWay.id == R.id.btn_pay_balance
        btn_pay_bounty?.isSelected = btnPayWay.id == R.id.btn_pay_bounty
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        // A pull always restarts from the first page with the current filter fields, even ones not
        // yet confirmed.
        pageNum = 1
        getConsumeRecordData()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // The page number goes up before the request is sent, and the errorMessage observer rolls
        // it back if the request fails. Returning false lets the layout keep showing its
        // loading-more state until endLoadingMore is called.
        pageNum++
        getConsumeRecordData()
        return false
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_consume_record
    }
}
