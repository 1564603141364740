/*
 * Base activity that fixes every screen to portrait, hides the action bar, logs creation and
 * destruction, and keeps ActivityTracker registered from onCreate until onDestroy. It also owns a
 * single loading dialog: showLoadingDialog builds a new one unless one is already up,
 * dismissLoadingDialog hides it, and onStop cancels it so it does not stay over a screen that is
 * no longer visible.
 */
package com.elvozo.baselibrary.base

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.elvozo.baselibrary.R
import util.ActivityTracker

open class BaseActivity : AppCompatActivity() {
    private var loadingDialog: Dialog? = null
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("活动", this.javaClass.simpleName + "创建")
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        supportActionBar?.hide()
        ActivityTracker.register(this)
    }

    override fun onStop() {
        super.onStop()
        loadingDialog?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.e("活动", this.javaClass.simpleName + "销毁")
        ActivityTracker.unregister(this)
    }

    //显示加载转圈圈
    fun showLoadingDialog() {
        // A finishing activity gets no dialog, and a second call while one is showing is ignored
        // rather than stacking dialogs.
        if (isFinishing) return
        if (loadingDialog?.isShowing == true) return
        loadingDialog =  Dialog(this, R.style.loading_dialog)
        loadingDialog?.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.loading_dialog)
            setCancelable(true)
            show()
        }
    }
    //取消加载转圈圈
    fun dismissLoadingDialog() {
        loadingDialog?.apply {
            if (isShowing) {
                dismiss()
            }
        }
    }
}
