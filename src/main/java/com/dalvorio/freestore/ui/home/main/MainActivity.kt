/*
 * Hosts the four main tabs in a ViewPager that is linked to the bottom navigation bar. initData
 * creates the update notification channel and then calls openNotification. When an intent that
 * carries the OPEN_CART flag arrives at the running instance, the pager switches to the cart page.
 */
package com.dalvorio.freestore.ui.home.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.View
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import com.dalvorio.freestore.hepler.NotificationHelper
import com.dalvorio.freestore.ui.main.main.MainFragment
import com.dalvorio.freestore.ui.me.me.MeFragment
import com.dalvorio.freestore.ui.shoppingCart.shoppingCart.ShoppingCartFragment
import com.dalvorio.freestore.ui.store.store.StoreFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity: BaseActivity() {

    companion object {
        /**
         * onNewIntent reads the boolean extra under this key, so senders must use this constant
         * and not a literal string.
         */
        const val OPEN_CART = "OPEN_STORE"
    }

    // The array length sets the page count to four. Each slot holds the fragment most recently
    // built for that position.
    var fragments = arrayOfNulls<Fragment>(4)

    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView
                    .systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position,
            // so each call builds a new instance and records it in its slot.
            override fun getItem(position: Int): Fragment {
                when (position) {
                    0 -> fragments[position] = MainFragment.newInstance()
                    1 -> fragments[position] = StoreFragment.newInstance()
                    2 -> fragments[position] = ShoppingCartFragment.newInstance()
                    3 -> fragments[position] = MeFragment.newInstance()
                }
                return fragments[position] ?: ShoppingCartFragment.newInstance()
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }

        vp_main?.adapter = adapter
        bbl_navigation?.setViewPager(vp_main)
    }

    override fun initData() {
        super.initData()
        NotificationHelper().apply {
            makeUpdateChannel(this@MainActivity)
            openNotification(this@MainActivity)
        }
    }

    // Page index 2 is the ShoppingCartFragment page. A missing extra or a null intent leaves the
    // current page unchanged.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent?.getBooleanExtra(OPEN_CART, false) == true){
            vp_main?.currentItem = 2
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_main

}
