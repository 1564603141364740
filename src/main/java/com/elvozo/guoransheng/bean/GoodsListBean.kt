/*
 * Plain data holders for a goods list result: a status code, a message and a list of per-item
 * records, with generated equals, hashCode, copy and toString but no logic.
 */
package com.elvozo.guoransheng.bean

import java.io.Serializable

/**
 * Implements Serializable so the whole result, list included, can pass through Java serialization;
 * that works only because Data is Serializable too.
 */
data class GoodsListBean (val code:Int, val data:List<Data>, val msg:String) : Serializable {
    /**
     * goods_commission is the only var, so it alone can be reassigned after construction; every
     * other field is fixed once built.
     */
    data class Data(val goods_id:String, val goods_title:String, val goods_coupon:Float,
                    val goods_coupon_start_time:Long, val goods_coupon_end_time:Long,
                    var goods_commission:Float, val goods_min_commission:Float,
                    val goods_member_commission:Float, val goods_finish_price:Float,
                    val goods_price:Float, val goods_pic:String, val goods_sell:Int,
                     val goods_banner:List<String>,
                    val goods_platform:Int, val goods_url:String, val pdd_search_id:String,
                    val jd_discount_link:String, val subsidy:Float, val tlj_money:Float,
                    val finish_price:Float, val video_first_frame:String, val video_url:String,
                    val video_title:String, val shop_name:String, val score1:String,
                    val score2:String, val score3:String, val shop_type:Int,
                    val tkl:String, val goods_detail:String, val sha_jia_time:Int,
                    val goods_vip_commission:Float):Serializable
}
