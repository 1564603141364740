package kotlinx.android.synthetic.main.activity_start

import android.app.Activity
import android.widget.ImageView
import com.elvozo.guoransheng.R

// The views of activity_start that the app reads by their ids, in place of the removed Kotlin synthetics.
val Activity.iv_start: ImageView get() = findViewById(R.id.iv_start)
