package kotlinx.android.synthetic.main.activity_customer_service

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elvozo.guoransheng.R

// The views of activity_customer_service that the app reads by their ids, in place of the removed Kotlin synthetics.
val Activity.iv_close: ImageView get() = findViewById(R.id.iv_close)
val Activity.iv_pic: ImageView get() = findViewById(R.id.iv_pic)
val Activity.tv_nickname: TextView get() = findViewById(R.id.tv_nickname)
val Activity.ll_wechat: LinearLayout get() = findViewById(R.id.ll_wechat)
val Activity.tv_wechatNo: TextView get() = findViewById(R.id.tv_wechatNo)
val Activity.tv_copyWechat: TextView get() = findViewById(R.id.tv_copyWechat)
val Activity.iv_temp: ImageView get() = findViewById(R.id.iv_temp)
val Activity.ll_saveImage: LinearLayout get() = findViewById(R.id.ll_saveImage)
