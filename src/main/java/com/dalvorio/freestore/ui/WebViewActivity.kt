/*
 * Shows the page named by the "url" intent extra inside a WebView, with a toolbar and a progress
 * bar. initView sets up the status bar, the back button, the WebView settings and two clients.
 * initData then loads the extra, but only when its scheme is http or https. Links with those
 * schemes stay inside the same WebView, the toolbar title follows the page title whenever that
 * title is non-empty, and the progress bar follows loading and hides shortly after it completes.
 */
package com.dalvorio.freestore.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalvorio.freestore.R
import com.dalvorio.freestore.base.BaseActivity
import kotlinx.android.synthetic.main.activity_web_content.*

class WebViewActivity: BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView
                    .systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        initToolbar()
        ps_web?.setStartColor("#ff8d3b")

        wv_content?.setScrollContainer(false)
        wv_content?.setScrollbarFadingEnabled(false)
        wv_content?.setVerticalScrollBarEnabled(false)
        wv_content?.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)

        // A wide viewport with overview mode fits the page width to the screen, and pinch zoom is
        // allowed while the on-screen zoom buttons stay hidden.
        wv_content.settings.apply {
            defaultTextEncodingName = "UTF-8"
            useWideViewPort = true
            loadWithOverviewMode = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            builtInZoomControls = true
            setSupportZoom(true)
            displayZoomControls = false
            javaScriptEnabled = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // never load http content into an https page
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }


        wv_content?.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                initTitle(view)
            }

            override fun onPageFinished(view: WebView, url: String) {
                initTitle(view)
            }

            // An http or https link is loaded into this same view, and returning true stops the
            // default handling. Any other scheme, or a null URL, returns false and is left to the
            // WebView.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                initTitle(view)
                if (null != url && isWebUrl(url)) {
                    view.loadUrl(url)
                    return true
                }
                return false
            }
        }

        wv_content?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                try {
                    ps_web?.let {
                        it.init(newProgress)
                        // If progress drops below 100 again after a new navigation, the bar is
                        // shown again. At 100 it stays visible for another 300 ms before it is
                        // hidden.
                        if (newProgress != 100) {
                            it.visibility = View.VISIBLE
                        } else {
                            Handler().postDelayed({
                                ps_web.visibility = View.GONE
                            }, 300)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun initData() {
        super.initData()
        val url = intent.getStringExtra("url")
        url?.let {
            if (isWebUrl(url))
                wv_content?.loadUrl(url)
        }
    }

    // The scheme is compared without regard to case, so "HTTPS" passes. A string without a scheme,
    // such as "page.html", gives a null scheme and returns false.
    private fun isWebUrl(url: String): Boolean {
        val scheme = Uri.parse(url).scheme ?: return false
        return scheme.equals("http", true) || scheme.equals("https", true)
    }

    // A null or empty title leaves the current toolbar text as it is, so a page without a title
    // keeps the previous one.
    private fun initTitle(view: WebView?) {
        var title: CharSequence? = null
        view?.let {
            title = it.title
        }
        title?.let {
            if (it.isNotEmpty())
                tv_toolbar_title?.text = it
        }
    }

    private fun initToolbar() {
        btn_toolbar_left?.setOnClickListener {
            finish()
        }
    }

    override fun getLayoutId(): Int =
            R.layout.activity_web_content

}
