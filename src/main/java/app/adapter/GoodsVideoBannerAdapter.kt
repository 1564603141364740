/*
 * Binds goods entries to banner pages that show a video thumbnail, a title and a product card with
 * coupon, subsidy and prices. onCreateHolder inflates the page layout and stores the parent's
 * context and a 5dp corner radius in adapter fields, which onBindView then reads, so a holder must
 * be created before any bind. Each bind asks PreloadManager to preload the entry's video by its
 * position, fills the holder's views, and makes a tap on the product card open GoodsDetailActivity
 * with the entry.
 */
package app.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import lib.base.core.util.DensityUtils
import app.video.PreloadManager
import coil.load
import coil.transform.RoundedCornersTransformation
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.BarUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.youth.banner.adapter.BannerAdapter
import kotlin.properties.Delegates
import java.util.Locale

class GoodsVideoBannerAdapter(videoList: List<GoodsListBean.Data>) :
    BannerAdapter<GoodsListBean.Data, GoodsVideoBannerAdapter.GoodsVideoViewHolder>(videoList) {

    /**
     * Each child view is looked up once per holder; currentPosition is rewritten on every bind, so
     * it tracks the entry last shown.
     */
    inner class GoodsVideoViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val container: FrameLayout = rootView.findViewById(R.id.container)
        val barLayout: LinearLayout = rootView.findViewById(R.id.ll_bar)
        val backIcon: ImageView = rootView.findViewById(R.id.iv_back)
        val titleView: TextView = rootView.findViewById(R.id.tv_title)
        val thumbView: ImageView = rootView.findViewById(R.id.iv_thumb)
        var currentPosition: Int = 0

        init {
            // Stores the holder as the root view's tag, so code that holds only the view can get
            // the holder back.
            rootView.tag = this
        }

        val goodsInfoLayout: LinearLayout = rootView.findViewById(R.id.ll_goods_info)
        val goodsPicView: ImageView = rootView.findViewById(R.id.iv_goods_pic)
        val goodsTitleView: TextView = rootView.findViewById(R.id.tv_goods_title)
        val couponView: TextView = rootView.findViewById(R.id.tv_goods_coupon)
        val commissionView: TextView = rootView.findViewById(R.id.tv_goods_commission)

        val finishPrize1View: TextView = rootView.findViewById(R.id.tv_goods_finish_prize_1)
        val finishPrize2View: TextView = rootView.findViewById(R.id.tv_goods_finish_prize_2)
        val prizeView: TextView = rootView.findViewById(R.id.tv_goods_prize)
    }

    /**
     * Both fields are set in onCreateHolder; reading corner before then throws, because of the
     * notNull delegate.
     */
    private lateinit var context: Context
    private var corner: Float by Delegates.notNull()

    override fun onBindView(holder: GoodsVideoViewHolder, data: GoodsListBean.Data, position: Int, size: Int) {
        PreloadManager.getInstance(context).preload(data.video_url, position)

        // Gives the top bar full width and the status bar's height; the constraint params assume
        // the bar's parent is a ConstraintLayout.
        holder.barLayout.layoutParams =
            ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, BarUtils.getStatusBarHeight())
        holder.currentPosition = position

        holder.titleView.text = data.video_title
        holder.thumbView.load(data.video_first_frame)
        holder.goodsInfoLayout.setOnClickListener {
            val i = Intent(context, GoodsDetailActivity::class.java)
            i.putExtra("item", data)
            i.putExtra("activityTag", "抖音好物")
            context.startActivity(i)
        }

        holder.goodsPicView.load(data.goods_pic) {
            transformations(RoundedCornersTransformation(corner, corner, corner, corner))
        }

        // goods_platform must be 1, 2 or 3, which picks index 0 to 2; the platform name on the
        // price line uses the same index.
        val platformTag = listOf(
            R.mipmap.ic_tag_tb,
            R.mipmap.ic_tag_pdd,
            R.mipmap.ic_tag_jd
        )[data.goods_platform - 1]

        // For the first platform (the ic_tag_tb tag), a shop_type of 1 swaps in the ic_tag_tm
        // image; the tag is followed by a 16-wide space and then the title.
        SpanUtils.with(holder.goodsTitleView)
            .setVerticalAlign(SpanUtils.ALIGN_CENTER)
            .appendImage(if (platformTag == R.mipmap.ic_tag_tb) (if (data.shop_type == 1) R.mipmap.ic_tag_tm else platformTag) else platformTag, SpanUtils.ALIGN_CENTER)
            .appendSpace(16)
            .append(data.goods_title)
            .create()

        // Keeps only the text before the first dot of the float, so a coupon of 5.0 or 5.5 shows
        // as 券5.
        holder.couponView.text = "券${data.goods_coupon.toString().split(".")[0]}"

        // Only a coupon of exactly zero hides the label.
        if (data.goods_coupon == 0f) {
            holder.couponView.visibility = View.GONE
        } else {
            holder.couponView.visibility = View.VISIBLE
        }
        holder.commissionView.text = "补贴${String.format("%.2f", data.goods_member_commission + data.subsidy)}"
        // With Locale.US, 12.5 becomes "12.50.00"; splitting on dots gives "12" and "50", shown as
        // the integer part and ".50".
        val prize = String.format(Locale.US, "%.2f.00", data.finish_price)
        // the appended ".00" keeps a second part when the decimal separator is not "."
        val p = prize.split(".")
        holder.finishPrize1View.text = p[0]
        holder.finishPrize2View.text = String.format(".%s", p[1])
        holder.prizeView.text = String.format(listOf("淘宝", "拼多多", "京东")[data.goods_platform - 1] + "价¥%.2f", data.goods_price)
        // Adds the strike-through flag to the paint's existing flags, leaving the other flags set.
        holder.prizeView.paint.flags = holder.prizeView.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
    }

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): GoodsVideoViewHolder {
        context = parent.context
        // 5dp converted to pixels; every goods image's rounded corners use this radius.
        corner = DensityUtils.dp2px(context, 5f).toFloat()
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_goods_video, parent, false)
        return GoodsVideoViewHolder(v)
    }

}
