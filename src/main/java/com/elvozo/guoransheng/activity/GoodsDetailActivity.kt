/*
 * Shows one product's detail page and routes the user from it to purchase, collection and sharing.
 * onCreate gets the product in one of two ways: from the "item" extra, or, for a URI start, from
 * getGoodsDetailById using the URI's goods_id and goods_platform. It stores the product in goods
 * and only then calls initView, which binds every view and starts the collect-status, rank and
 * similar-goods requests. The activityTag extra chooses the title and price badges, the balance or
 * subsidy block, and which buy buttons are visible. Purchase, collect and share clicks need a
 * stored user; without one they open LoginActivity with request code 100, 101 or 200, and
 * onActivityResult reruns initView and may resume the purchase. readyBuy either opens one of the
 * pay popups or calls buyGoods, which fetches a link for the product's platform and opens it.
 */
package com.elvozo.guoransheng.activity

import app.adapter.ImageBannerAdapter
import app.adapter.PdBannerAdapter
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import coil.load
import com.blankj.utilcode.util.SpanUtils
import com.elvozo.guoransheng.MainActivity
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.PdBean
import com.elvozo.guoransheng.bean.UserBean
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.youth.banner.Banner
import com.youth.banner.listener.OnPageChangeListener
import decoration.SpaceDecoration
import helper.NicknameHelper
import app.util.TimeFormatter
import kotlinx.coroutines.delay
import listener.OnItemClickListener
import app.net.ApiClient
import net.httpScope
import popup.PopupHelper
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import retrofit2.await
import lib.base.core.util.DensityUtils
import util.SpHelper
import util.ToastUtil
import java.net.URLEncoder
import kotlin.random.Random
import java.util.Locale

/**
 * Most methods read goods, so none of them may run before onCreate assigns it; the similar-goods
 * list is shared between initView's adapter, its click handler and its request.
 */
class GoodsDetailActivity : MyBaseActivity() {

    /**
     * Set in onCreate, from the intent extra or from the first element of the detail response,
     * before initView runs; because it is lateinit, reading it earlier throws.
     */
    private lateinit var goods: GoodsListBean.Data
    /**
     * Recreated on every initView call, but always over the same list field, so the request that
     * refills list notifies the adapter from the latest run.
     */
    private lateinit var adapterSimilar: BaseRecyclerAdapter<GoodsListBean.Data>
    /**
     * Only showPdHintPopup assigns this, so dismissPopup closes that popup and no other.
     */
    private var popWindow: PopupHelper? = null
    /**
     * Assigned each time showMemberOpenHint inflates its popup, and cancelled by that popup's
     * dismiss listener.
     */
    private lateinit var countDownTimerMemberOpenHint: CountDownTimer
    /**
     * Backs adapterSimilar; the similar-goods request clears and refills it, and the item click
     * handler indexes it by adapter position.
     */
    private val list = arrayListOf<GoodsListBean.Data>()

    /**
     * Binds every view from goods and the activityTag extra and wires all click handlers.
     * onCreate, onActivityResult and getUserInfo all call it, so it has to cope with repeated
     * runs: click listeners are replaced, the similar list is replaced rather than appended to,
     * and the grid spacing is added only once.
     */
    private fun initView() {
        var isShow = true//true的时候显示标题
        // -1 means the scroll range has not been read yet; the first offset callback reads it and
        // later callbacks reuse that value.
        var scrollRange = -1
        findViewById<AppBarLayout>(R.id.appbar_layout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            if (scrollRange == -1) {
                scrollRange = appBarLayout?.totalScrollRange!!
            }
            // The offset reaches -totalScrollRange only when the bar is fully collapsed, for
            // example a range of 600 and an offset of -600, and only then is the title text set.
            // isShow starts true, so the first callback at any other offset clears the title.
            if (scrollRange + verticalOffset == 0) {
                findViewById<TextView>(R.id.tv_title).text = "商品详情"
                isShow = true
            } else if (isShow) {
                findViewById<TextView>(R.id.tv_title).text = ""
                isShow = false
            }
        })
        // The app bar's height is set to the screen width, so it and the banner below it are
        // square.
        findViewById<AppBarLayout>(R.id.appbar_layout).layoutParams =
            CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, com.blankj.utilcode.util.ScreenUtils.getScreenWidth()
            )
        findViewById<Banner<*, *>>(R.id.banner).layoutParams =
            ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, com.blankj.utilcode.util.ScreenUtils.getScreenWidth())
        findViewById<Banner<String, ImageBannerAdapter>>(R.id.banner).setAdapter(ImageBannerAdapter(goods.goods_banner))
        findViewById<Banner<*, *>>(R.id.banner).addBannerLifecycleObserver(this)
        findViewById<Banner<*, *>>(R.id.banner).addOnPageChangeListener(object :
            OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // position is zero-based, so the first image shows 1.
                findViewById<TextView>(R.id.tv_current).text = "${position + 1}"
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        findViewById<TextView>(R.id.tv_current).text = "1"
        // realCount is read after setAdapter has supplied goods_banner, so this line must stay
        // below the adapter assignment.
        findViewById<TextView>(R.id.tv_total).text =
            findViewById<Banner<*, *>>(R.id.banner).realCount.toString()
        // Empty when the extra is absent; every tag-dependent branch below compares against this
        // value.
        val activityTag = intent.getStringExtra("activityTag") ?: ""
        // Verb used in the scrolling order messages: "下单" for "会员严选" and "拼单" for every other tag.
        var orderAction = "拼单"
        if (activityTag == "会员严选") {
            orderAction = "下单"
        }
        val pdList = arrayListOf<PdBean>()
        val nicknameList = NicknameHelper.randomNicknames()
        // Pairs consecutive nicknames into one PdBean, so the list needs an even size. With 6
        // names the loop visits 0, 2 and 4 and uses indices 0-1, 2-3 and 4-5; an odd size reads
        // one past the end. An empty list yields no items because 0..-1 is an empty range.
        for (item in 0..nicknameList.size - 1 step 2) {
            // Avatar numbers run from 1 to 100, because the upper bound of nextInt is exclusive.
            pdList.add(
                PdBean(
                    "http://oss.example/random_avatar/${Random.nextInt(1, 101)}.jpg",
                    "${nicknameList[item]}，已${orderAction}成功",
                    "http://oss.example/random_avatar/${Random.nextInt(1, 101)}.jpg",
                    "${nicknameList[item + 1]}，已${orderAction}成功"
                )
            )
        }
        findViewById<Banner<PdBean, PdBannerAdapter>>(R.id.banner_pd).setAdapter(
            PdBannerAdapter(pdList,
                object : PdBannerAdapter.PdClickListener {
                    override fun onClick() {
                        // This handler treats a stored token as logged in, while the other buy
                        // buttons test for a stored UserBean.
                        if (TextUtils.isEmpty(SpHelper.getString(this@GoodsDetailActivity, "token"))) {
                            // Request code 100 makes onActivityResult rebuild the page and call
                            // readyBuy(1) after a successful login.
                            startActivityForResult(Intent(this@GoodsDetailActivity, LoginActivity::class.java), 100)
                        } else {
                            readyBuy()
                        }
                    }
                })
        )
        // The order messages scroll vertically, and user swipes are turned off for this banner.
        findViewById<Banner<*, *>>(R.id.banner_pd).setOrientation(LinearLayout.VERTICAL)
        findViewById<Banner<*, *>>(R.id.banner_pd).setUserInputEnabled(false)
        findViewById<Banner<*, *>>(R.id.banner_pd).addBannerLifecycleObserver(this)
        val tagList = listOf(
            R.mipmap.ic_tag_tb,
            R.mipmap.ic_tag_pdd,
            R.mipmap.ic_tag_jd
        )
        // goods_platform 1, 2 and 3 select the first, second and third tag; any other value
        // indexes outside the list and throws. On platform 1, a shop_type of 1 replaces the tag
        // with ic_tag_tm.
        var tag = tagList[goods.goods_platform - 1]
        if (tag == R.mipmap.ic_tag_tb) {
            if (goods.shop_type == 1) {
                tag = R.mipmap.ic_tag_tm
            }
        }
        // A non-empty activityTag must be one of the six keys; the !! lookup throws otherwise.
        // The price-tag map below has the same rule.
        if (!activityTag.isNullOrEmpty()) {
            val map = mapOf(
                Pair("抖音好物", R.mipmap.ic_tag_douyinhaowu),
                Pair("1元秒杀", R.mipmap.ic_tag_lingyuanshangou),
                Pair("万人团购", R.mipmap.ic_tag_wanrentuangou),
                Pair("会员严选", R.mipmap.ic_tag_wanrentuangou),
                Pair("官方补贴", R.mipmap.ic_tag_guangfangbutie),
                Pair("会员补贴", R.mipmap.ic_tag_xianshimiaosha)
            )
            // The title text is the platform tag, then the activity tag, then goods_title, with a
            // space after each image.
            SpanUtils.with(findViewById<TextView>(R.id.tv_title2))
                .setVerticalAlign(SpanUtils.ALIGN_CENTER).appendImage(tag, SpanUtils.ALIGN_CENTER)
                .appendSpace(16)
                .appendImage(map[activityTag]!!, SpanUtils.ALIGN_CENTER)
                .appendSpace(16).append(goods.goods_title)
                .create()
        } else {
            SpanUtils.with(findViewById<TextView>(R.id.tv_title2))
                .setVerticalAlign(SpanUtils.ALIGN_CENTER).appendImage(tag, SpanUtils.ALIGN_CENTER)
                .appendSpace(16).append(goods.goods_title)
                .create()
        }

        // The reference-price label uses the same 1-based platform index as the tag list, so it
        // shares the 1 to 3 range.
        findViewById<TextView>(R.id.tv_platform).text = listOf(
            "淘宝参考价",
            "拼多多参考价",
            "京东参考价"
        )[goods.goods_platform - 1].toString()

        // The original price is struck through by OR-ing STRIKE_THRU_TEXT_FLAG into the existing
        // paint flags, which keeps the other flags.
        findViewById<TextView>(R.id.tv_goods_price_1).text =
            String.format("¥%.2f", goods.goods_price)
        findViewById<TextView>(R.id.tv_goods_price_1).paint.flags =
            findViewById<TextView>(R.id.tv_goods_price_1).paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        findViewById<TextView>(R.id.tv_goods_price_2).text =
            String.format("%.2f", goods.finish_price)

        if (!activityTag.isNullOrEmpty()) {
            val map = mapOf(
                Pair("抖音好物", R.mipmap.ic_finish_prize_tag_douyinhaowu),
                Pair("1元秒杀", R.mipmap.ic_finish_prize_tag_lingyuanshangou),
                Pair("万人团购", R.mipmap.ic_finish_prize_tag_wanrentuangou),
                Pair("会员严选", R.mipmap.ic_finish_prize_tag_wanrentuangou),
                Pair("官方补贴", R.mipmap.ic_finish_prize_tag_guanfangbutie),
                Pair("会员补贴", R.mipmap.ic_finish_prize_tag_xianshimiaosha)
            )
            // Sets the badge drawn behind the final price; with an empty tag the badge is left
            // unchanged.
            findViewById<ImageView>(R.id.iv_price_tag).setBackgroundResource(map[activityTag]!!)
        }

        // Counts above 10000 are shown in units of 万 with two decimals, so 25000 gives "2.50万件".
        // Exactly 10000 fails the strict test and stays "10000件".
        findViewById<TextView>(R.id.tv_sells).text =
            String.format("%s", if (goods.goods_sell > 10000) String.format("%.2f万件", goods.goods_sell / 10000f) else String.format("%d件", goods.goods_sell))

        // Read once for the display branches below; the click handlers read the stored user again,
        // so they see a login that happens later.
        val bean = SpHelper.getObject(this@GoodsDetailActivity, "user")
        if (activityTag == "会员严选") {
            if (bean is UserBean) {
                // member_time is multiplied by 1000 before the comparison, so it is treated as
                // seconds against the millisecond clock.
                if (bean.data.member_time * 1000 >= System.currentTimeMillis()) {
                    findViewById<TextView>(R.id.tv_sqk_title).text = "省钱卡余额"
                    findViewById<TextView>(R.id.tv_sqk_balance).text = String.format("¥%.2f", bean.data.sqk_balance)
                } else {
                    findViewById<TextView>(R.id.tv_sqk_title).text = "省钱卡余额"
                    findViewById<TextView>(R.id.tv_sqk_balance).text = String.format("¥%.2f", bean.data.sqk_balance)
                    // Expired members still see the card balance, but the subsidy text is cleared.
                    findViewById<TextView>(R.id.tv_sqk_bu_tie).text = ""
                }
            } else {
                findViewById<TextView>(R.id.tv_sqk_title).text = "省钱卡余额"
                // Logged-out users see a prompt; tapping it opens login with code 200, which only
                // rebuilds the page.
                findViewById<TextView>(R.id.tv_sqk_balance).text = "登录后查看"
                findViewById<TextView>(R.id.tv_sqk_balance).setOnClickListener {
                    startActivityForResult(Intent(this@GoodsDetailActivity, LoginActivity::class.java), 200)
                }
            }
            findViewById<LinearLayout>(R.id.ll_sqk_explain).setOnClickListener {
                showSqkExplainPopup(1)
            }
        } else if (activityTag == "会员补贴") {
            // Shows commission plus subsidy as a single amount and hides the explain entry, so no
            // explain popup can open for this tag.
            findViewById<TextView>(R.id.tv_sqk_title).text = "红包补贴"
            findViewById<TextView>(R.id.tv_sqk_balance).text = String.format(
                "¥%.2f",
                this.goods.goods_member_commission + this.goods.subsidy
            )
            findViewById<LinearLayout>(R.id.ll_sqk_explain).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_sqk_balance).text = String.format(
                "¥%.2f",
                this.goods.goods_member_commission + this.goods.subsidy
            )
            // Splits commission plus subsidy into 62.5% and 37.5%, each followed by its icon; a
            // total of 10.00 shows 6.25 and 3.75. The same split appears in both pay popups and in
            // explain popup 2.
            SpanUtils.with(findViewById<TextView>(R.id.tv_sqk_bu_tie))
                .append(
                    String.format(
                        "| 含¥ %.2f",
                        (this.goods.goods_member_commission + this.goods.subsidy) * 0.625
                    )
                ).setBold()
                .setVerticalAlign(SpanUtils.ALIGN_CENTER).appendImage(R.mipmap.ic_xianjinbutie, SpanUtils.ALIGN_CENTER)
                .append(
                    String.format(
                        "+ ¥ %.2f",
                        (this.goods.goods_member_commission + this.goods.subsidy) * 0.375
                    )
                ).setBold()
                .setVerticalAlign(SpanUtils.ALIGN_CENTER).appendImage(R.mipmap.ic_shengqiankabutie, SpanUtils.ALIGN_CENTER)
                .create()
            // Tag-less pages and the remaining tags open explain popup 2, the split breakdown;
            // "会员严选" opens popup 1 above.
            findViewById<LinearLayout>(R.id.ll_sqk_explain).setOnClickListener {
                showSqkExplainPopup(2)
            }
        }

        if (bean is UserBean) {
            if (bean.data.member_time * 1000 >= System.currentTimeMillis()) {
                // Within seven days of expiry the label asks for renewal. With expiry on day 30,
                // 30 − 7 = 23: on day 25, 23 ≤ 25 gives "去续费"; on day 20, 23 > 20 gives the active
                // style.
                if (bean.data.member_time * 1000 - 7 * 24 * 60 * 60 * 1000 <= System.currentTimeMillis()) {
                    findViewById<TextView>(R.id.tv_member_tag).text = "去续费"
                } else {
                    findViewById<TextView>(R.id.tv_member_tag).text = "已开通"
                    findViewById<TextView>(R.id.tv_member_tag).setTextColor(ContextCompat.getColor(this, R.color.grs_FFF9D4))
                    findViewById<ImageView>(R.id.iv_member_tag).imageTintList =
                        ColorStateList.valueOf(ContextCompat.getColor(this, R.color.grs_FFF9D4))
                    // Resource 0 removes the background, which leaves only the recoloured text and
                    // icon.
                    findViewById<LinearLayout>(R.id.ll_member).setBackgroundResource(0)
                }
            } else {
                findViewById<TextView>(R.id.tv_member_tag).text = "去开通"
            }
        } else {
            findViewById<TextView>(R.id.tv_member_tag).text = "去开通"
        }
        // A logged-in user goes to MemberPayActivity whatever the membership state; a logged-out
        // user gets login with code 200.
        findViewById<LinearLayout>(R.id.ll_member).setOnClickListener {
            val bean = SpHelper.getObject(this@GoodsDetailActivity, "user")
            if (bean is UserBean) {
                startActivity(Intent(this@GoodsDetailActivity, MemberPayActivity::class.java))
            } else {
                startActivityForResult(Intent(this@GoodsDetailActivity, LoginActivity::class.java), 200)
            }
        }

        if (!activityTag.isNullOrEmpty()) {
            // Each tag is in at most one of bgMap and bgMap2. The first two tags restyle the third
            // button and the last two restyle the first button, while "1元秒杀" and "万人团购" restyle
            // neither.
            val bgMap = mapOf(
                Pair("抖音好物", R.drawable.radius0_26_26_0_bg2c1052),
                Pair("官方补贴", R.drawable.radius0_26_26_0_bg825d3b)
            )
            if (bgMap[activityTag] != null) {
                findViewById<LinearLayout>(R.id.ll_buy_third).setBackgroundResource(
                    bgMap[activityTag]!!
                )
                findViewById<TextView>(R.id.tv_buy_third).setTextColor(ContextCompat.getColor(this, R.color.grs_white))
                findViewById<TextView>(R.id.tv_pay_third).setTextColor(ContextCompat.getColor(this, R.color.grs_white))
            }
            val bgMap2 = mapOf(
                Pair("会员补贴", R.drawable.radius26_bge73459),
                Pair("会员严选", R.drawable.radius26_bg270_fd651e_f03f17)
            )
            if (bgMap2[activityTag] != null) {
                findViewById<LinearLayout>(R.id.ll_buy_first).setBackgroundResource(
                    bgMap2[activityTag]!!
                )
                findViewById<TextView>(R.id.tv_pay_first).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_white
                    )
                )
            }
            if (activityTag == "会员严选") {
                findViewById<ImageView>(R.id.iv_sqk_icon).load(R.mipmap.ic_sqk_icon)
                findViewById<TextView>(R.id.tv_prize_tag).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_F03F17
                    )
                )
                findViewById<TextView>(R.id.tv_goods_price_2).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_F03F17
                    )
                )
                findViewById<TextView>(R.id.tv_pay_first).text = "立即下单"
            }
            if (activityTag == "会员补贴") {
                findViewById<LinearLayout>(R.id.ll_sqk_card).visibility = View.GONE
                findViewById<TextView>(R.id.tv_pay_first).text = "立即下单"
            }

            // The member tags show only the first button; other non-empty tags show the second and
            // third. With an empty tag this whole block is skipped, and the buttons keep the
            // visibility they already have.
            if (activityTag == "会员严选" || activityTag == "会员补贴") {
                findViewById<LinearLayout>(R.id.ll_buy_first).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_buy_second).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_buy_third).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.ll_buy_first).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_buy_second).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_buy_third).visibility = View.VISIBLE
            }
        }
        // The second button shows the original price and buys through readyBuy(0); the third shows
        // the final price and buys through readyBuy() with the coupon.
        findViewById<TextView>(R.id.tv_pay_second).text = String.format("¥%.2f", goods.goods_price)
        findViewById<TextView>(R.id.tv_pay_third).text = String.format("¥%.2f", goods.finish_price)

        if (TextUtils.isEmpty(goods.goods_detail)) {
            findViewById<WebView>(R.id.web_view).visibility = View.GONE
        }
        findViewById<WebView>(R.id.web_view).settings.useWideViewPort = true
        findViewById<WebView>(R.id.web_view).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.web_view).settings.allowFileAccess = false
        findViewById<WebView>(R.id.web_view).settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to another app.
        findViewById<WebView>(R.id.web_view).webViewClient = GoodsDetailWebViewClient()
        // The URL is built from ApiClient.baseUrl, apiVersion and goods_id, and it loads even when
        // the WebView was hidden above because goods_detail is empty.
        findViewById<WebView>(R.id.web_view)
            .loadUrl("${ApiClient.baseUrl}api/${ApiClient.apiVersion}.goodsDetail/getGoodsImageTextDetailById?goods_id=${goods.goods_id}")

        if (TextUtils.isEmpty(goods.shop_name)) {
            // With no shop_name the whole shop row is hidden, and the name text is still set.
            findViewById<LinearLayout>(R.id.ll_shop).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_shop_name).text = goods.shop_name
        // Binds one similar-goods cell, using the same platform-tag rule as the page title,
        // including its 1 to 3 platform range.
        adapterSimilar = object : BaseRecyclerAdapter<GoodsListBean.Data>(
            this, list, R.layout.item_similar_goods
        ) {
            override fun convert(
                helper: BaseViewHolder,
                item: GoodsListBean.Data,
                position: Int
            ) {
                helper.getView<ImageView>(R.id.iv_goods_pic).load(item.goods_pic)
                val tagList = listOf(
                    R.mipmap.ic_tag_tb,
                    R.mipmap.ic_tag_pdd,
                    R.mipmap.ic_tag_jd
                )
                var tag = tagList[item.goods_platform - 1]
                if (tag == R.mipmap.ic_tag_tb) {
                    if (item.shop_type == 1) {
                        tag = R.mipmap.ic_tag_tm
                    }
                }
                SpanUtils.with(helper.getView<TextView>(R.id.tv_goods_title)).setVerticalAlign(SpanUtils.ALIGN_CENTER).appendImage(tag, SpanUtils.ALIGN_CENTER)
                    .appendSpace(16).append(item.goods_title).create()
                // The coupon is shown as its whole-number part: 5.0 prints "5.0" and splits to
                // "5", and 12.5 gives "12". The label is hidden when the coupon is exactly 0.
                helper.setText(
                    R.id.tv_goods_coupon,
                    "券${item.goods_coupon.toString().split(".")[0]}"
                )
                helper.setVisible(R.id.tv_goods_coupon, item.goods_coupon != 0f)
                helper.setText(
                    R.id.tv_goods_commission,
                    "补贴${item.goods_member_commission}"
                )
                // Splits the final price into a whole part and a cents part: 12.5 formats as
                // "12.50.00", giving "12" and ".50". Locale.US keeps a dot as the decimal
                // separator, which the split depends on.
                String.format(Locale.US, "%.2f.00", item.finish_price).split(".").let {
                    helper.setText(R.id.tv_goods_finish_prize_1, it[0])
                    helper.setText(R.id.tv_goods_finish_prize_2, ".${it[1]}")
                }
                helper.getView<TextView>(R.id.tv_goods_prize).text =
                    String.format("¥%.2f", item.goods_price)
                helper.getView<TextView>(R.id.tv_goods_prize).paint.flags =
                    helper.getView<TextView>(R.id.tv_goods_prize).paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            }
        }
        adapterSimilar.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Opens a new detail page for the tapped product instead of reloading this one;
                // list[position] relies on the list matching what the adapter shows.
                startActivity(Intent(this@GoodsDetailActivity, GoodsDetailActivity::class.java).putExtra("item", list[position]))
            }
        })
        findViewById<RecyclerView>(R.id.rv).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rv).setNestedScrollingEnabled(true)
        findViewById<RecyclerView>(R.id.rv).adapter = adapterSimilar
        // Vertical scrolling is turned off, so the two-column grid lays out all its rows inside
        // the outer scroll.
        findViewById<RecyclerView>(R.id.rv).layoutManager = object : GridLayoutManager(this, 2) {
            override fun canScrollVertically(): Boolean = false
        }
        // initView runs again after login and getUserInfo; the spacing is added only once.
        if (findViewById<RecyclerView>(R.id.rv).itemDecorationCount == 0) findViewById<RecyclerView>(R.id.rv).addItemDecoration(
            SpaceDecoration(DensityUtils.dp2px(this, 6f))
        )

        // Collecting needs a stored user; without one, login opens with code 200 and the tap is
        // not replayed afterwards.
        findViewById<ImageView>(R.id.iv_collect).setOnClickListener {
            val bean = SpHelper.getObject(this@GoodsDetailActivity, "user")
            if (bean !is UserBean) {
                startActivityForResult(Intent(this@GoodsDetailActivity, LoginActivity::class.java), 200)
            } else {
                collectGoods()
            }
        }

        // On platform 1 the share entry turns into copying a command, which matches the clipboard
        // branch in readyShare.
        if (goods.goods_platform == 1) {
            findViewById<ImageView>(R.id.iv_share).load(R.mipmap.ic_copy_code)
            findViewById<TextView>(R.id.tv_code).text = "复制口令"
        }
        findViewById<ImageView>(R.id.iv_share).setOnClickListener {
            readyShare()
        }
        // Debounced so that a fast double tap does not start two purchases; the second and third
        // buttons use plain click listeners.
        com.blankj.utilcode.util.ClickUtils.applySingleDebouncing(findViewById<LinearLayout>(R.id.ll_buy_first)) {
            val bean = SpHelper.getObject(this@GoodsDetailActivity, "user")
            if (bean !is UserBean) {
                startActivityForResult(Intent(this@GoodsDetailActivity, LoginActivity::class.java), 100)
            } else {
                readyBuy()
            }
        }
        findViewById<LinearLayout>(R.id.ll_buy_second).setOnClickListener {
            val bean = SpHelper.getObject(this@GoodsDetailActivity, "user")
            if (bean !is UserBean) {
                // Code 101 tells onActivityResult to resume with readyBuy(0), which uses the link
                // without the coupon.
                startActivityForResult(Intent(this@GoodsDetailActivity, LoginActivity::class.java), 101)
            } else {
                readyBuy(0)
            }
        }
        findViewById<LinearLayout>(R.id.ll_buy_third).setOnClickListener {
            val bean = SpHelper.getObject(this@GoodsDetailActivity, "user")
            if (bean !is UserBean) {
                startActivityForResult(Intent(this@GoodsDetailActivity, LoginActivity::class.java), 100)
            } else {
                readyBuy()
            }
        }

        // Sets the collect icon and label from the server state; collectGoods later reads that
        // label text to decide which way to toggle.
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).getCollectStatus(
                goods.goods_id,
                goods.goods_platform
            ).await()
            if (result.code == 0) {
                findViewById<ImageView>(R.id.iv_collect).load(if (result.data.goods_collect == 1) R.mipmap.ic_yishoucuang else R.mipmap.ic_shoucuang)
                findViewById<TextView>(R.id.tv_collect).text = if (result.data.goods_collect == 1) "已收藏" else "收藏"
            }
        }, false)

        httpScope({
            // Rank applies only to platform 1. For other platforms no request is sent, and ll_rank
            // keeps its layout visibility.
            if (goods.goods_platform != 1) return@httpScope
            val result = ApiClient.createService(ApiService::class.java).getGoodsRankInfo(
                goods.goods_id
            ).await()
            if (result.code == 0) {
                // isSubdivision 0 hides the row. Any other value shows the subdivision name and
                // rank and links to GoodsRankActivity with subdivisionId and subdivisionName.
                if (result.data.isSubdivision == 0) {
                    findViewById<LinearLayout>(R.id.ll_rank).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.ll_rank).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_rank_tag).text = result.data.subdivisionName
                    findViewById<TextView>(R.id.tv_rank).text = result.data.subdivisionRank.toString()
                    findViewById<LinearLayout>(R.id.ll_rank).setOnClickListener {
                        startActivity(
                            Intent(this@GoodsDetailActivity, GoodsRankActivity::class.java).putExtra("subdivisionId", result.data.subdivisionId).putExtra("subdivisionName", result.data.subdivisionName)
                        )
                    }
                }
            } else {
                findViewById<LinearLayout>(R.id.ll_rank).visibility = View.GONE
            }
        })

        httpScope({
            // JD goods are matched by the first half of the title, others by goods id
            val keyword = if (goods.goods_platform == 3) {
                // A 9-character title gives length / 2 = 4, so the keyword is its first 4
                // characters; an empty title gives an empty keyword.
                goods.goods_title.substring(0, goods.goods_title.length / 2)
            } else {
                goods.goods_id
            }
            val result = ApiClient.createService(ApiService::class.java).getSimilarGoods(
                keyword,
                goods.goods_platform
            ).await()
            if (result.code == 0) {
                // The section is shown on any successful response, even when data is empty.
                findViewById<LinearLayout>(R.id.ll).visibility = View.VISIBLE
                // initView runs again after login and getUserInfo, so the results replace the list.
                list.clear()
                list.addAll(result.data)
                // Replacing the list and calling notifyDataSetChanged rebinds every cell.
                adapterSimilar.notifyDataSetChanged()
            } else {
                findViewById<LinearLayout>(R.id.ll).visibility = View.GONE
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call, including those in initView.
        setContentView(R.layout.activity_goods_detail)
        this@GoodsDetailActivity.window.statusBarColor =
            ContextCompat.getColor(this, R.color.grs_white)

        // Non-null data means the activity was started from a URI, so there is no "item" extra to
        // read.
        val uri = this@GoodsDetailActivity.intent.data
        if (uri == null) {
            findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
            // The "item" extra must hold a serialized GoodsListBean.Data; the cast throws if it is
            // missing or of another type.
            goods = intent.getSerializableExtra("item") as GoodsListBean.Data
            initView()
        } else {
            httpScope({
                findViewById<ImageView>(R.id.iv_back).setOnClickListener {
                    // After a URI start, the back arrow opens MainActivity, the same as
                    // onBackPressed does.
                    startActivity(Intent(this@GoodsDetailActivity, MainActivity::class.java))
                    finish()
                }
                val goodsId = uri.getQueryParameter("goods_id")
                val goodsPlatform = uri.getQueryParameter("goods_platform")
                // Both query parameters must be non-empty; goods_platform must also parse as an
                // integer, or toInt throws.
                if (!TextUtils.isEmpty(goodsId) && !TextUtils.isEmpty(goodsPlatform)) {
                    val result = ApiClient.createService(ApiService::class.java).getGoodsDetailById(
                        goodsId!!,
                        goodsPlatform!!.toInt()
                    ).await()
                    if (result.code == 0) {
                        // Only the first element of the returned list is used. On a non-zero code,
                        // or when a parameter is missing, goods stays unset and initView never
                        // runs.
                        goods = result.data[0]
                        initView()
                    } else {
                        ToastUtil.show(result.msg)
                    }
                } else {
                    ToastUtil.show("参数错误")
                }
            })
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // 100 comes from a buy attempt and 101 from the original-price button, so after login the
        // page is rebuilt and the purchase resumes, 101 without the coupon. 200 only rebuilds the page.
        if ((requestCode == 100 || requestCode == 101) && resultCode == RESULT_OK) {
            initView()
            readyBuy(if (requestCode == 101) 0 else 1)
        }
        if (requestCode == 200 && resultCode == RESULT_OK) {
            initView()
        }
    }

    override fun onBackPressed() {
        val uri = this@GoodsDetailActivity.intent.data
        // A URI-started page returns to MainActivity instead of to whatever was below it in the
        // back stack.
        if (uri != null) {
            startActivity(Intent(this@GoodsDetailActivity, MainActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    private fun showNotSqkPayPopup() {
        // Pay popup for "会员严选" when the user has neither a red packet nor a card balance. It
        // expects a stored UserBean, shows the coupon and the subsidy split, and pays through
        // getGoodsUrl with the trailing arguments 1, 0, 0.
        val bean = SpHelper.getObject(this@GoodsDetailActivity, "user") as UserBean
        PopupHelper.PopupBuilder(this).layout(R.layout.pop_not_sqk_pay)
            .animationStyle(R.style.pop_sqk_hint_style)
            .dimAmount(0.3f).outsideTouchable(false).size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .onInflate { view, i, popWindow ->
                view.findViewById<TextView>(R.id.tv_sqk_balance).text =
                    String.format("¥%.2f", bean.data.sqk_balance)
                view.findViewById<TextView>(R.id.tv_goods_coupon).text =
                    String.format("减¥%.2f", goods.goods_coupon)
                view.findViewById<TextView>(R.id.tv_goods_commission).text =
                    String.format(
                        "确认收货后可获得¥%.2f元补贴",
                        goods.goods_member_commission + goods.subsidy
                    )
                SpanUtils.with(view.findViewById<TextView>(R.id.tv_goods_commission_detail))
                    .append(
                        String.format(
                            "含¥ %.2f",
                            (goods.goods_member_commission + goods.subsidy) * 0.625
                        )
                    ).setBold()
                    .setVerticalAlign(SpanUtils.ALIGN_CENTER).appendImage(R.mipmap.ic_xianjinbutie, SpanUtils.ALIGN_CENTER)
                    .append(
                        String.format(
                            "+ ¥ %.2f",
                            (goods.goods_member_commission + goods.subsidy) * 0.375
                        )
                    ).setBold()
                    .setVerticalAlign(SpanUtils.ALIGN_CENTER).appendImage(R.mipmap.ic_shengqiankabutie, SpanUtils.ALIGN_CENTER)
                    .create()
                view.findViewById<TextView>(R.id.tv_goods_save).text =
                    String.format("共优惠¥%.2f", goods.goods_coupon)
                // The amount to pay is the full goods_finish_price; only the coupon counts as
                // savings here.
                view.findViewById<TextView>(R.id.tv_pay_money).text =
                    String.format("支付¥%.2f购买", goods.goods_finish_price)

                view.findViewById<TextView>(R.id.tv_pay_money)
                    .setOnClickListener {
                        popWindow.dismiss()
                        // An empty relation_id sends the user to showTbAuthPopup before any link
                        // is requested.
                        if (TextUtils.isEmpty(bean.data.relation_id)) {
                            showTbAuthPopup()
                            return@setOnClickListener
                        }
                        httpScope({
                            val result = ApiClient.createService(ApiService::class.java).getGoodsUrl(
                                goods.goods_id,
                                goods.goods_platform,
                                1,
                                0,
                                0
                            ).await()
                            if (result.code == 0) {
                                // On success, the coupon link is handed to openTaobaoAuth; a
                                // non-zero code only shows the server message.
                                openTaobaoAuth(result.data.app_coupon_url)
                            } else {
                                ToastUtil.show(result.msg)
                            }
                        })
                    }
                view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                    popWindow.dismiss()
                }
                view.findViewById<ConstraintLayout>(R.id.rootView)
                    .setOnClickListener {
                        popWindow.dismiss()
                    }
            }
            .build().showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * Pay popup that offers the red packet and the card balance. The checkbox chooses between
     * paying goods_finish_price minus both savings or paying the full price. Its state becomes the
     * sqkUseFlag that is sent to getGoodsUrl together with redPacketId.
     */
    private fun showSqkPayPopup(
        redPacketSaveMoney: Float,
        sqkSaveMoney: Float,
        redPacketId: Int,
        sqkUse: Int
    ) {
        val bean = SpHelper.getObject(this@GoodsDetailActivity, "user") as UserBean
        PopupHelper.PopupBuilder(this).layout(R.layout.pop_sqk_pay)
            .animationStyle(R.style.pop_sqk_hint_style)
            .dimAmount(0.3f).outsideTouchable(false).size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .onInflate { view, i, popWindow ->
                view.findViewById<TextView>(R.id.tv_sqk_balance).text =
                    String.format("¥%.2f", bean.data.sqk_balance)
                view.findViewById<TextView>(R.id.tv_goods_coupon).text =
                    String.format("减¥%.2f", goods.goods_coupon)
                view.findViewById<TextView>(R.id.tv_sqk_save_money).text =
                    String.format("减¥%.2f", redPacketSaveMoney + sqkSaveMoney)
                // vipGoods is 1 in both checkbox branches, so only sqkUseFlag follows the
                // checkbox.
                var vipGoods = 1
                var sqkUseFlag = sqkUse
                // Set before the change listener is attached, so that listener does not fire for
                // it; the block after the pay button renders this initial state instead.
                view.findViewById<CheckBox>(R.id.cb_sqk).isChecked = sqkUseFlag == 1
                view.findViewById<CheckBox>(R.id.cb_sqk).setOnClickListener {
                    if (view.findViewById<CheckBox>(R.id.cb_sqk).isChecked) {
                        vipGoods = 1
                        sqkUseFlag = 1
                    } else {
                        vipGoods = 1
                        sqkUseFlag = 0
                    }
                }
                // When checked, savings are coupon + red packet + balance and the payment is
                // goods_finish_price − (red packet + balance). For example, finish 30.00, coupon
                // 5, red packet 5 and balance 3 give "共优惠¥13.00" and "支付¥22.00购买". When unchecked,
                // only the coupon counts and the full price is shown.
                view.findViewById<CheckBox>(R.id.cb_sqk).setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        view.findViewById<LinearLayout>(R.id.ll_bottom1).visibility = View.VISIBLE
                        view.findViewById<LinearLayout>(R.id.ll_bottom2).visibility = View.GONE
                        view.findViewById<TextView>(R.id.tv_goods_save).text =
                            String.format("共优惠¥%.2f", goods.goods_coupon + (redPacketSaveMoney + sqkSaveMoney))
                        view.findViewById<TextView>(R.id.tv_pay_money).text =
                            String.format("支付¥%.2f购买", goods.goods_finish_price - (redPacketSaveMoney + sqkSaveMoney))
                    } else {
                        view.findViewById<LinearLayout>(R.id.ll_bottom1).visibility = View.GONE
                        view.findViewById<LinearLayout>(R.id.ll_bottom2).visibility = View.VISIBLE
                        view.findViewById<TextView>(R.id.tv_goods_save).text =
                            String.format("共优惠¥%.2f", goods.goods_coupon)
                        view.findViewById<TextView>(R.id.tv_pay_money).text =
                            String.format("支付¥%.2f购买", goods.goods_finish_price)
                    }
                }
                view.findViewById<TextView>(R.id.tv_red_packet_save).text =
                    String.format("¥%.2f", redPacketSaveMoney)
                view.findViewById<TextView>(R.id.tv_sqk_sava).text =
                    String.format("¥%.2f", sqkSaveMoney)
                view.findViewById<TextView>(R.id.tv_goods_commission).text =
                    String.format(
                        "确认收货后可获得¥%.2f元补贴",
                        goods.goods_member_commission + goods.subsidy
                    )
                SpanUtils.with(view.findViewById<TextView>(R.id.tv_goods_commission_detail))
                    .append(
                        String.format(
                            "含¥ %.2f",
                            (goods.goods_member_commission + goods.subsidy) * 0.625
                        )
                    ).setBold()
                    .setVerticalAlign(SpanUtils.ALIGN_CENTER).appendImage(R.mipmap.ic_xianjinbutie, SpanUtils.ALIGN_CENTER)
                    .append(
                        String.format(
                            "+ ¥ %.2f",
                            (goods.goods_member_commission + goods.subsidy) * 0.375
                        )
                    ).setBold()
                    .setVerticalAlign(SpanUtils.ALIGN_CENTER).appendImage(R.mipmap.ic_shengqiankabutie, SpanUtils.ALIGN_CENTER)
                    .create()
                view.findViewById<TextView>(R.id.tv_goods_save).text =
                    String.format("共优惠¥%.2f", goods.goods_coupon + (redPacketSaveMoney + sqkSaveMoney))
                view.findViewById<TextView>(R.id.tv_pay_money).text =
                    String.format("支付¥%.2f购买", goods.goods_finish_price - (redPacketSaveMoney + sqkSaveMoney))

                view.findViewById<TextView>(R.id.tv_pay_money)
                    .setOnClickListener {
                        // The popup closes before the relation check, so a user sent to
                        // showTbAuthPopup must reopen the pay popup afterwards.
                        popWindow.dismiss()
                        if (TextUtils.isEmpty(bean.data.relation_id)) {
                            showTbAuthPopup()
                            return@setOnClickListener
                        }
                        // vipGoods and sqkUseFlag are read when the request is built, so they
                        // match the checkbox at the moment of the tap.
                        httpScope({
                            val result = ApiClient.createService(ApiService::class.java).getGoodsUrl(
                                goods.goods_id,
                                goods.goods_platform,
                                vipGoods,
                                sqkUseFlag,
                                redPacketId
                            ).await()
                            if (result.code == 0) {
                                // Using the card changes the stored balance, so getUserInfo
                                // fetches the user again and reruns initView.
                                if (vipGoods == 1 && sqkUseFlag == 1) {
                                    getUserInfo()
                                }
                                // The coupon link is always used here, whatever the checkbox
                                // state; the flags above decide what the server returns for it.
                                openTaobaoAuth(result.data.app_coupon_url)
                            } else {
                                ToastUtil.show(result.msg)
                            }
                        })
                    }
                // Renders the initial checkbox state with the same rules as the change listener.
                if (sqkUseFlag == 1) {
                    view.findViewById<LinearLayout>(R.id.ll_bottom1).visibility = View.VISIBLE
                    view.findViewById<LinearLayout>(R.id.ll_bottom2).visibility = View.GONE
                    view.findViewById<TextView>(R.id.tv_goods_save).text =
                        String.format("共优惠¥%.2f", goods.goods_coupon + (redPacketSaveMoney + sqkSaveMoney))
                    view.findViewById<TextView>(R.id.tv_pay_money).text =
                        String.format("支付¥%.2f购买", goods.goods_finish_price - (redPacketSaveMoney + sqkSaveMoney))
                } else {
                    view.findViewById<LinearLayout>(R.id.ll_bottom1).visibility = View.GONE
                    view.findViewById<LinearLayout>(R.id.ll_bottom2).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.tv_goods_save).text =
                        String.format("共优惠¥%.2f", goods.goods_coupon)
                    view.findViewById<TextView>(R.id.tv_pay_money).text =
                        String.format("支付¥%.2f购买", goods.goods_finish_price)
                }
                view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                    popWindow.dismiss()
                }
                view.findViewById<ConstraintLayout>(R.id.rootView)
                    .setOnClickListener {
                        popWindow.dismiss()
                    }
            }
            .build().showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    private fun showPdHintPopup() {
        // The popup is stored in popWindow so that buyGoods can close it through dismissPopup
        // after the link has been handled.
        popWindow = PopupHelper.PopupBuilder(this).layout(R.layout.pop_pd_hint)
            .dimAmount(0.3f).outsideTouchable(false).size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .onInflate { view, i, popWindow ->
                val tagList = listOf(
                    R.mipmap.ic_tag_tb,
                    R.mipmap.ic_tag_pdd,
                    R.mipmap.ic_tag_jd
                )
                var tag = tagList[goods.goods_platform - 1]
                if (tag == R.mipmap.ic_tag_tb) {
                    if (goods.shop_type == 1) {
                        tag = R.mipmap.ic_tag_tm
                        // The "tmcs" extra replaces ic_tag_tm again, so it only takes effect on
                        // platform 1 with shop_type 1.
                        if (this.intent.getBooleanExtra("tmcs", false)) {
                            tag = R.mipmap.ic_tag_tmcs
                        }
                    }
                }
                view.findViewById<ImageView>(R.id.iv_platform_tag).setImageResource(tag)
                view.findViewById<TextView>(R.id.tv_pd_suc_bu_tie).text =
                    String.format(
                        "拼成补贴¥%.2f",
                        goods.goods_member_commission + goods.subsidy
                    )
                view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                    popWindow.dismiss()
                }
            }
            .build()
        popWindow?.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    private fun dismissPopup() {
        // Closes the popup stored by showPdHintPopup; the safe call means it does nothing when
        // that popup was never built.
        popWindow?.dismiss()
    }

    private fun showSqkExplainPopup(flag: Int) {
        // Flag 1 explains the card using goods_finish_price, and flag 2 shows the 62.5% / 37.5%
        // subsidy split. Any other flag shows nothing.
        if (flag == 1) {
            PopupHelper.PopupBuilder(this).layout(R.layout.pop_sqk_explain1)
                .dimAmount(0.3f).outsideTouchable(false).size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .onInflate { view, i, popWindow ->
                    view.findViewById<TextView>(R.id.tv_finish_prize).text =
                        String.format("%.2f", goods.goods_finish_price)
                    view.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
                        popWindow.dismiss()
                    }
                }
                .build().showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
        }
        if (flag == 2) {
            PopupHelper.PopupBuilder(this).layout(R.layout.pop_sqk_explain2)
                .dimAmount(0.3f).outsideTouchable(false).size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .onInflate { view, i, popWindow ->
                    view.findViewById<TextView>(R.id.tv_bu_tie1).text =
                        String.format(
                            "¥ %.2f",
                            (goods.goods_member_commission + goods.subsidy) * 0.625
                        )
                    view.findViewById<TextView>(R.id.tv_bu_tie2).text =
                        String.format(
                            "¥ %.2f",
                            (goods.goods_member_commission + goods.subsidy) * 0.375
                        )
                    view.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
                        popWindow.dismiss()
                    }
                }
                .build().showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
        }
    }

    private fun showMemberOpenHint() {
        // Countdown popup that invites the user to open a membership. It counts down to
        // TimeFormatter.endTime() and closes itself when the count reaches zero.
        PopupHelper.PopupBuilder(this).layout(R.layout.pop_member_open_hint)
            .dimAmount(0.3f).outsideTouchable(false).size(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            .onInflate { view, i, popWindow ->
                val tvH = view.findViewById<TextView>(R.id.tv_hour)
                val tvM = view.findViewById<TextView>(R.id.tv_minute)
                val tvS = view.findViewById<TextView>(R.id.tv_second)
                val tvMs = view.findViewById<TextView>(R.id.tv_millisecond)
                // If endTime has already passed, remainingMillis is zero or negative, the timer
                // finishes at once, and onFinish dismisses the popup.
                val remainingMillis = TimeFormatter.endTime() - System.currentTimeMillis()
                // A 1 ms interval is requested; each tick recomputes all four fields from the
                // remaining time, so ticks that arrive late do not make the display drift.
                countDownTimerMemberOpenHint = object : CountDownTimer(remainingMillis, 1) {
                    override fun onTick(now: Long) {
                        // For now = 3723456 ms: hour is 1; minute is (3723456 − 3600000) / 60000 =
                        // 2; second is (123456 − 120000) / 1000 = 3; millisecond is 456. The
                        // fields read 01, 02, 03 and 456. Hours do not wrap, so 100 hours shows
                        // three digits.
                        val hour = now / 1000 / 60 / 60
                        val minute = (now - hour * 1000 * 60 * 60) / 1000 / 60
                        val second = (now - hour * 1000 * 60 * 60 - minute * 1000 * 60) / 1000
                        val millisecond = now - hour * 1000 * 60 * 60 - minute * 1000 * 60 - second * 1000
                        tvH.text = hour.toString().padStart(2, '0')
                        tvM.text = minute.toString().padStart(2, '0')
                        tvS.text = second.toString().padStart(2, '0')
                        tvMs.text = millisecond.toString().padStart(3, '0')
                    }

                    override fun onFinish() {
                        popWindow.dismiss()
                    }
                }
                countDownTimerMemberOpenHint.start()
                // The timer is cancelled however the popup closes: by a button, by opening
                // membership, or by onFinish.
                popWindow.setOnDismissListener {
                    countDownTimerMemberOpenHint.cancel()
                }

                view.findViewById<ImageView>(R.id.iv_open_member).setOnClickListener {
                    val bean = SpHelper.getObject(this@GoodsDetailActivity, "user")
                    if (bean is UserBean) {
                        startActivity(Intent(this@GoodsDetailActivity, MemberPayActivity::class.java))
                    } else {
                        startActivityForResult(Intent(this@GoodsDetailActivity, LoginActivity::class.java), 200)
                    }
                    popWindow.dismiss()
                }
                view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                    popWindow.dismiss()
                }
            }
            .build().showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * Toggles the collect state. The label "收藏" sends 1 and any other label sends 0, together with
     * the whole goods serialized by Gson. The response, not the request, sets the new icon, label
     * and toast.
     */
    private fun collectGoods() {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).collectGoods(
                Gson().toJson(goods),
                if (findViewById<TextView>(R.id.tv_collect).text == "收藏") 1 else 0
            ).await()
            if (result.code == 0) {
                findViewById<ImageView>(R.id.iv_collect).load(if (result.data.goods_collect == 1) R.mipmap.ic_yishoucuang else R.mipmap.ic_shoucuang)
                findViewById<TextView>(R.id.tv_collect).text = if (result.data.goods_collect == 1) "已收藏" else "收藏"
                ToastUtil.show(if (result.data.goods_collect == 1) "已收藏" else "已取消收藏")
            } else {
                ToastUtil.show(result.msg)
            }
        })
    }

    /**
     * 点击购买按钮
     *
     */
    private fun readyBuy(couponUrl: Int = 1/*0是无券，1是有券*/) {
        val activityTag = intent.getStringExtra("activityTag") ?: ""
        // For "会员严选" the couponUrl argument is ignored, and the red-packet and card lookup decides
        // which pay popup opens.
        if (activityTag == "会员严选") {
            httpScope({
                val result = ApiClient.createService(ApiService::class.java).getRedPacketAndSqk(goods.goods_id).await()
                if (result.code == 0) {
                    // Either a red packet id above 0 or a positive balance is enough for the card
                    // popup, and vip_card_use sets its checkbox. A non-zero code opens no popup.
                    if (result.data.red_packet_id > 0 || result.data.sqk_balance > 0) {
                        showSqkPayPopup(
                            result.data.red_packet_price,
                            result.data.sqk_balance,
                            result.data.red_packet_id,
                            result.data.vip_card_use
                        )
                    } else {
                        showNotSqkPayPopup()
                    }
                }
            })
        } else {
            buyGoods(couponUrl)
        }
    }

    /**
     * Gets the outbound link for the product's platform and opens it; couponUrl 1 picks the coupon
     * link and 0 picks the base link.
     */
    private fun buyGoods(couponUrl: Int/*0是无券，1是有券*/) {
        httpScope({
            // Expects a stored UserBean; the cast throws inside the coroutine if none is stored.
            val bean = SpHelper.getObject(this@GoodsDetailActivity, "user") as UserBean
            //会员
            if (bean.data.member_time * 1000 < System.currentTimeMillis()) {
                if (goods.tlj_money <= 0) {
                    val activityTag = intent.getStringExtra("activityTag") ?: ""
                    if (activityTag != "会员补贴") {
                        showLoadingDialog()
                        showPdHintPopup()
                        delay(1000)
                        dismissLoadingDialog()
                    } else {
                        showMemberOpenHint()
                        return@httpScope
                    }
                }
            }

            // Platforms 1 and 2 check their own authorization first and return early to show the
            // matching auth popup; other platform values open nothing.
            when (goods.goods_platform) {
                1 -> {
                    if (TextUtils.isEmpty(bean.data.relation_id)) {
                        showTbAuthPopup()
                        return@httpScope
                    }
                    // The trailing 0, 0, 0 sit in the positions that the card popup fills with
                    // vipGoods, sqkUseFlag and redPacketId.
                    val result = ApiClient.createService(ApiService::class.java).getGoodsUrl(
                        goods.goods_id,
                        goods.goods_platform,
                        0,
                        0,
                        0
                    ).await()
                    if (result.code == 0) {
                        openTaobaoAuth(if (couponUrl == 1) result.data.app_coupon_url else result.data.app_base_url)
                    } else {
                        ToastUtil.show(result.msg)
                    }
                }
                2 -> {
                    // pdd_auth 0 sends the user to showPddAuthPopup and no link is requested.
                    if (bean.data.pdd_auth == 0) {
                        showPddAuthPopup()
                        return@httpScope
                    }
                    // Platform 2 also sends pdd_search_id after the three flags.
                    val result = ApiClient.createService(ApiService::class.java).getGoodsUrl(
                        goods.goods_id,
                        goods.goods_platform,
                        0,
                        0,
                        0,
                        goods.pdd_search_id
                    ).await()
                    if (result.code == 0) {
                        // When the Pinduoduo app is installed, the app link opens directly;
                        // otherwise the H5 link opens in WebActivity.
                        if (com.blankj.utilcode.util.AppUtils.isAppInstalled("com.xunmeng.pinduoduo")) {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(if (couponUrl == 1) result.data.app_coupon_url else result.data.app_base_url)
                                )
                            )
                        } else {
                            startActivity(
                                Intent(this@GoodsDetailActivity, WebActivity::class.java)
                                    .putExtra("title", "拼多多")
                                    .putExtra(
                                        "url",
                                        if (couponUrl == 1) result.data.h5_coupon_url else result.data.h5_base_url
                                    )
                            )
                        }
                    } else {
                        ToastUtil.show(result.msg)
                    }
                }
                3 -> {
                    // Sends an empty string in the position where platform 2 sends pdd_search_id,
                    // followed by goods_url and jd_discount_link.
                    val result = ApiClient.createService(ApiService::class.java).getGoodsUrl(
                        goods.goods_id,
                        goods.goods_platform,
                        0,
                        0,
                        0,
                        "",
                        goods.goods_url,
                        goods.jd_discount_link
                    ).await()
                    if (result.code == 0) {
                        // When the platform's app is installed, the chosen link is wrapped with
                        // fixed category, des and sourceType values, serialized to JSON,
                        // URL-encoded and passed as params of the app's virtual URI. Otherwise the
                        // H5 link opens in WebActivity.
                        if (com.blankj.utilcode.util.AppUtils.isAppInstalled("com.jingdong.app.mall")) {
                            val param = URLEncoder.encode(
                                Gson().toJson(
                                    mapOf(
                                        Pair(
                                            "url",
                                            if (couponUrl == 1) result.data.app_coupon_url else result.data.app_base_url
                                        ),
                                        Pair(
                                            "category",
                                            "jump"
                                        ),
                                        Pair(
                                            "des",
                                            "getCoupon"
                                        ),
                                        Pair(
                                            "sourceType",
                                            "PCUBE_CHANNEL"
                                        )
                                    )
                                )
                            )
                            startActivity(
                                Intent(Intent.ACTION_VIEW,
                                    Uri.parse("openapp.jdmobile://virtual?params=$param"))
                            )
                        } else {
                            startActivity(
                                Intent(this@GoodsDetailActivity, WebActivity::class.java)
                                    .putExtra("title", "京东")
                                    .putExtra(
                                        "url",
                                        if (couponUrl == 1) result.data.h5_coupon_url else result.data.h5_base_url
                                    )
                            )
                        }
                    } else {
                        ToastUtil.show(result.msg)
                    }
                }
                else -> {
                }
            }
            // Closes the hint popup from showPdHintPopup; the early returns above skip this call.
            dismissPopup()
        })
    }

    /**
     * 分享
     *
     */
    private fun readyShare() {
        // Sharing needs a stored user; without one, login opens with code 200.
        val bean = SpHelper.getObject(this@GoodsDetailActivity, "user")
        if (bean !is UserBean) {
            startActivityForResult(Intent(this@GoodsDetailActivity, LoginActivity::class.java), 200)
        } else {
            // Platform 1 fetches tkl and copies it to the clipboard instead of sharing a link. Other
            // platforms share an H5 link carrying the user's grs_id.
            if (goods.goods_platform == 1) {
                httpScope({
                    val result = ApiClient.createService(ApiService::class.java).getTkl(goods.goods_id).await()
                    if (result.code == 0) {
                        // Only the tkl of the first returned element is copied.
                        com.blankj.utilcode.util.ClipboardUtils.copyText(result.data[0].tkl)
                        ToastUtil.show("口令已复制")
                    } else {
                        ToastUtil.show(result.msg)
                    }
                })
            } else {
                val url = "https://h5.example/?goodsId=${goods.goods_id}&platform=${goods.goods_platform}&grsId=${bean.data.grs_id}"
                // The title text is fixed, and the description, image and link come from goods and
                // the stored user.
                shareToWechat("我发现这个商品补贴超多", goods.goods_title, goods.goods_pic, url)
            }
        }
    }

    private fun getUserInfo() {
        // Refreshes the stored user and token, then reruns initView whether the request succeeded
        // or not, so the page shows the latest data that is available.
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).getUserInfo().await()
            if (result.code == 0) {
                SpHelper.putObject(this@GoodsDetailActivity, "user", result)
                SpHelper.putString(this@GoodsDetailActivity, "token", result.data.token)
                initView()
            } else {
                initView()
            }
        }, false)
    }

    /**
     * A WebViewClient with no overrides; assigning it is enough to keep page navigation inside the
     * detail WebView.
     */
    private class GoodsDetailWebViewClient : WebViewClient()
}
