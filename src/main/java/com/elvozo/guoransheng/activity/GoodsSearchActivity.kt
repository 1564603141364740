/*
 * Runs a goods search screen: keyword entry with live suggestions, search history and hot words, a
 * platform tab, sort and coupon filters, and a paged result list with pull-to-refresh and
 * load-more. Every search trigger funnels into searchGoods, which reads the keyword from the edit
 * box. It combines that keyword with the shared fields platform, sortType and couponOnly, records
 * it in historyRecords, and switches between the default, loading and result layouts. Results go
 * into goodsList, which the adapter renders in place. History is read from SpHelper in initView
 * and written back in onDestroy. An empty result on platform 2 can lead through a login or
 * authorisation popup before searching again.
 */
package com.elvozo.guoransheng.activity

import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.ApiService
import coil.load
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.SpanUtils
import com.blankj.utilcode.util.ViewUtils
import com.blankj.utilcode.util.SizeUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.GoodsListBean
import com.elvozo.guoransheng.bean.HotWordListBean
import com.elvozo.guoransheng.bean.SuggestionWordListBean
import com.elvozo.guoransheng.bean.UserBean
import com.nex3z.flowlayout.FlowLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import listener.OnItemClickListener
import app.net.ApiClient
import net.httpScope
import popup.PopupHelper
import retrofit2.await
import lib.base.core.util.DensityUtils
import util.SpHelper
import util.ToastUtil
import java.util.Locale

/**
 * Views are looked up with findViewById at each use rather than cached, so every handler reads the
 * edit box's current text and visibility at the moment it runs.
 */
class GoodsSearchActivity : MyBaseActivity() {

    /**
     * 排序方式
     */
    private var sortType = 0

    /**
     * 优惠券筛选
     */
    private var couponOnly = false

    /**
     * Assigned in initView before any code path that calls searchGoods can run, since searchGoods
     * ends with adapter.notifyDataSetChanged().
     */
    private lateinit var adapter: BaseRecyclerAdapter<GoodsListBean.Data>
    /**
     * The adapter is built around this same list object, so searchGoods changes it in place with
     * clear and addAll and never replaces it. Item clicks index into it by adapter position.
     */
    private val goodsList: ArrayList<GoodsListBean.Data> = arrayListOf()

    private lateinit var suggestionAdapter: BaseRecyclerAdapter<SuggestionWordListBean.Data>
    /**
     * Shared with suggestionAdapter in the same way as goodsList. It is refilled in place by each
     * suggestion request.
     */
    private val suggestionList: ArrayList<SuggestionWordListBean.Data> = arrayListOf()

    /**
     * Holds the last page number that loaded with code 0. Load-more asks for page + 1, and every
     * fresh search resets it to 1.
     */
    private var page = 1

    /**
     * 选中的电商平台
     */
    private var platform = 1

    /**
     * Kept oldest first and newest last, with at most 15 entries enforced in searchGoods. It is
     * saved under the key "historyRecordList" when the activity is destroyed.
     */
    private val historyRecords = arrayListOf<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_search)
        window.statusBarColor = ContextCompat.getColor(this, R.color.grs_white)
        initView()
    }

    /**
     * Wires every listener and both adapters, loads saved history and hot words, then picks the
     * starting state from the intent extras "goods_platform", "jumpHint" and "text".
     */
    private fun initView() {

        findViewById<ImageView>(R.id.backIcon).setOnClickListener {
            finish()
        }

        // Gaining focus puts the screen back into input mode: default layout shown, loading and
        // result layouts hidden. Losing focus only hides the clear icon.
        findViewById<EditText>(R.id.searchEdit).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                findViewById<ImageView>(R.id.clearIcon).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.defaultLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_search_result).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.clearIcon).visibility = View.INVISIBLE
            }
            // Runs after the focus handling above. It shows suggestions only when the box is both
            // focused and non-empty, and history otherwise.
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.searchEdit).text.toString()) || !findViewById<EditText>(
                    R.id.searchEdit
                ).isFocused
            ) {
                findViewById<LinearLayout>(R.id.suggestionLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.historyLayout).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.suggestionLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.historyLayout).visibility = View.GONE
            }
        }

        findViewById<EditText>(R.id.searchEdit).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Only a non-empty text in a focused box fetches suggestions. Programmatic setText
            // calls made while the box is unfocused just switch back to the history panel.
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isNotEmpty() && findViewById<EditText>(R.id.searchEdit).isFocused) {
                        findViewById<LinearLayout>(R.id.suggestionLayout).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.historyLayout).visibility = View.GONE
                        val word = s.toString()
                        // One request is sent per text change, with no debounce. The word is
                        // captured before the request so it can be compared with the box when the
                        // reply arrives.
                        httpScope({
                            val result =
                                ApiClient.createService(ApiService::class.java)
                                    .suggestWords(word).await()
                            // A reply for text that has changed since is dropped.
                            if (result.code == 0 && word == findViewById<EditText>(R.id.searchEdit).text.toString()) {
                                suggestionList.clear()
                                suggestionList.addAll(result.data)
                                suggestionAdapter.notifyDataSetChanged()
                            }
                        })
                    } else {
                        findViewById<LinearLayout>(R.id.suggestionLayout).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.historyLayout).visibility = View.VISIBLE
                    }
                }
            }
        })

        // Returning true consumes the keyboard's search action. Any other action returns false and
        // keeps the default handling.
        findViewById<EditText>(R.id.searchEdit).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                page = 1
                searchGoods(1)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        findViewById<TextView>(R.id.searchButton).setOnClickListener {
            // An empty box takes the hint text, which is the first hot word or jumpHint.
            // searchGoods then reads that hint as the keyword. For example, with hint "phone" and
            // an empty box, the search runs for "phone".
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.searchEdit).text.toString())) {
                findViewById<EditText>(R.id.searchEdit).setText(findViewById<EditText>(R.id.searchEdit).hint.toString())
            }
            page = 1
            searchGoods(1)
        }

        findViewById<ImageView>(R.id.clearIcon).setOnClickListener {
            // Clearing the text fires afterTextChanged with an empty value, which hides
            // suggestions and shows history.
            findViewById<EditText>(R.id.searchEdit).setText("")
        }

        // A keyboard height of 0 means the soft keyboard has closed. Clearing focus then runs the
        // focus listener, which hides the clear icon and shows history.
        KeyboardUtils.registerSoftInputChangedListener(this) { height ->
            if (height == 0) {
                findViewById<EditText>(R.id.searchEdit).clearFocus()
            }
        }


        // Platform 1 is the default tab. The intent extras at the end of initView may replace it.
        selectPlatform(1)

        // Platform changes use the default showLoading, which hides the result area behind the
        // full loading layout.
        findViewById<LinearLayout>(R.id.platformTbLayout).setOnClickListener {
            selectPlatform(1)
            page = 1
            searchGoods(1)
        }

        findViewById<LinearLayout>(R.id.platformPddLayout).setOnClickListener {
            selectPlatform(2)
            page = 1
            searchGoods(1)
        }

        findViewById<LinearLayout>(R.id.platformJdLayout).setOnClickListener {
            selectPlatform(3)
            page = 1
            searchGoods(1)
        }

        // Sort type 0 is the initial selection. The three sort tabs map to values 0, 1 and 2.
        selectSortType(0)

        findViewById<LinearLayout>(R.id.sortAllLayout).setOnClickListener {
            selectSortType(0)
            page = 1
            // Sort and coupon changes pass showLoadingTwo, so the result area stays visible with
            // resultLoadingLayout over it instead of the full loading screen.
            searchGoods(1, false, true)
        }

        findViewById<LinearLayout>(R.id.sortSalesLayout).setOnClickListener {
            selectSortType(1)
            page = 1
            searchGoods(1, false, true)
        }

        findViewById<LinearLayout>(R.id.sortPriceLayout).setOnClickListener {
            selectSortType(2)
            page = 1
            searchGoods(1, false, true)
        }

        findViewById<LinearLayout>(R.id.couponToggleLayout).setOnClickListener {
            // Each tap flips the flag and keeps the checkbox and label colour in step with it.
            // searchGoods sends the flag as 1 or 0.
            couponOnly = !couponOnly
            findViewById<CheckBox>(R.id.couponCheckBox).isChecked = couponOnly
            if (couponOnly) {
                findViewById<TextView>(R.id.couponText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_FC7C0C
                    )
                )
            } else {
                findViewById<TextView>(R.id.couponText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_666666
                    )
                )
            }
            page = 1
            searchGoods(1, false, true)
        }

        adapter =
            object : BaseRecyclerAdapter<GoodsListBean.Data>(
                this, goodsList,
                R.layout.goods_search_item
            ) {
                override fun convert(
                    helper: BaseViewHolder,
                    item: GoodsListBean.Data,
                    position: Int
                ) {
                    val ivGoodsPic = helper.getView<ImageView>(R.id.iv_goods_pic)
                    ivGoodsPic.load(item.goods_pic)

                    val platformTags =
                        listOf(R.mipmap.ic_tag_tb, R.mipmap.ic_tag_pdd, R.mipmap.ic_tag_jd)
                    // goods_platform values 1, 2 and 3 index the tag list at 0, 1 and 2. A
                    // platform-1 item whose shop_type is 1 gets the ic_tag_tm tag instead.
                    var platformTag = platformTags[item.goods_platform - 1]
                    if (platformTag == R.mipmap.ic_tag_tb && item.shop_type == 1) {
                        platformTag = R.mipmap.ic_tag_tm
                    }
                    // The platform tag image, a 16-unit space and the title are built into one
                    // span, so the tag sits inline before the title and centred with it.
                    SpanUtils.with(helper.getView<TextView>(R.id.tv_goods_title))
                        .setVerticalAlign(SpanUtils.ALIGN_CENTER).appendImage(platformTag, SpanUtils.ALIGN_CENTER)
                        .appendSpace(16)
                        .append(item.goods_title).create()

                    helper.setText(R.id.tv_shop_name, item.shop_name)
                    // The coupon amount is the Float's string with everything from the first dot
                    // removed. For example, 5.0 becomes "5.0" and then "券5", and 12.5 becomes
                    // "券12".
                    helper.setText(
                        R.id.tv_goods_coupon, "券${
                            item.goods_coupon.toString().split(".")[0]
                        }"
                    )
                    // A zero coupon hides the badge, even though its text was set above.
                    if (item.goods_coupon == 0f) {
                        helper.setVisible(R.id.tv_goods_coupon, false)
                    } else {
                        helper.setVisible(R.id.tv_goods_coupon, true)
                    }

                    helper.setText(R.id.tv_goods_commission, "补贴${item.goods_member_commission}")

                    // The price is formatted with two decimals, with ".00" appended, and split on
                    // dots. For example, 12.5 becomes "12.50.00" and splits into ["12", "50",
                    // "00"]. The large view gets "12" and the small view gets ".50".
                    val split = String.format(Locale.US, "%.2f.00", item.finish_price).split(".")
                    helper.setText(R.id.tv_goods_finish_prize_1, split[0])
                    helper.setText(R.id.tv_goods_finish_prize_2, ".${split[1]}")
                    helper.getView<TextView>(R.id.tv_goods_prize).text =
                        String.format(
                            "¥%.2f",
                            item.goods_price
                        )
                    // The strike-through flag is OR-ed into the paint flags, so other flags on the
                    // original-price view are kept.
                    helper.getView<TextView>(R.id.tv_goods_prize).paint.flags =
                        helper.getView<TextView>(R.id.tv_goods_prize).paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

                    // Sales above 10000 are shown in units of 万 with two decimals. For example,
                    // 25000 gives "2.50万已购". A value of exactly 10000 stays "10000已购".
                    var sale = if (item.goods_sell > 10000) {
                        String.format("%.2f万已购", item.goods_sell / 10000f)
                    } else {
                        String.format("%d已购", item.goods_sell)
                    }

                    helper.setText(R.id.tv_sale, sale)
                }
            }

        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // The clicked element of goodsList is passed to GoodsDetailActivity under the
                // extra "item".
                startActivity(
                    Intent(
                        this@GoodsSearchActivity,
                        GoodsDetailActivity::class.java
                    )
                        .putExtra("item", goodsList[position])
                )
            }
        })
        findViewById<RecyclerView>(R.id.goodsRecycler).adapter = adapter
        findViewById<RecyclerView>(R.id.goodsRecycler).layoutManager =
            LinearLayoutManager(this)

        // Both refresh paths pass false for both loading flags, so only the refresh layout's own
        // header or footer shows progress.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshLoadMoreListener(object :
            OnRefreshLoadMoreListener {
            // finishLoadMore is called right after searchGoods returns, not from inside the request block.
            override fun onLoadMore(refresh: RefreshLayout) {
                // The counter moves on only when the next page answers, so a failed page is asked
                // for again by the next load-more.
                searchGoods(page + 1, false, false)
                refresh.finishLoadMore()
            }

            override fun onRefresh(refresh: RefreshLayout) {
                // Pull-to-refresh restarts at page 1. searchGoods clears goodsList once that
                // request returns.
                page = 1
                searchGoods(page, false, false)
                refresh.finishRefresh()
            }
        })

        suggestionAdapter =
            object : BaseRecyclerAdapter<SuggestionWordListBean.Data>(
                this,
                suggestionList,
                R.layout.item_suggestion_keyword
            ) {
                override fun convert(
                    helper: BaseViewHolder,
                    item: SuggestionWordListBean.Data,
                    position: Int
                ) {
                    helper.setText(R.id.tv_content, item.kw)
                }
            }
        // setText fires the text watcher, which may request suggestions if the box is still
        // focused. searchGoods then hides the keyboard, clears focus and searches the tapped word.
        suggestionAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                page = 1
                findViewById<EditText>(R.id.searchEdit).setText(suggestionList[position].kw)
                searchGoods(page)
            }
        })
        findViewById<RecyclerView>(R.id.suggestionRecycler).adapter = suggestionAdapter
        findViewById<RecyclerView>(R.id.suggestionRecycler).layoutManager =
            LinearLayoutManager(this)

        // Restores the saved history before the first render. The list order is oldest first.
        historyRecords.addAll(SpHelper.getList(this, "historyRecordList"))
        renderHistoryKeywords()
        // Clears only the in-memory list and the flow views. The cleared list reaches storage in
        // onDestroy.
        findViewById<ImageView>(R.id.clearHistoryIcon).setOnClickListener {
            historyRecords.clear()
            findViewById<FlowLayout>(R.id.historyFlow).removeAllViews()
        }

        // Hot words load once per activity start. The first word becomes the edit box hint unless
        // a jumpHint extra was passed, in which case the hint is the jumpHint.
        httpScope({
            val result =
                ApiClient.createService(ApiService::class.java).getHotWords().await()
            if (result.code == 0) {
                if (result.data.isNotEmpty()) {
                    val jumpHint = intent.getStringExtra("jumpHint")
                    if (TextUtils.isEmpty(jumpHint)) {
                        findViewById<EditText>(R.id.searchEdit).hint =
                            result.data[0].words
                    } else {
                        findViewById<EditText>(R.id.searchEdit).hint =
                            jumpHint
                    }
                    showHotWords(result.data)
                }
            }
        })
        // Starts in input mode. The extras below may switch straight to a search.
        findViewById<LinearLayout>(R.id.defaultLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_search_result).visibility = View.GONE

        // goods_platform 0, which is also the value when the extra is missing, means a
        // keyword-only entry. Any other value opens with the "text" extra as keyword and that
        // platform selected.
        val goodsPlatform = intent.getIntExtra("goods_platform", 0)
        if (goodsPlatform == 0) {
            val jumpHint = intent.getStringExtra("jumpHint")
            if (!TextUtils.isEmpty(jumpHint)) {
                // The suggestion list is pre-filled for jumpHint. It stays hidden because
                // searchGoods clears focus.
                httpScope({
                    val result =
                        ApiClient.createService(ApiService::class.java)
                            .suggestWords(jumpHint!!).await()
                    if (result.code == 0) {
                        suggestionList.clear()
                        suggestionList.addAll(result.data)
                        suggestionAdapter.notifyDataSetChanged()
                    }
                })
                // The text is set before calling searchGoods, because searchGoods reads its
                // keyword from the edit box.
                findViewById<EditText>(R.id.searchEdit).setText(jumpHint)
                page = 1
                searchGoods(1)
            } else {
                // Deferred with post so the focus and keyboard request run after the current
                // layout work on the main thread.
                window.decorView.post { showKeyboardAndFocus() }
            }
        } else {
            findViewById<EditText>(R.id.searchEdit).setText(intent.getStringExtra("text"))
            selectPlatform(goodsPlatform)
            page = 1
            searchGoods(1)
        }
    }

    /**
     * While results are showing, back returns to input mode through the focus listener instead of
     * closing the screen.
     */
    override fun onBackPressed() {
        if (findViewById<LinearLayout>(R.id.ll_search_result).isVisible) {
            showKeyboardAndFocus()
        } else {
            finish()
        }

    }

    /**
     * fold 为 true 时最多显示最近的 7 条历史记录
     */
    private fun renderHistoryKeywords(fold: Boolean = true) {
        // Every call rebuilds the flow from scratch. Folded mode shows up to seven newest entries,
        // and expanded mode shows all of them. Both list newest first.
        findViewById<FlowLayout>(R.id.historyFlow).removeAllViews()
        if (fold) {
            // The range covers the newest seven indices. For example, size 10 gives 9 down to 3.
            // With size 3 the range 2 down to -4 stops at -1, and with size 0 it stops
            // immediately.
            val lastIndex = historyRecords.size - 1
            val firstIndex = historyRecords.size - 7
            loop@ for (index in lastIndex downTo firstIndex) {
                if (index == -1) {
                    break@loop
                }
                val keyword = ViewUtils.layoutId2View(R.layout.item_flow_keyword) as TextView
                keyword.text = historyRecords[index]
                keyword.height = SizeUtils.dp2px(35f)
                keyword.setOnClickListener {
                    page = 1
                    findViewById<EditText>(R.id.searchEdit).setText(keyword.text)
                    searchGoods(page)
                }
                findViewById<FlowLayout>(R.id.historyFlow).addView(keyword)
            }
            // The expand icon is added only when there are more than six records. Tapping it
            // re-renders the full list.
            if (historyRecords.size > 6) {
                val keywordEnd =
                    ViewUtils.layoutId2View(R.layout.item_flow_keyword_end) as ImageView
                keywordEnd.layoutParams = ViewGroup.LayoutParams(
                    SizeUtils.dp2px(
                        35f
                    ), SizeUtils.dp2px(35f)
                )
                keywordEnd.setBackgroundResource(R.mipmap.ic_history_record_down)
                keywordEnd.setOnClickListener {
                    renderHistoryKeywords(false)
                }
                findViewById<FlowLayout>(R.id.historyFlow).addView(keywordEnd)
            }
        } else {
            // Expanded mode always ends with the collapse icon, which re-renders the folded view.
            for (index in historyRecords.size - 1 downTo 0) {
                val keyword = ViewUtils.layoutId2View(R.layout.item_flow_keyword) as TextView
                keyword.text = historyRecords[index]
                keyword.height = SizeUtils.dp2px(35f)
                keyword.setOnClickListener {
                    page = 1
                    findViewById<EditText>(R.id.searchEdit).setText(keyword.text)
                    searchGoods(page)
                }
                findViewById<FlowLayout>(R.id.historyFlow).addView(keyword)
            }
            val keywordEnd =
                ViewUtils.layoutId2View(R.layout.item_flow_keyword_end) as ImageView
            keywordEnd.layoutParams = ViewGroup.LayoutParams(
                SizeUtils.dp2px(
                    35f
                ), SizeUtils.dp2px(35f)
            )
            keywordEnd.setBackgroundResource(R.mipmap.ic_history_record_up)
            keywordEnd.setOnClickListener {
                renderHistoryKeywords()
            }
            findViewById<FlowLayout>(R.id.historyFlow).addView(keywordEnd)
        }
    }

    /**
     * Chips are appended without clearing hotFlow first, so each call adds to whatever is already
     * there.
     */
    private fun showHotWords(list: List<HotWordListBean.Data>) {
        for (hotWord in list) {
            val keyword = ViewUtils.layoutId2View(R.layout.item_flow_keyword) as TextView
            keyword.text = hotWord.words
            keyword.height = SizeUtils.dp2px(35f)
            keyword.setOnClickListener {
                page = 1
                findViewById<EditText>(R.id.searchEdit).setText(keyword.text)
                searchGoods(page)
            }
            findViewById<FlowLayout>(R.id.hotFlow).addView(keyword)
        }
    }

    /**
     * Stores the platform value and restyles the three tabs. All tabs are reset to normal first,
     * then the matching one is bolded and its tag image loaded.
     */
    private fun selectPlatform(platform: Int) {
        this.platform = platform

        findViewById<TextView>(R.id.platformTbText).typeface = Typeface.DEFAULT
        findViewById<TextView>(R.id.platformPddText).typeface = Typeface.DEFAULT
        findViewById<TextView>(R.id.platformJdText).typeface = Typeface.DEFAULT

        findViewById<TextView>(R.id.platformTbText).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.grs_666666
            )
        )
        findViewById<TextView>(R.id.platformPddText).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.grs_666666
            )
        )
        findViewById<TextView>(R.id.platformJdText).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.grs_666666
            )
        )

        findViewById<ImageView>(R.id.platformTbTag).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.platformPddTag).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.platformJdTag).visibility = View.INVISIBLE
        // A value other than 1, 2 or 3 is still stored in platform and sent with searches, but it
        // leaves every tab unselected.
        when (platform) {
            1 -> {
                findViewById<TextView>(R.id.platformTbText).typeface = Typeface.DEFAULT_BOLD
                findViewById<TextView>(R.id.platformTbText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_121212
                    )
                )
                findViewById<ImageView>(R.id.platformTbTag).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_platform_tag).load(R.mipmap.ic_tb_gray)
            }
            2 -> {
                findViewById<TextView>(R.id.platformPddText).typeface = Typeface.DEFAULT_BOLD
                findViewById<TextView>(R.id.platformPddText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_121212
                    )
                )
                findViewById<ImageView>(R.id.platformPddTag).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_platform_tag).load(R.mipmap.ic_pdd_gray)
            }
            3 -> {
                findViewById<TextView>(R.id.platformJdText).typeface = Typeface.DEFAULT_BOLD
                findViewById<TextView>(R.id.platformJdText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_121212
                    )
                )
                findViewById<ImageView>(R.id.platformJdTag).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_platform_tag).load(R.mipmap.ic_jd_gray)
            }
        }
    }

    /**
     * 选择排序方式
     */
    private fun selectSortType(type: Int) {

        findViewById<TextView>(R.id.sortAllText).typeface = Typeface.DEFAULT
        findViewById<TextView>(R.id.sortSalesText).typeface = Typeface.DEFAULT
        findViewById<TextView>(R.id.sortPriceText).typeface = Typeface.DEFAULT

        findViewById<TextView>(R.id.sortAllText).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.grs_666666
            )
        )
        findViewById<TextView>(R.id.sortSalesText).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.grs_666666
            )
        )
        findViewById<TextView>(R.id.sortPriceText).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.grs_666666
            )
        )

        // sortType changes only inside these branches, so an unknown type resets the tab styles
        // but keeps the previous sortType.
        when (type) {
            0 -> {
                sortType = 0
                findViewById<TextView>(R.id.sortAllText).typeface = Typeface.DEFAULT_BOLD
                findViewById<TextView>(R.id.sortAllText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_121212
                    )
                )
            }

            1 -> {
                sortType = 1
                findViewById<TextView>(R.id.sortSalesText).typeface = Typeface.DEFAULT_BOLD
                findViewById<TextView>(R.id.sortSalesText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_121212
                    )
                )
            }

            2 -> {
                findViewById<TextView>(R.id.sortPriceText).typeface = Typeface.DEFAULT_BOLD
                findViewById<TextView>(R.id.sortPriceText).setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.grs_121212
                    )
                )
                sortType = 2
            }
        }
    }

    /**
     * showLoading (default true) swaps in the full loading layout, and showLoadingTwo keeps
     * results visible under resultLoadingLayout. The page argument shadows the field, and the
     * field is updated only after a successful reply.
     */
    private fun searchGoods(page: Int, showLoading: Boolean = true, showLoadingTwo: Boolean = false) {
        httpScope({
            // Every search closes the keyboard and clears focus first, even when the keyword then
            // proves empty.
            hideKeyboardAndClearFocusInternal()
            val keyword = findViewById<EditText>(R.id.searchEdit).text.toString()
            // An empty keyword ends here, leaving history, list and layouts unchanged.
            if (TextUtils.isEmpty(keyword)) {
                return@httpScope
            }
            // A repeated keyword is moved to the newest position instead of being stored twice.
            if (historyRecords.contains(keyword)) {
                historyRecords.remove(keyword)
            }
            historyRecords.add(keyword)
            // Past 15 entries the oldest, at index 0, is dropped. For example, adding a 16th
            // keyword removes the first one.
            if (historyRecords.size > 15) {
                historyRecords.removeAt(0)
            }
            renderHistoryKeywords()
            if (showLoading) {
                findViewById<LinearLayout>(R.id.defaultLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.resultLoadingLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_search_result).visibility = View.GONE
            }
            if (showLoadingTwo) {
                findViewById<LinearLayout>(R.id.defaultLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.resultLoadingLayout).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_search_result).visibility = View.VISIBLE
            }
            // The request asks for 20 items per page, with the current platform, sortType, and
            // couponOnly sent as 1 or 0.
            val result = ApiClient.createService(ApiService::class.java)
                .searchGoods(page, 20, keyword, platform, sortType, if (couponOnly) 1 else 0)
                .await()
            // The first page clears the list before the result code is checked, so a failed first
            // page leaves the list empty and shows the empty layout.
            if (page == 1) {
                goodsList.clear()
            }
            if (result.code == 0) {
                goodsList.addAll(result.data)
                this@GoodsSearchActivity.page = page
            } else {
                // Only failures on later pages show the server message. A failed first page just
                // shows the empty state.
                if (page != 1) {
                    ToastUtil.show(result.msg)
                }
            }
            // An empty result on platform 2 offers a popup. It asks for login when no UserBean is
            // stored, or for authorisation when pdd_auth is 0.
            if (goodsList.isEmpty()) {
                findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
                if (platform == 2){
                    val userObj = SpHelper.getObject(this, "user")
                    if (userObj !is UserBean){
                        showPddAuthPopup(true)
                    }else if (userObj.data.pdd_auth == 0){
                        showPddAuthPopup(false)
                    }
                }
            } else {
                findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
            }
            // Whatever loading mode was used, the request ends with the result area visible and
            // both loading layouts hidden.
            findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.resultLoadingLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_search_result).visibility = View.VISIBLE
            adapter.notifyDataSetChanged()
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloads the first page from scratch whenever pddAuthPending is true on return
        // to this screen.
        if (pddAuthPending) {
            page = 1
            searchGoods(1)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // History is saved here only, so changes made during this session reach storage when the
        // activity is destroyed.
        SpHelper.putObject(this, "historyRecordList", historyRecords)
    }

    /**
     * Shows a centred, focusable 264 × 275 dp popup. Its button leads either to login, with
     * request code 100, or to openPddAuth, and it dismisses the popup in both cases.
     */
    private fun showPddAuthPopup(needLogin: Boolean) {
        val popup = PopupHelper.PopupBuilder(this)
            .layout(R.layout.pop_pdd_auth)
            .dimAmount(0.3f)
            .size(DensityUtils.dp2px(this, 264f), DensityUtils.dp2px(this, 275f))
            .focusable(true)
            .onInflate { view, _, popupWindow ->
                view.findViewById<TextView>(R.id.tv_auth).setOnClickListener {
                    if (needLogin){
                        startActivityForResult(Intent(this, LoginActivity::class.java), 100)
                    }else{
                        openPddAuth()
                    }
                    popupWindow.dismiss()
                }
            }
            .build()

        popup.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a successful login from the popup, a stored UserBean with pdd_auth 0 goes straight
        // to authorisation. In every other case the first page is searched again.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            val userObj = SpHelper.getObject(this, "user")
            if (userObj is UserBean && userObj.data.pdd_auth == 0){
                openPddAuth()
            }else{
                page = 1
                searchGoods(1)
            }
        }
    }

    /**
     * Called at the start of every search. Clearing focus also triggers the focus listener.
     */
    private fun hideKeyboardAndClearFocusInternal() {
        KeyboardUtils.hideSoftInput(this)
        findViewById<EditText>(R.id.searchEdit).clearFocus()
    }

    /**
     * requestFocus runs the focus listener, which restores the default layout. The cursor is then
     * placed after the last character of the current text.
     */
    private fun showKeyboardAndFocus() {
        KeyboardUtils.showSoftInput(findViewById<EditText>(R.id.searchEdit))
        findViewById<EditText>(R.id.searchEdit).requestFocus()
        findViewById<EditText>(R.id.searchEdit).setSelection(findViewById<EditText>(R.id.searchEdit).text.toString().length)
    }
}
