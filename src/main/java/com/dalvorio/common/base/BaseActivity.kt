/*
 * Sets the layout from getLayoutId, then calls initView and initData in that order on each
 * onCreate, so subclasses only fill in those steps.
 */
package com.dalvorio.common.base

import android.os.Bundle
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

abstract class BaseActivity : RxAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initView(savedInstanceState)
        initData()
    }

    abstract fun getLayoutId(): Int

    open fun initView(savedInstanceState: Bundle?) {
    }

    open fun initData() {
    }
}
