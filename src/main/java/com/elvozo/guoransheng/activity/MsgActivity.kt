/*
 * Shows the message layout and closes the activity when the back icon is tapped.
 */
package com.elvozo.guoransheng.activity

import android.os.Bundle
import android.widget.ImageView
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity

class MsgActivity : MyBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_msg)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }
}
