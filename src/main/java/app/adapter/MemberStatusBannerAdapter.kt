/*
 * Shows member status entries as banner pages built from item_member_status, each with an image
 * that Coil loads and a colored text caption. onCreateHolder stores the parent's context, which
 * onBindView needs for the dp conversion and the color lookup, so a holder must exist before any
 * bind. The icon's height is reset on every bind from the screen width rather than taken from the
 * layout.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ScreenUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.bean.MemberStatusBean
import com.youth.banner.adapter.BannerAdapter
import lib.base.core.util.DensityUtils

class MemberStatusBannerAdapter(statusList: List<MemberStatusBean>) :
    BannerAdapter<MemberStatusBean, MemberStatusBannerAdapter.MemberStatusViewHolder>(statusList) {

    inner class MemberStatusViewHolder(private val rootView: View) :
        RecyclerView.ViewHolder(rootView) {
        val statusIcon: ImageView = rootView.findViewById(R.id.iv_status)
        val statusText: TextView = rootView.findViewById(R.id.tv_status)
    }

    private lateinit var context: Context
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): MemberStatusViewHolder {
        context = parent.context
        return MemberStatusViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_member_status, parent, false)
        )
    }

    override fun onBindView(
        holder: MemberStatusViewHolder,
        data: MemberStatusBean,
        position: Int,
        size: Int
    ) {
        val imageUrl = data.image
        // enqueue an image request that loads the drawable into the icon
        val imageLoader = coil.Coil.imageLoader(holder.statusIcon.context)
        val request = coil.request.ImageRequest.Builder(holder.statusIcon.context).data(imageUrl).target(holder.statusIcon).build()
        imageLoader.enqueue(request)

        // height follows the 306.5 : 161.5 aspect ratio
        holder.statusIcon.layoutParams=
            ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ((ScreenUtils.getScreenWidth() - DensityUtils.dp2px(context, 40f)) * 161.5 / 306.5).toInt())
        // The icon height set above: if the screen width is 1080 and 40 dp converts to 120, then
        // (1080 − 120) × 161.5 / 306.5 ≈ 505.8, truncated to 505.
        holder.statusText.text = data.text
        // data.textColor is a color resource id, resolved against the stored context. An id that
        // is not a color resource makes getColor throw.
        holder.statusText.setTextColor(ContextCompat.getColor(context, data.textColor))
    }
}
