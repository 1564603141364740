/*
 * Models a response with a status code, a message and one Data payload, which pairs a single
 * PddGoods record, a single TbGoods record and a group of link strings. Every nested class
 * implements Serializable, so Java serialization of the whole tree needs each level to keep that
 * interface.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

data class GoodsTenBillionBean(
    val code: Int,
    val data: Data,
    val msg: String
) : Serializable {
    data class Data(
        val pdd_goods: PddGoods, //拼多多
        val tb_goods: TbGoods, //淘宝
        val html_url: HtmlUrl
    ) : Serializable {
        data class PddGoods(
            val activity_url: ActivityUrl,
            val create_time: Int,
            val goods_banner: String, //banner
            val goods_cid: String,
            val goods_commission: Double, //最高预估佣金
            val goods_coupon: Int, //优惠券面额
            val goods_finish_price: Double, //券后价
            val goods_id: String, //商品ID
            val goods_min_commission: Double,
            val goods_pic: String, // 主图
            val goods_platform: Int,
            val goods_price: Double, //原价
            val goods_sell: Int, //已售
            val goods_title: String, // 标题
            val goods_url: String,
            val pdd_search_id: String,
            val update_time: Int
        ) : Serializable {
            /**
             * Unlike TbGoods, whose activity_url is a plain String, PddGoods holds its activity
             * link as this structured object, so code reading both kinds must handle activity_url
             * separately.
             */
            data class ActivityUrl(
                val we_app_icon_url: String,
                val user_name: String,
                val page_path: String,
                val source_display_name: String,
                val title: String,
                val app_id: String,
                val desc: String
            ) : Serializable
        }

        /**
         * Repeats the PddGoods field names, including pdd_search_id, but shares no supertype with
         * it, so any common handling must be written once per class.
         */
        data class TbGoods(
            val activity_url: String,
            val create_time: Int,
            val goods_banner: String,
            val goods_cid: String,
            val goods_commission: Double,
            val goods_coupon: Int,
            val goods_finish_price: Double,
            val goods_id: String,
            val goods_min_commission: Double,
            val goods_pic: String,
            val goods_platform: Int,
            val goods_price: Double,
            val goods_sell: Int,
            val goods_title: String,
            val goods_url: String,
            val pdd_search_id: String,
            val update_time: Int
        ) : Serializable

        /**
         * Holds four link strings without checking or choosing among them.
         */
        data class HtmlUrl(
            val tz_schema_url: String,
            val schema_url: String,
            val url: String,
            val short_url: String
        ) : Serializable

    }
}
