/*
 * Reports each resume and pause to MobclickAgent, after the common base activity has handled it.
 */
package com.dalvorio.freestore.base

import com.umeng.analytics.MobclickAgent

abstract class BaseActivity : com.dalvorio.common.base.BaseActivity() {


    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
