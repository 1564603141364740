/*
 * Fills one goods row: Coil loads the product picture with rounded corners and the platform tag
 * icon, then the title, coupon, subsidy, split final price and struck-through original price are
 * set on the row's views.
 */
package com.elvozo.guoransheng.activity

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.bean.GoodsListBean
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import java.util.Locale

/**
 * corner is a radius in pixels, applied equally to all four corners of the product picture.
 */
class GoodsAdapter(
    private val corner: Float,
    private val activity: DouYinGoodsActivity,
    data: ArrayList<GoodsListBean.Data>
) :
    BaseRecyclerAdapter<GoodsListBean.Data>(activity, data, R.layout.item_douyin_goods) {

    override fun convert(
        helper: BaseViewHolder,
        item: GoodsListBean.Data,
        position: Int
    ) {
        val goodsPic = helper.getView<ImageView>(R.id.iv_goods_pic)
        val imageLoader = Coil.imageLoader(goodsPic.context)
        val request = ImageRequest.Builder(goodsPic.context)
            .data(item.goods_pic)
            .target(goodsPic)
            .transformations(RoundedCornersTransformation(corner, corner, corner, corner))
            .build()
        // enqueue returns at once, and the picture appears in the view when loading finishes.
        imageLoader.enqueue(request)

        // goods_platform is 1-based: 1, 2 and 3 pick the first, second and third icon, and any
        // other value throws IndexOutOfBoundsException; the same index picks the platform name
        // further down.
        val iconId = listOf(
            R.mipmap.ic_tag_tb,
            R.mipmap.ic_tag_pdd,
            R.mipmap.ic_tag_jd
        )[item.goods_platform - 1]
        val platformTag = helper.getView<ImageView>(R.id.iv_platform_tag)
        val tagIconImageLoader = Coil.imageLoader(platformTag.context)
        val tagIconRequest = ImageRequest.Builder(platformTag.context)
            .data(iconId)
            .target(platformTag)
            .build()
        tagIconImageLoader.enqueue(tagIconRequest)

        helper.setText(R.id.tv_goods_title, "      " + item.goods_title)
        //优惠券
        helper.setText(R.id.tv_goods_coupon, "券" + "${item.goods_coupon}".split(".")[0])
        // The text above keeps only what comes before the point in the float's string, so 5.0
        // becomes 券5; the label is hidden when the coupon is exactly 0.
        helper.setVisible(R.id.tv_goods_coupon, item.goods_coupon != 0F)
        //补贴
        helper.setText(R.id.tv_goods_commission, "补贴${item.goods_commission}")
        //到手价
        val finishPrice = String.format(Locale.US, "%.2f.00", item.finish_price).split(".")
        // With Locale.US, a finish_price of 12.5 formats as 12.50.00, and splitting on the point
        // gives 12, 50 and 00; only the first two parts are shown.
        helper.setText(R.id.tv_goods_finish_prize_1, finishPrice[0])
        helper.setText(R.id.tv_goods_finish_prize_2, "." + finishPrice[1])
        //原价
        val platform = listOf(
            "淘宝",
            "拼多多",
            "京东"
        )[item.goods_platform - 1]
        val textView = helper.getView<TextView>(R.id.tv_goods_prize)
        // This uses the default locale, unlike the final price, so its decimal separator can
        // differ; OR-ing the strike-through flag below keeps the paint's other flags.
        textView.text = String.format(platform + "价¥%.2f", item.goods_price)
        //中划线
        textView.paint.flags = textView.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
    }
}
