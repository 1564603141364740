/*
 * Returns true for every URL request, so a WebView using this client never follows link navigation
 * itself.
 */
package com.elvozo.guoransheng.activity

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class GoodsDetailWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return true
    }
}
