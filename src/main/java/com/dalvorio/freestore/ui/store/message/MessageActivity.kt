/*
 * Shows a paged message list with pull-to-refresh and load-more through a BGARefreshLayout.
 * initView wires the refresh delegate and the list adapter, and initData requests page 1. Each
 * refresh or load-more first adjusts pageNum, then getMessageList asks MessageViewModel for ten
 * items. Three LiveData observers share pageNum. The messageData observer replaces the list on
 * page 1 and appends to it otherwise. The isComplete observer hides the loading view, toggles the
 * empty text and ends the matching refresh animation, while the errorMessage observer steps
 * pageNum back after a later page fails.
 */
package com.dalvorio.freestore.ui.store.message

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.activity_message.*

/**
 * @describe:消息中心
 */
class MessageActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {
    private var messageAdapter: MessageAdapter? = null
    private var messageViewModel: MessageViewModel? = null
    // A 1-based page number sent as pageNo; the observers read it when a reply arrives to choose
    // between replacing and appending, so it reflects whichever request was made last.
    private var pageNum = 1

    override fun getLayoutId(): Int = R.layout.activity_message

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        initToolbar()
        initViewModel()
        rl_refresh?.setDelegate(this)
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        rv_list?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        messageAdapter = MessageAdapter(this)
        rv_list?.adapter = messageAdapter
    }

    override fun initData() {
        super.initData()
        getMessageList()
    }

    private fun getMessageList() {

        val body = HashMap<String, String>()
        body["pageNo"] = pageNum.toString()
        body["pageSize"] = 10.toString()

        messageViewModel?.getMessageList(body, this@MessageActivity)
    }

    private fun initViewModel() {
        messageViewModel = ViewModelProviders.of(this).get(MessageViewModel::class.java)
        messageViewModel?.messageData?.observe(this@MessageActivity, object : Observer<MessageData> {
            override fun onChanged(data: MessageData?) {
                // For example, after two load-mores pageNum is 3, so the reply is appended, and an
                // empty page 3 shows the no-more-data toast.
                if (pageNum == 1) {
                    messageAdapter?.refreshData(data?.data ?: ArrayList<MessageData.Body>())
                } else {
                    messageAdapter?.addData(data?.data ?: ArrayList<MessageData.Body>())
                    if ((data?.data?.size ?: 0) <= 0) {
                        ToastUtil.showToast(App.appContext, getString(R.string.no_more_data))
                    }
                }
            }
        })
        messageViewModel?.isComplete?.observe(this@MessageActivity, object : Observer<Boolean> {
            override fun onChanged(complete: Boolean?) {
                UiUtil.hideLoading()
                // Elvis binds tighter than >, so a missing adapter counts as zero items and the
                // empty text is shown.
                tv_no_content?.visibility = if (messageAdapter?.itemCount ?: 0 > 0) View.INVISIBLE else View.VISIBLE
                if (pageNum == 1) {
                    rl_refresh?.endRefreshing()
                } else {
                    rl_refresh?.endLoadingMore()
                }
            }
        })
        // A later page that failed is asked for again by the next load-more.
        messageViewModel?.errorMessage?.observe(this@MessageActivity, Observer {
            if (pageNum > 1) {
                rl_refresh?.endLoadingMore()
                pageNum--
            }
        })
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        // Resetting to 1 makes the reply replace the whole list and makes isComplete end the
        // pull-to-refresh animation rather than load-more.
        pageNum = 1
        getMessageList()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        pageNum++
        getMessageList()
        // Returning true keeps the layout in its loading-more state until the isComplete or
        // errorMessage observer calls endLoadingMore.
        return true
    }

    private fun initToolbar() {
        SizeUtil.resetCustomToolbarMarginTop(this, custom_toolbar)
        btn_toolbar_left?.setImageResource(R.drawable.left_white)
        btn_toolbar_left?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                finish()
            }
        })
        tv_toolbar_title?.setTextColor(Color.WHITE)
        tv_toolbar_title?.text = getString(R.string.message_center)
    }
}
