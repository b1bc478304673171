/*
 * Builds the account screen: the user's account and uid, badge counts per order status, and
 * buttons that open orders, wallet, records, recommendations, collections, invitation and
 * settings. Login state is read from Constant.appToken. While it is empty, each navigation button
 * opens LoginActivity instead of its target. initView sets up the toolbar, creates
 * UserInfoViewModel and attaches its observers before registering listeners. The userData LiveData
 * fills the header and badges, and isComplete dismisses the loading dialog. User info is requested
 * again from initData, onResume and setUserVisibleHint.
 */
package com.dalvorio.freestore.ui.me.me

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.view.View

import com.dalvorio.common.base.BaseFragment
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.App
import com.dalvorio.freestore.constant.Constant
import com.dalvorio.freestore.ui.login.login.LoginActivity
import com.dalvorio.freestore.ui.me.collect.CollectListActivity
import com.dalvorio.freestore.ui.me.consumeRecord.ConsumeRecordActivity
import com.dalvorio.freestore.ui.me.evaluateProductCenter.EvaluateProductCenterActivity
import com.dalvorio.freestore.ui.me.invitation.InvitationActivity
import com.dalvorio.freestore.ui.me.meOrder.MeOrderActivity
import com.dalvorio.freestore.ui.me.recommend.RecommendListActivity
import com.dalvorio.freestore.ui.me.refund.RefundActivity
import com.dalvorio.freestore.ui.me.setting.SettingActivity
import com.dalvorio.freestore.ui.me.wallet.WalletActivity
import com.dalvorio.freestore.utils.SizeUtil
import com.dalvorio.freestore.utils.UiUtil

import kotlinx.android.synthetic.main.fragment_me.*

import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

class MeFragment : BaseFragment() {


    /**
     * Factory used by the hosting screen; the fragment takes no arguments.
     */
    companion object {
        @NotNull
        fun newInstance(): MeFragment = MeFragment()
    }

    /**
     * Stays null until initViewModel runs, and setUserVisibleHint relies on that to skip requests
     * made before the view exists.
     */
    private var viewModel: UserInfoViewModel? = null
    /**
     * Cached from the latest userData emission for the invitation button; it is empty until the
     * first response arrives.
     */
    private var uid: String = ""

    override fun initView(@NotNull view: View, @Nullable savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        initToolbar()

        initViewModel()

        // Placeholder header text is set only when logged out; when logged in, the userData
        // observer fills these views once a response arrives.
        if (Constant.appToken.isEmpty()) {
            tv_user_phone?.text = getString(R.string.please_login)
            tv_user_uid?.text = getString(R.string.welcome_to_so_token)
        }

        // Does nothing when a token is present, since the header then already shows the account.
        btn_login?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            }
        }

        // Each order button passes its own index to MeOrderActivity.start: 0 here, 1 for wait pay,
        // 2 for wait send and 3 for wait receive.
        btn_my_order?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                MeOrderActivity.start(activity, 0)
            }
        }
        btn_wait_pay?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                MeOrderActivity.start(activity, 1)
            }
        }
        btn_wait_send?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                MeOrderActivity.start(activity, 2)
            }
        }
        btn_wait_receiver?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                MeOrderActivity.start(activity, 3)
            }
        }
        btn_wait_evaluate?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                startActivity(Intent(activity, EvaluateProductCenterActivity::class.java))
            }
        }
        btn_after_sell.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                startActivity(Intent(activity, RefundActivity::class.java))
            }
        }

        btn_my_balance?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                startActivity(Intent(activity, WalletActivity::class.java))
            }
        }

        btn_consume_record.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                startActivity(Intent(activity, ConsumeRecordActivity::class.java))
            }
        }

        btn_my_recommend?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                startActivity(Intent(activity, RecommendListActivity::class.java))
            }
        }

        btn_my_collect?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                startActivity(Intent(activity, CollectListActivity::class.java))
            }
        }


        // The toggle is binary with no fade: scrollY 1 or more gives alpha 1, and only an exact 0
        // makes both backgrounds transparent again.
        sv_list?.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            // 滚动到顶部时隐藏状态栏和标题栏背景
            if (scrollY == 0) {
                v_custom_status_bar?.alpha = 0F
                v_toolbar_bg?.alpha = 0F
            } else {
                v_custom_status_bar?.alpha = 1F
                v_toolbar_bg?.alpha = 1F
            }
        })

    }

    /**
     * Only this request shows the loading dialog, and the isComplete observer hides it; the
     * requests from onResume and setUserVisibleHint run without it.
     */
    override fun initData(@NotNull view: View) {
        super.initData(view)
        if (Constant.appToken.isNotEmpty()) {
            UiUtil.showLoading(view.context)
            viewModel?.getUserInfo(this)
        }
    }

    /**
     * This callback can fire before initView has created the view model, so the null check returns
     * early in that case.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (viewModel == null) {
            return
        }
        if (isVisibleToUser && Constant.appToken.isNotEmpty()) {
            viewModel?.getUserInfo(this)
        }
    }

    /**
     * Refreshes the header and badges each time the fragment resumes, for example on returning
     * from an activity opened here. On first display this can request alongside initData.
     */
    override fun onResume() {
        super.onResume()
        if (Constant.appToken.isNotEmpty()) {
            viewModel?.getUserInfo(this)
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProviders.of(this)[UserInfoViewModel::class.java]
        // Bound to the fragment's lifecycle, so updates stop after it is destroyed.
        viewModel?.userData?.observe(this, Observer {
            tv_user_phone?.text = it?.data?.account
            // The uid label is the R.string.uid prefix followed directly by the uid value.
            val uidString = "${getString(R.string.uid)}${it?.data?.uid}"
            tv_user_uid?.text = uidString
            uid = it?.data?.uid ?: ""
            // A badge is VISIBLE only for a count above 0, and a null count counts as 0. INVISIBLE
            // keeps the badge's layout space. For example, waitPayment 3 shows "3", while 0 hides
            // the badge.
            tv_wait_pay_num?.visibility = if ((it?.data?.waitPayment ?: 0) > 0) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            tv_wait_pay_num?.text = it?.data?.waitPayment.toString()

            tv_wait_send_num?.visibility = if ((it?.data?.waitDeliver ?: 0) > 0) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            tv_wait_send_num?.text = it?.data?.waitDeliver.toString()

            tv_wait_receiver_num?.visibility = if ((it?.data?.waitReceiving ?: 0) > 0) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            tv_wait_receiver_num?.text = it?.data?.waitReceiving.toString()

            tv_wait_evaluate_num?.visibility = if ((it?.data?.waitAssess ?: 0) > 0) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            tv_wait_evaluate_num?.text = it?.data?.waitAssess.toString()

            tv_after_sell_num?.visibility = if ((it?.data?.examineCustomerServices ?: 0) > 0) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            tv_after_sell_num?.text = it?.data?.examineCustomerServices.toString()
        })
        // The observer hides the loading dialog on any emission, whatever its value.
        viewModel?.isComplete()?.observe(this, Observer {
            UiUtil.hideLoading()
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_me
    }

    private fun initToolbar() {
        // Sizes the custom status bar view to the device's status bar height, so the toolbar sits
        // below it.
        SizeUtil.resetCustomStatusBarHeight(App.appContext, v_custom_status_bar)
        btn_toolbar_left?.setImageResource(R.drawable.qr_code)
        btn_toolbar_left?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                // Passes the cached uid, which is still empty if no user info has loaded yet.
                InvitationActivity.start(activity, uid)
            }
        }

        // The title is white because the toolbar background starts fully transparent over the
        // header.
        tv_toolbar_title?.setTextColor(ContextCompat.getColor(App.appContext, R.color.colorWhite))
        tv_toolbar_title?.text = getString(R.string.mine)

        btn_toolbar_right_image?.setImageResource(R.drawable.set)
        btn_toolbar_right_image?.setOnClickListener {
            if (Constant.appToken.isEmpty()) {
                LoginActivity.startLogin(activity)
            } else {
                startActivity(Intent(activity, SettingActivity::class.java))
            }
        }
    }
}
