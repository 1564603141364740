/*
 * Binds goods entries to an inflated card layout. onBindView loads the picture with Coil, builds
 * the title as a platform tag icon followed by the goods title, and fills in the price caption and
 * the price. goods_platform is a 1-based index into two parallel three-entry lists, one of tag
 * icons and one of platform names, so both lists must stay in the same order.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SpanUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.bean.GoodsListBean
import com.youth.banner.adapter.BannerAdapter

class GoodsListBannerAdapter(goodsList: List<GoodsListBean.Data>) :
    BannerAdapter<GoodsListBean.Data, GoodsListBannerAdapter.GoodsViewHolder>(goodsList) {

    inner class GoodsViewHolder(private val rootView: View) :
        RecyclerView.ViewHolder(rootView) {
        val goodsImage: ImageView = rootView.findViewById(R.id.iv_goods_pic)
        val titleView: TextView = rootView.findViewById(R.id.tv_title)
        val finishPrizeTitleView: TextView = rootView.findViewById(R.id.tv_goods_finish_prize_title)
        val finishPriceView: TextView = rootView.findViewById(R.id.tv_goods_finish_prize)
    }

    private lateinit var context: Context
    override fun onCreateHolder(parent: ViewGroup, viewType: Int): GoodsViewHolder {
        context = parent.context
        return GoodsViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sha_jia_goods, parent, false)
        )
    }

    override fun onBindView(
        holder: GoodsViewHolder,
        data: GoodsListBean.Data,
        position: Int,
        size: Int
    ) {
        val imageUrl = data.goods_pic
        // enqueue an image request for the goods picture
        val imageLoader = coil.Coil.imageLoader(holder.goodsImage.context)
        val request = coil.request.ImageRequest.Builder(holder.goodsImage.context).data(imageUrl).target(holder.goodsImage).build()
        imageLoader.enqueue(request)
        // goods_platform must be 1, 2 or 3, and 0 or anything above 3 throws
        // IndexOutOfBoundsException. For example, 2 selects the second tag icon and the second
        // platform name.
        var platformTag = listOf(R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_jd)[data.goods_platform - 1]
        if(platformTag == R.mipmap.ic_tag_tb){
            // 淘宝
            platformTag = if (data.shop_type == 1) R.mipmap.ic_tag_tm else R.mipmap.ic_tag_tb
        }
        SpanUtils.with(holder.titleView)
            .setVerticalAlign(SpanUtils.ALIGN_CENTER)
            .appendImage(platformTag, SpanUtils.ALIGN_CENTER)
            .appendSpace(16)
            .append(data.goods_title)
            .create()
        val platformName = listOf("淘宝","拼多多","京东")[data.goods_platform - 1]
        holder.finishPrizeTitleView.text = String.format("%s销售价", platformName)
        // The price is shown with two decimals after the currency sign, so 12.5 becomes ¥12.50.
        holder.finishPriceView.text = String.format("¥%.2f", data.goods_finish_price)
    }
}
