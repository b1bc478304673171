/*
 * Inflates each subclass's layout from getLayoutId and, once the view exists, calls initView and
 * then initData with it. requireView returns the fragment's current view and throws
 * IllegalStateException while there is none.
 */
package com.dalvorio.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.trello.rxlifecycle2.components.support.RxFragment

abstract class BaseFragment : RxFragment() {

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view, savedInstanceState)
        initData(view)
    }

    abstract fun getLayoutId(): Int

    open fun initView(view: View, savedInstanceState: Bundle?) {
    }

    open fun initData(view: View) {
    }

    /** The support library 27.0.2 Fragment has no requireView(). */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")
}
