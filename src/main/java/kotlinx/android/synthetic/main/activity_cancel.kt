package kotlinx.android.synthetic.main.activity_cancel

import android.app.Activity
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.elvozo.guoransheng.R

// The views of activity_cancel that the app reads by their ids, in place of the removed Kotlin synthetics.
val Activity.iv_close: ImageView get() = findViewById(R.id.iv_close)
val Activity.tv_balance: TextView get() = findViewById(R.id.tv_balance)
val Activity.tv_sqk_balance: TextView get() = findViewById(R.id.tv_sqk_balance)
val Activity.tv_red_packet_balance: TextView get() = findViewById(R.id.tv_red_packet_balance)
val Activity.cb_agree: CheckBox get() = findViewById(R.id.cb_agree)
val Activity.tv_agreement: TextView get() = findViewById(R.id.tv_agreement)
val Activity.tv_confirm: TextView get() = findViewById(R.id.tv_confirm)
