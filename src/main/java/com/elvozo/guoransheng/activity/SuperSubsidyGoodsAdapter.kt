/*
 * Binds one goods row: it loads the picture with rounded corners and the platform badge through
 * Coil, then fills the title, coupon, bonus amount, final price split into whole and fraction
 * parts, and a struck-through original price labelled by platform.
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
import java.util.ArrayList
import java.util.Locale

/**
 * corner is the radius in pixels used for all four picture corners; the activity and list are
 * passed on to BaseRecyclerAdapter, and the list is the one the activity fills.
 */
class SuperSubsidyGoodsAdapter(private val corner:Float,private val activity: SuperSubsidyActivity,list: ArrayList<GoodsListBean.Data>):BaseRecyclerAdapter<GoodsListBean.Data>(activity,list,R.layout.item_super_subsidy) {
    override fun convert(helper: BaseViewHolder, item: GoodsListBean.Data, position: Int) {
        helper.getView<ImageView>(R.id.iv_goods_pic).apply {
            Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(item.goods_pic).target(this).transformations(RoundedCornersTransformation(corner, corner, corner, corner)).build())
        }
        val tags = arrayOf(R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_jd)
        // goods_platform is read as 1-based, so 1, 2 and 3 pick the first, second and third badge;
        // the same index later picks the platform name for the struck price.
        val tag = tags.toList()[item.goods_platform - 1]
        helper.getView<ImageView>(R.id.iv_platform_tag).apply {
            Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(tag).target(this).build())
        }
        helper.setText(R.id.tv_goods_title, "      " + item.goods_title)
        // The coupon's Float text is cut at the dot, so 5.0 becomes 5 after the prefix; a zero
        // coupon hides the view instead.
        helper.setText(R.id.tv_goods_coupon, "券" + item.goods_coupon.toString().split(".")[0])
        if (item.goods_coupon == 0f) {
            helper.setVisible(R.id.tv_goods_coupon, false)
        } else {
            helper.setVisible(R.id.tv_goods_coupon, true)
        }
        // A positive tlj_money is shown on its own; otherwise commission and subsidy are summed,
        // e.g. 1.5 + 0.25 is shown as 1.75 after the prefix.
        if (item.tlj_money > 0) {
            helper.setText(R.id.tv_goods_commission, String.format("礼金%.2f", item.tlj_money))
        } else {
            helper.setText(R.id.tv_goods_commission, String.format("补贴%.2f", item.goods_commission + item.subsidy))
        }
        // Locale.US fixes the dot as separator; e.g. 12.5 formats as 12.50.00 and splits into 12,
        // 50 and 00, so the two views show 12 and .50.
        val finish_prize =
            String.format(Locale.US, "%.2f.00", item.finish_price).split(".")

        helper.setText(R.id.tv_goods_finish_prize_1, finish_prize[0])
        helper.setText(R.id.tv_goods_finish_prize_2, "." + finish_prize[1])
        helper.getView<TextView>(R.id.tv_goods_prize).apply {
            val goodsTags = arrayOf("淘宝", "拼多多", "京东")
            val goodsPlatform = goodsTags.toList()[item.goods_platform - 1]
            text = String.format("${goodsPlatform}价¥%.2f", item.goods_price)
            // The strike-through flag is OR-ed into the existing paint flags so the others are
            // kept, and it is set again on every bind.
            paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        }
    }

}
