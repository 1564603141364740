/*
 * Declares the backend endpoints as a Retrofit interface. Each method returns an unexecuted Call
 * whose JSON body the converter parses into the named bean, and nothing is sent until the caller
 * executes or awaits it. GET methods put their @Query arguments in the URL, while @FormUrlEncoded
 * POSTs send their @Field arguments as a form body; a null field, which login allows, is left out
 * of that body. The paths have no leading slash, so they resolve under the base URL's own path,
 * which ApiClient keeps ending in a slash. Callers here build the service through
 * ApiClient.createService, await the call inside httpScope and then check code.
 */
package api

import com.elvozo.guoransheng.bean.ActivityBean
import com.elvozo.guoransheng.bean.BannerBean
import com.elvozo.guoransheng.bean.BaseBean
import com.elvozo.guoransheng.bean.CustomerServiceBean
import com.elvozo.guoransheng.bean.GoodCollectBean
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.GoodsRankInfo
import com.elvozo.guoransheng.bean.GoodsTenBillionBean
import com.elvozo.guoransheng.bean.GoodsUrl
import com.elvozo.guoransheng.bean.HelpResultBean
import com.elvozo.guoransheng.bean.HotWordListBean
import com.elvozo.guoransheng.bean.MemberListBean
import com.elvozo.guoransheng.bean.MemberSubsidyZiGeRecordBean
import com.elvozo.guoransheng.bean.MoneyRecordBean
import com.elvozo.guoransheng.bean.OrderBean
import com.elvozo.guoransheng.bean.RedPacketAndSqkBean
import com.elvozo.guoransheng.bean.RedPacketListBean
import com.elvozo.guoransheng.bean.SecKillTimeBean
import com.elvozo.guoransheng.bean.SqkRecordBean
import com.elvozo.guoransheng.bean.StartBean
import com.elvozo.guoransheng.bean.SuggestionWordListBean
import com.elvozo.guoransheng.bean.UserBean
import com.elvozo.guoransheng.bean.UserDataBean
import com.elvozo.guoransheng.bean.VersionBean
import com.elvozo.guoransheng.bean.WithdrawRecordBean
import com.elvozo.guoransheng.bean.WxPayBean
import com.elvozo.guoransheng.bean.YiYuanZiGeBean
import com.elvozo.guoransheng.bean.ZiGeRecordBean
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app's backend. Every answer is {code, data, msg}; code 0 is success and 201 means the
 * request needs a login.
 */
interface ApiService {
    // ---- user ----
    @FormUrlEncoded
    @POST("api/v1.user/login")
    fun login(
        @Field("unionid") unionid: String?,
        @Field("openid") openid: String?,
        @Field("nickname") nickname: String?,
        @Field("phone") phone: String,
        @Field("sex") sex: Int,
        @Field("headimgurl") headimgurl: String?,
        @Field("code") code: String
    ): Call<UserBean>

    /**
     * Unlike login, every field here is non-null, so all four are always posted, as empty strings
     * if need be.
     */
    @FormUrlEncoded
    @POST("api/v1.user/wechatLogin")
    fun wechatLogin(
        @Field("unionid") unionid: String,
        @Field("openid") openid: String,
        @Field("nickname") nickname: String,
        @Field("headimgurl") headimgurl: String
    ): Call<UserBean>

    /**
     * Takes no arguments. Through ApiClient the request carries the stored token header, and
     * IncomeActivity stores the token this answer returns again.
     */
    @GET("api/v1.user/info")
    fun getUserInfo(): Call<UserBean>

    /**
     * Sits under the same user path as getUserInfo but is parsed as UserDataBean.
     */
    @GET("api/v1.user/balance")
    fun getUserBalance(): Call<UserDataBean>

    @FormUrlEncoded
    @POST("api/v1.user/bindParent")
    fun bindParentUser(@Field("account") account: String): Call<BaseBean>

    @FormUrlEncoded
    @POST("api/v1.user/avatar")
    fun updateAvatar(@Field("avatar") avatar: String): Call<BaseBean>

    @POST("api/v1.user/cancel")
    fun cancel(): Call<BaseBean>

    @POST("api/v1.user/appOpen")
    fun appOpen(): Call<BaseBean>

    @GET("api/v1.auth/pddUrl")
    fun pddAuthUrl(): Call<BaseBean>

    // ---- app ----
    @GET("api/v1.app/version")
    fun checkVersion(@Query("version") version: String): Call<VersionBean>

    @GET("api/v1.app/start")
    fun getStartPage(): Call<StartBean>

    @GET("api/v1.app/customerService")
    fun getCustomerService(): Call<CustomerServiceBean>

    /**
     * position is sent as a plain integer query value; the server decides which banners each
     * number selects.
     */
    @GET("api/v1.app/banners")
    fun getBannerList(@Query("position") position: Int): Call<BannerBean>

    @GET("api/v1.app/activities")
    fun getActivityList(): Call<ActivityBean>

    // ---- goods ----
    @GET("api/v1.goods/search")
    fun searchGoods(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("keyword") keyword: String,
        @Query("platform") platform: Int,
        @Query("sort") sort: Int,
        @Query("coupon") coupon: Int
    ): Call<GoodsListBean>

    /**
     * Retrofit URL-encodes the keyword, so spaces and Chinese text arrive intact in the query.
     */
    @GET("api/v1.goods/suggest")
    fun suggestWords(@Query("keyword") keyword: String): Call<SuggestionWordListBean>

    @GET("api/v1.goods/hotWords")
    fun getHotWords(): Call<HotWordListBean>

    /**
     * A single goods detail comes back in the same GoodsListBean type as the lists.
     */
    @GET("api/v1.goods/detail")
    fun getGoodsDetailById(@Query("goods_id") goodsId: String, @Query("platform") platform: Int): Call<GoodsListBean>

    @GET("api/v1.goods/similar")
    fun getSimilarGoods(@Query("keyword") keyword: String, @Query("platform") platform: Int): Call<GoodsListBean>

    @GET("api/v1.goods/rank")
    fun getGoodsRankInfo(@Query("goods_id") goodsId: String): Call<GoodsRankInfo>

    /**
     * Kotlin fills in the three defaulted fields before Retrofit sees the call, so they are posted
     * as empty values rather than left out. A five-argument call still sends pdd_search_id=,
     * goods_url= and jd_discount_link=.
     */
    @FormUrlEncoded
    @POST("api/v1.goods/url")
    fun getGoodsUrl(
        @Field("goods_id") goodsId: String,
        @Field("platform") platform: Int,
        @Field("vip_goods") vipGoods: Int,
        @Field("sqk_use") sqkUse: Int,
        @Field("red_packet_id") redPacketId: Int,
        @Field("pdd_search_id") pddSearchId: String = "",
        @Field("goods_url") goodsUrl: String = "",
        @Field("jd_discount_link") jdDiscountLink: String = ""
    ): Call<GoodsUrl>

    /**
     * Keyed by goods_id alone, with no platform, unlike getGoodsDetailById.
     */
    @GET("api/v1.goods/tkl")
    fun getTkl(@Query("goods_id") goodsId: String): Call<GoodsListBean>

    @GET("api/v1.goods/redPacketAndSqk")
    fun getRedPacketAndSqk(@Query("goods_id") goodsId: String): Call<RedPacketAndSqkBean>

    /**
     * The text is a form field, so long pasted text travels in the body, not in the URL.
     */
    @FormUrlEncoded
    @POST("api/v1.goods/byText")
    fun goodsByText(@Field("text") text: String): Call<GoodsListBean>

    @FormUrlEncoded
    @POST("api/v1.goods/recognise")
    fun recogniseGoods(@Field("content") content: String): Call<GoodsListBean>

    @FormUrlEncoded
    @POST("api/v1.help/byMsg")
    fun helpByMsg(@Field("msg") msg: String): Call<HelpResultBean>

    @GET("api/v1.collect/status")
    fun getCollectStatus(@Query("goods_id") goodsId: String, @Query("platform") platform: Int): Call<GoodCollectBean>

    /**
     * goods carries the whole item as one string and collect is an integer flag; both pass through
     * as given.
     */
    @FormUrlEncoded
    @POST("api/v1.collect/submit")
    fun collectGoods(@Field("goods") goods: String, @Field("collect") collect: Int): Call<GoodCollectBean>

    /**
     * page and size are plain integer query values, as in the other list calls.
     */
    @GET("api/v1.collect/list")
    fun getCollectGoodsList(@Query("page") page: Int, @Query("size") size: Int): Call<GoodsListBean>

    @GET("api/v1.goods/official")
    fun getGoodsList(@Query("page") page: Int, @Query("size") size: Int, @Query("cid") cid: Int): Call<GoodsListBean>

    @GET("api/v1.goods/yanXuan")
    fun getSuperSubsidyGoods(@Query("page") page: Int, @Query("size") size: Int, @Query("cid") cid: Int): Call<GoodsListBean>

    @GET("api/v1.goods/groupBuy")
    fun getSuperSubsidyGoodsList(@Query("page") page: Int, @Query("size") size: Int): Call<GoodsListBean>

    @GET("api/v1.goods/memberSubsidy")
    fun memberSubsidyGoods(@Query("page") page: Int, @Query("size") size: Int): Call<GoodsListBean>

    /**
     * activity_date_time is passed as text; the client does not parse it.
     */
    @GET("api/v1.goods/subsidy")
    fun getSubsidyGoods(
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("activity_date_time") activityDateTime: String
    ): Call<GoodsListBean>

    @GET("api/v1.goods/todayWorthBuy")
    fun getTodayWorthBuyGoods(@Query("page") page: Int, @Query("size") size: Int): Call<GoodsListBean>

    @GET("api/v1.goods/douYin")
    fun getDouYinGoodsList(@Query("page") page: Int, @Query("size") size: Int): Call<GoodsListBean>

    /**
     * DailyBargainFragment asks this for 20 items a page, starting at page 1.
     */
    @GET("api/v1.goods/yiYuan")
    fun yiYuanGoodsList(@Query("page") page: Int, @Query("size") size: Int): Call<GoodsListBean>

    /**
     * Parsed only as BaseBean, unlike getTenBillionSubsidy, which returns GoodsTenBillionBean.
     */
    @GET("api/v1.goods/tenBillionUrl")
    fun getGoodsTenBillion(): Call<BaseBean>

    @GET("api/v1.goods/tenBillion")
    fun getTenBillionSubsidy(): Call<GoodsTenBillionBean>

    @GET("api/v1.goods/secKillTime")
    fun getSecKillTime(): Call<SecKillTimeBean>

    // ---- orders, money ----
    @GET("api/v1.order/list")
    fun getOrderList(@Query("page") page: Int, @Query("size") size: Int, @Query("status") status: String): Call<OrderBean>

    /**
     * order_id is an Int here, while goods ids are Strings.
     */
    @GET("api/v1.order/item")
    fun getOrderItem(@Query("order_id") orderId: Int, @Query("platform") platform: Int): Call<OrderBean>

    /**
     * Takes the same order_id and platform pair as getOrderItem, but posts them as form fields.
     */
    @FormUrlEncoded
    @POST("api/v1.order/pd")
    fun updatePdStatus(@Field("order_id") orderId: Int, @Field("platform") platform: Int): Call<BaseBean>

    @GET("api/v1.order/lately")
    fun latelyOrder(): Call<OrderBean>

    @GET("api/v1.money/records")
    fun moneyRecords(@Query("page") page: Int, @Query("size") size: Int): Call<MoneyRecordBean>

    @GET("api/v1.money/sqkRecords")
    fun sqkRecord(@Query("page") page: Int, @Query("size") size: Int): Call<SqkRecordBean>

    /**
     * money is turned into text by toString, so 10.0 is posted as "10.0" and 12.5 as "12.5".
     */
    @FormUrlEncoded
    @POST("api/v1.money/withdraw")
    fun withdraw(
        @Field("account") account: String,
        @Field("full_name") fullName: String,
        @Field("money") money: Double
    ): Call<BaseBean>

    @GET("api/v1.money/withdrawRecords")
    fun withdrawRecords(@Query("page") page: Int, @Query("size") size: Int): Call<WithdrawRecordBean>

    @GET("api/v1.redPacket/list")
    fun getRedPacketList(@Query("type") type: Int): Call<RedPacketListBean>

    // ---- membership ----
    @GET("api/v1.member/list")
    fun getMemberList(): Call<MemberListBean>

    /**
     * Takes the same id argument as getWxPayOrder, but the answer is only a BaseBean, while the
     * wxpay order comes back as WxPayBean.
     */
    @FormUrlEncoded
    @POST("api/v1.member/alipay")
    fun getAlipayOrder(@Field("id") id: Int): Call<BaseBean>

    @FormUrlEncoded
    @POST("api/v1.member/wxpay")
    fun getWxPayOrder(@Field("id") id: Int): Call<WxPayBean>

    @GET("api/v1.member/buyCount")
    fun getBuyCount(): Call<BaseBean>

    // ---- invite qualifications ----
    @GET("api/v1.zige/shareKouLing")
    fun getShareKouLing(): Call<BaseBean>

    @GET("api/v1.zige/count")
    fun getYiYuanZiGe(): Call<YiYuanZiGeBean>

    @GET("api/v1.zige/records")
    fun getZiGeRecord(@Query("page") page: Int, @Query("size") size: Int): Call<ZiGeRecordBean>

    @GET("api/v1.zige/memberRecords")
    fun getMemberSubsidyZiGeRecord(@Query("page") page: Int, @Query("size") size: Int): Call<MemberSubsidyZiGeRecordBean>
}
