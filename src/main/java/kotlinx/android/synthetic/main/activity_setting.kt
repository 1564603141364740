/*
 * Extension properties on Activity that call findViewById with an activity_setting id on every
 * read, so no view is cached. A property read before setContentView, or on an activity whose
 * layout lacks that id, gets null into a non-null type and throws a NullPointerException.
 */
package kotlinx.android.synthetic.main.activity_setting

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elvozo.guoransheng.R
import de.hdodenhof.circleimageview.CircleImageView

// The views of activity_setting that the app reads by their ids, in place of the removed Kotlin synthetics.
val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)
/**
 * Typed as CircleImageView, so the view with this id must be one, or the read fails with a
 * ClassCastException.
 */
val Activity.iv_avatar: CircleImageView get() = findViewById(R.id.iv_avatar)
val Activity.rl_avatar_placeholder: RelativeLayout get() = findViewById(R.id.rl_avatar_placeholder)
/**
 * tv_nickname is also declared for activity_customer_service in its own package, so a file can
 * import only one of the two under this name.
 */
val Activity.tv_nickname: TextView get() = findViewById(R.id.tv_nickname)
val Activity.tv_username: TextView get() = findViewById(R.id.tv_username)
val Activity.ll_user_agreement: LinearLayout get() = findViewById(R.id.ll_user_agreement)
val Activity.ll_privacy_policy: LinearLayout get() = findViewById(R.id.ll_privacy_policy)
val Activity.ll_other: LinearLayout get() = findViewById(R.id.ll_other)
val Activity.tv_app_version: TextView get() = findViewById(R.id.tv_app_version)
val Activity.ll_logout: LinearLayout get() = findViewById(R.id.ll_logout)
val Activity.tv_cancel_account: TextView get() = findViewById(R.id.tv_cancel_account)
