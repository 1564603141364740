package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.view.BottomNaView

// The views of activity_main that the app reads by their ids, in place of the removed Kotlin synthetics.
val Activity.bottomNav: BottomNaView get() = findViewById(R.id.bottomNav)
