/*
 * Shows one subdivision's goods by hosting an OfficialGoodFragment built from the subdivisionId
 * and subdivisionName extras, with the name as the title.
 */
package com.elvozo.guoransheng.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import app.fragment.OfficialGoodFragment
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.GoodsType

/** The ranked goods list of one subdivision, opened from the rank row of a goods detail. */
class GoodsRankActivity : MyBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_rank)
        val name = intent.getStringExtra("subdivisionName") ?: ""
        findViewById<TextView>(R.id.tv_title).text = name
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the one already there, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            // A missing subdivisionId extra becomes 0.
            val item = GoodsType.Data(intent.getIntExtra("subdivisionId", 0), name)
            supportFragmentManager.beginTransaction()
                .add(R.id.fl_content, OfficialGoodFragment.newInstance(item))
                .commit()
        }
    }
}
