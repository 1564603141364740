/*
 * Binds today's goods to index_goods_item rows in the same way as the member-pick rows. The
 * differences are that the image loads without rounding and the member commission is shown as a
 * subsidy amount without number formatting.
 */
package com.elvozo.guoransheng.fragment

import android.content.Context
import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import coil.load
import com.blankj.utilcode.util.SpanUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.bean.GoodsListBean
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import java.util.Locale

class TodayGoodsAdapter(
    context: Context,
    data: ArrayList<GoodsListBean.Data>
) : BaseRecyclerAdapter<GoodsListBean.Data>(context, data, R.layout.index_goods_item) {

    override fun convert(helper: BaseViewHolder, item: GoodsListBean.Data, position: Int) {
        val ivGoodsPic = helper.getView<ImageView>(R.id.iv_goods_pic)
        ivGoodsPic.load(item.goods_pic)

        // 1-based index into the three tag resources, e.g. goods_platform 2 selects ic_tag_pdd;
        // values outside 1..3 throw. A shop_type of 1 replaces ic_tag_tb with ic_tag_tm.
        var platformTag =
            listOf(R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_jd)[item.goods_platform - 1]
        if (platformTag == R.mipmap.ic_tag_tb) {
            if (item.shop_type == 1) {
                platformTag = R.mipmap.ic_tag_tm
            }
        }
        SpanUtils.with(helper.getView<TextView>(R.id.tv_goods_title))
            .setVerticalAlign(SpanUtils.ALIGN_CENTER)
            .appendImage(platformTag, SpanUtils.ALIGN_CENTER)
            .appendSpace(16)
            .append(item.goods_title)
            .create()

        // Integer part only, e.g. 10.5 shows 券10; a coupon of zero hides the label.
        helper.setText(
            R.id.tv_goods_coupon,
            "券" + item.goods_coupon.toString().split(".")[0]
        )
        if (item.goods_coupon == 0f) {
            helper.setVisible(R.id.tv_goods_coupon, false)
        } else {
            helper.setVisible(R.id.tv_goods_coupon, true)
        }

        // The commission is appended in its plain string form, with no two-decimal formatting
        // applied here.
        helper.setText(R.id.tv_goods_commission, "补贴" + item.goods_member_commission)

        // 补上".00"保证拆分后总有小数部分
        val split = "%.2f.00".format(Locale.US, item.finish_price).split(".")
        // For finish_price 8.0 the text 8.00.00 splits into 8, 00 and 00, giving 8 and .00.
        helper.setText(
            R.id.tv_goods_finish_prize_1,
            split[0]
        )
        helper.setText(
            R.id.tv_goods_finish_prize_2,
            "." + split[1]
        )

        val tvPrize = helper.getView<TextView>(R.id.tv_goods_prize)
        tvPrize.text = "¥%.2f".format(item.goods_price)
        // OR adds strike-through while keeping the paint's other flags.
        tvPrize.paint.flags = tvPrize.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
    }
}
