/*
 * Shows a single web page in AgentWeb, with the header title and the page address read from the
 * "title" and "url" intent extras. initView builds the web view during onCreate, and the lifecycle
 * overrides then forward resume, pause and destroy to it before calling super. The back key first
 * steps back through the page history and closes the screen only when there is none.
 */
package com.elvozo.guoransheng.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.just.agentweb.AgentWeb

class WebActivity: MyBaseActivity() {
    /**
     * Assigned in initView during onCreate, so every later override can use it without a null
     * check.
     */
    private lateinit var mAgentWeb: AgentWeb

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        initView()
    }

    private fun initView(){
        findViewById<ImageView>(R.id.backButton).apply {
            this.setOnClickListener { v ->
                this@WebActivity.finishOnClick(v)
            }
        }

        findViewById<TextView>(R.id.titleText).apply {
            // If the extra is missing, getStringExtra gives null and the title shows empty.
            this.text = intent.getStringExtra("title")
        }

        this.mAgentWeb = AgentWeb.with(this@WebActivity)
            .setAgentWebParent(
                findViewById<LinearLayout>(R.id.webContainer),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
            .useDefaultIndicator()
            .interceptUnkownUrl()
            .createAgentWeb()
            .ready()
            .go(intent.getStringExtra("url"))

    }

    private fun finishOnClick(v: View) {
        this.finish()
    }

    override fun onResume() {
        mAgentWeb.webLifeCycle.onResume()
        super.onResume()
    }

    override fun onPause() {
        mAgentWeb.webLifeCycle.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mAgentWeb.webLifeCycle.onDestroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // back() is false when there is no page history left, and only then does the screen close.
        if(!mAgentWeb.back()) this.finish()
    }
}
