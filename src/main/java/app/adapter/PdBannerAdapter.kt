/*
 * Shows two entries per banner page from item_pd: two avatars that Coil loads, two content texts
 * and two action buttons. Each button's label depends on its own content line. Both buttons call
 * the same optional listener, and the listener gets no hint of which entry was tapped. If the
 * listener passed at construction is null, taps do nothing.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.bean.PdBean
import com.youth.banner.adapter.BannerAdapter
import lib.base.core.util.DensityUtils
import kotlin.properties.Delegates

class PdBannerAdapter(pdList: List<PdBean>, pdOnClick: PdClickListener?) :
    BannerAdapter<PdBean, PdBannerAdapter.PdViewHolder>(pdList) {

    interface PdClickListener {
        fun onClick()
    }

    inner class PdViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        init {
            // The root view's tag holds its holder, so code that has only the item view can get
            // back to the holder.
            rootView.tag = this
        }

        val avatar1View: ImageView = rootView.findViewById(R.id.iv_avatar1)
        val content1View: TextView = rootView.findViewById(R.id.tv_content1)
        val avatar2View: ImageView = rootView.findViewById(R.id.iv_avatar2)
        val content2View: TextView = rootView.findViewById(R.id.tv_content2)
        val pd1View: TextView = rootView.findViewById(R.id.tv_pd1)
        val pd2View: TextView = rootView.findViewById(R.id.tv_pd2)
    }

    private lateinit var context: Context
    private val clickListener: PdClickListener? = pdOnClick
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): PdViewHolder {
        context = parent.context
        // The 5 dp value is converted to pixels again each time a holder is created and stored in
        // corner.
        corner = DensityUtils.dp2px(context, 5f).toFloat()
        return PdViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_pd, parent, false)
        )
    }

    /**
     * Delegates.notNull makes any read of corner throw IllegalStateException until onCreateHolder
     * has assigned it.
     */
    private var corner: Float by Delegates.notNull()
    override fun onBindView(holder: PdViewHolder, data: PdBean, position: Int, size: Int) {
        // enqueue image requests for both avatars
        val imageLoader1 = coil.Coil.imageLoader(holder.avatar1View.context)
        val request1 = coil.request.ImageRequest.Builder(holder.avatar1View.context).data(data.avatar1).target(holder.avatar1View).build()
        imageLoader1.enqueue(request1)
        holder.content1View.text = data.content1
        val imageLoader2 = coil.Coil.imageLoader(holder.avatar2View.context)
        val request2 = coil.request.ImageRequest.Builder(holder.avatar2View.context).data(data.avatar2).target(holder.avatar2View).build()
        imageLoader2.enqueue(request2)
        holder.content2View.text = data.content2
        // If the first content contains the substring checked here, the button gets the first
        // label; otherwise it gets the second. The second line gets the same test on its own
        // below.
        if (data.content1.contains("下单")) {
            holder.pd1View.text = "去下单"
        } else {
            holder.pd1View.text = "去拼单"
        }
        if (data.content2.contains("下单")) {
            holder.pd2View.text = "去下单"
        } else {
            holder.pd2View.text = "去拼单"
        }
        // The click listeners are set again on every bind, replacing those left from the holder's
        // previous entry.
        holder.pd1View.setOnClickListener {
            clickListener?.onClick()
        }
        holder.pd2View.setOnClickListener {
            clickListener?.onClick()
        }
    }
}
