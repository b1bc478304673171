/*
 * Shows products in two tabs, selected by a type code of 1 or 2, with a count on each tab button
 * and a paged list below. Tab clicks, pull-to-refresh, load-more and onResume each set
 * evaluateType and pageNum, then call getEvaluateProductCenterList, which sends both to the view
 * model. Replies arrive through the LiveData observers registered in initViewModel. Those
 * observers read the same pageNum to decide whether to replace or extend the list, whether to stop
 * the refresh spinner, and whether to roll back a page.
 */
package com.dalvorio.freestore.ui.me.evaluateProductCenter

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder
import cn.bingoogolapple.refreshlayout.BGARefreshLayout

import com.dalvorio.common.utils.ToastUtil
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.ui.me.editEvaluateProduct.EditEvaluateProductActivity
import com.dalvorio.freestore.ui.me.evaluateProductDetail.EvaluateProductDetailActivity
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.activity_evaluate_product_center.*

class EvaluateProductCenterActivity : BaseActivity(), BGARefreshLayout.BGARefreshLayoutDelegate {

    // Sent as the "type" request parameter, and passed to the adapter each time a list reply
    // arrives.
    private var evaluateType = 1 //type 1:待评价 2:已评价
    // One-based; page 1 means the reply replaces the adapter contents, and any higher page is
    // appended.
    private var pageNum = 1

    private var evaluateProductCenterViewModel: EvaluateProductCenterViewModel? = null
    private var evaluateProductAdapter: EvaluateProductAdapter? = null

    override fun getLayoutId() = R.layout.activity_evaluate_product_center

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        //设置状态栏文字颜色及图标为深色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This assignment replaces every other system UI flag on the decor view.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        initToolbar()
        // Until the view model exists, the request helpers do nothing, because they call it
        // through a safe call.
        initViewModel()

        //默认选中待评价
        selectEvaluateType(btn_wait_evaluate)
        btn_wait_evaluate?.setOnClickListener {
            // Clicking the tab that is already selected returns early, so it does not reload the
            // list.
            if (btn_wait_evaluate?.isSelected == true) {
                return@setOnClickListener
            }
            selectEvaluateType(btn_wait_evaluate)
            // The completion observer hides this loading indicator again.
            UiUtil.showLoading(this)
            evaluateType = 1
            // Reset to 1 so the reply replaces the rows of the other tab instead of being appended
            // to them.
            pageNum = 1
            getEvaluateProductCenterList()
        }
        btn_evaluated?.setOnClickListener {
            if (btn_evaluated?.isSelected == true) {
                return@setOnClickListener
            }
            selectEvaluateType(btn_evaluated)
            UiUtil.showLoading(this)
            evaluateType = 2
            pageNum = 1
            getEvaluateProductCenterList()
        }

        rl_refresh?.setDelegate(this)
        rl_refresh?.setRefreshViewHolder(BGANormalRefreshViewHolder(this, true))
        rv_list?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        evaluateProductAdapter = EvaluateProductAdapter(this)
        evaluateProductAdapter?.setOnItemClickListener(object : EvaluateProductAdapter.OnItemClickListener {
            override fun onEvaluateClick(value: EvaluateProductCenterListData.Body) {
                // A null orderDetailsId or icon is passed as the text "null", since toString on a
                // null String? gives that.
                EditEvaluateProductActivity.start(this@EvaluateProductCenterActivity,
                        value.orderDetailsId.toString(), value.icon.toString())
            }

            override fun onSeeEvaluateDetailClick(value: EvaluateProductCenterListData.Body) {
                EvaluateProductDetailActivity.start(this@EvaluateProductCenterActivity, value.dataId.toString())
            }
        })
        rv_list?.adapter = evaluateProductAdapter
    }

    override fun onResume() {
        super.onResume()
        // Each return to this screen reloads the counts and page 1 of the current tab, including
        // after coming back from the screens opened by the item clicks.
        pageNum = 1
        getEvaluateProductCenterNum()
        getEvaluateProductCenterList()
    }

    private fun getEvaluateProductCenterNum() {
        evaluateProductCenterViewModel?.getEvaluateProductCenterNum(this)
    }

    private fun getEvaluateProductCenterList() {
        val map = HashMap<String, String>()
        map["type"] = evaluateType.toString()
        map["pageNo"] = pageNum.toString()
        // The page size is fixed at 10, and all parameters are sent as strings.
        map["pageSize"] = 10.toString()
        evaluateProductCenterViewModel?.getEvaluateProductCenterList(map, this)
    }

    private fun initViewModel() {
        evaluateProductCenterViewModel = ViewModelProviders.of(this)
                .get(EvaluateProductCenterViewModel::class.java)
        evaluateProductCenterViewModel?.getEvaluateProductCenterNumData()?.observe(this, Observer {
            it?.let {
                it.data?.let {
                    // The wait tab shows num and the evaluated tab shows count; if data is null,
                    // both labels keep their old text.
                    var text = getString(R.string.wait_evaluate_and_line_feed) + it.num
                    btn_wait_evaluate?.text = text

                    text = getString(R.string.evaluated_and_line_feed) + it.count
                    btn_evaluated?.text = text
                }
            }
        })
        evaluateProductCenterViewModel?.getEvaluateProductCenterListData()?.observe(this, Observer {
            //保存新的type
            evaluateProductAdapter?.setEvaluateType(evaluateType)
            // Only the newest request's reply arrives here (the view model drops older ones), so
            // pageNum is still the page it asked for.
            if (pageNum == 1) {
                // A null list is treated as empty, so a failed-looking refresh clears the rows.
                evaluateProductAdapter?.refreshData(it?.data ?: ArrayList())
            } else {
                evaluateProductAdapter?.addData(it?.data ?: ArrayList())
                // A page that comes back empty counts as the end of the list; an absent list
                // counts as empty too. That page is asked for again by the next load-more.
                if ((it?.data?.size ?: 0) <= 0) {
                    ToastUtil.showToast(App.appContext, getString(R.string.no_more_data))
                    // For example, if page 3 comes back empty, pageNum returns to 2, and the next
                    // load-more asks for 3 again.
                    pageNum--
                }
            }
        })
        evaluateProductCenterViewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
            //如果有数据，隐藏暂无内容文本
            tv_no_content?.visibility =
                    if ((evaluateProductAdapter?.itemCount ?: 0) > 0) View.INVISIBLE else View.VISIBLE
            // Refresh and load-more share one completion signal, so pageNum decides whether the
            // refresh spinner stops; a load-more ends on any completion, also one whose reply was
            // dropped or rolled back.
            if (pageNum == 1) {
                rl_refresh?.endRefreshing()
            }
            rl_refresh?.endLoadingMore()
        })
        // A later page that failed is asked for again by the next load-more.
        evaluateProductCenterViewModel?.errorMessage?.observe(this, Observer {
            // For example, if page 2 fails, pageNum drops to 1; page 1 is never decremented, so
            // pageNum stays at least 1.
            if (pageNum > 1) pageNum--
        })
    }

    private fun selectEvaluateType(view: View) {
        // Selection is decided by comparing view ids, so passing any other view deselects both
        // tabs.
        btn_wait_evaluate?.isSelected = view.id == btn_wait_evaluate.id
        btn_evaluated?.isSelected = view.id == btn_evaluated.id
    }

    override fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?) {
        pageNum = 1
        getEvaluateProductCenterList()
    }

    override fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean {
        // Advanced before the request; a page that fails or comes back empty is rolled back by
        // the observers, so the next load-more asks for it again.
        pageNum++
        getEvaluateProductCenterList()
        // Returning true keeps the load-more state open until endLoadingMore runs in the
        // completion observer.
        return true
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener { finish() }
        tv_toolbar_title?.text = getString(R.string.evaluate_product_center)
    }
}
