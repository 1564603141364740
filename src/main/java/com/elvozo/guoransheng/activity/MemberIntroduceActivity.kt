/*
 * Shows a membership page: a sideways list of five fixed perks, a member card or an open button,
 * and a bottom popup with a pay button. Which block shows depends on whether the cached user's
 * member time lies in the future. initView builds the list, reads the cached user and posts a
 * polling timer that shows or hides the popup from the on-screen position of the visible block.
 * Each onResume fetches the user again, stores it and repeats the same branch on the views and the
 * popup label.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.blankj.utilcode.util.TimeUtils
import com.elvozo.guoransheng.R
import api.ApiService
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.PowerBean
import com.elvozo.guoransheng.bean.UserBean
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import app.net.ApiClient
import net.httpScope
import lib.base.core.util.DensityUtils
import util.SpHelper
import popup.PopupHelper
import retrofit2.await

class MemberIntroduceActivity : MyBaseActivity() {

    private lateinit var adapter: BaseRecyclerAdapter<PowerBean>
    private lateinit var popupWindow: PopupWindow
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Set by both initView and getUserInfo. The timer reads it to pick the block to measure, and
     * the popup reads it to pick its label.
     */
    private var isMember = false
    private var powerList = arrayListOf<PowerBean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_introduce)
        window.statusBarColor = ContextCompat.getColor(this, R.color.grs_FFDF24)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back)
            .setOnClickListener(this::onBackClick)
        powerList = arrayListOf(PowerBean(R.mipmap.ic_butiejiabei, "补贴加倍", "多补贴45%"),
            PowerBean(R.mipmap.ic_kuaisutixian, "快速提现", "周周都能提"),
            PowerBean(R.mipmap.ic_zhuanshukefu, "专属客服", "优先接待"),
            PowerBean(R.mipmap.ic_yuanbaoqitian, "延保7天", "万人团官保"),
            PowerBean(R.mipmap.ic_huiyuantuifei, "会员退费", "会员无忧"))
        // convert binds one PowerBean per row: the icon is loaded through Coil, then the title and
        // content text are set.
        adapter = object : BaseRecyclerAdapter<PowerBean>(this, powerList, R.layout.item_power) {
            override fun convert(helper: BaseViewHolder, item: PowerBean, position: Int) {
                (helper.getView(R.id.iv_icon) as ImageView)
                    .load(item.icon)
                helper.setText(R.id.tv_title, item.title)
                helper.setText(R.id.tv_content, item.content)
            }
        }
        findViewById<RecyclerView>(R.id.rv_power)
            .adapter = adapter
        // Horizontal and not reversed, so the five perks scroll sideways.
        findViewById<RecyclerView>(R.id.rv_power).layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.HORIZONTAL,
            false)

        // Without a cached UserBean the method stops here, so the nickname, the click listeners on
        // the two blocks, the popup and the timer are never set up.
        val user = SpHelper.getObject(this, "user") as? UserBean ?: return
        // member_time is in seconds and is scaled to milliseconds before comparing with the clock.
        // For example, 1,000 becomes 1,000,000 ms, which is already past, so the open-button
        // branch runs; 0 also lands there.
        if (user.data.member_time * 1000L > System.currentTimeMillis()) {
            isMember = true
            findViewById<LinearLayout>(R.id.ll_member_card).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_open_member).visibility = View.GONE
            // The expiry date is formatted as yyyy-MM-dd from the same millisecond value.
            findViewById<TextView>(R.id.tv_member_card_title).text =
                String.format("超级会员至 %s",
                    TimeUtils.millis2String(user.data.member_time * 1000L, "yyyy-MM-dd"))
            findViewById<ImageView>(R.id.iv_member_icon).load(R.mipmap.ic_huiyuan_kaitong)
            findViewById<ImageView>(R.id.iv_member_title)
                .setBackgroundResource(R.mipmap.ic_member_haochu_kaitong)
        } else {
            isMember = false
            findViewById<LinearLayout>(R.id.ll_member_card).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_open_member).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_member_icon).load(R.mipmap.ic_huiyuan)
            findViewById<ImageView>(R.id.iv_member_title)
                .setBackgroundResource(R.mipmap.ic_member_haochu_weikaitong)
        }
        findViewById<TextView>(R.id.tv_nickname).text = user.data.nickname
        findViewById<LinearLayout>(R.id.ll_member_card).setOnClickListener(this::onMemberCardClick)
        findViewById<LinearLayout>(R.id.ll_open_member).setOnClickListener(this::onMemberButtonClick)

        // Full width and 68 dp high. Its content view is bound through onPopupViewCreated.
        popupWindow = PopupHelper.PopupBuilder(this)
            .layout(R.layout.pop_open_menber)
            .size(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this, 68f))
            .outsideTouchable(false)
            .animationStyle(R.style.pop_anim_style)
            .onInflate(this::onPopupViewCreated)
            .build()
        // Posting to the decor view delays the start until the current message has run, so the
        // first tick measures views that have already been placed.
        window.decorView.post{
            startCountDown()
        }
    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onMemberCardClick(view: View) {
        startActivity(Intent(this, MemberPayActivity::class.java))
    }

    private fun onMemberButtonClick(view: View) {
        startActivity(Intent(this, MemberPayActivity::class.java))
    }

    /**
     * layoutResId and popup are not used; only the label and click of tv_open_member are bound.
     */
    private fun onPopupViewCreated(view: View, layoutResId: Int, popup: PopupWindow) {
        val tvOpenMember = view.findViewById<TextView>(R.id.tv_open_member)
        // Uses isMember as it is when the popup view is created; getUserInfo sets it again.
        tvOpenMember.text = if (isMember) "立即续费" else "立即开通"
        tvOpenMember.setOnClickListener(this::onOpenMemberClick)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onOpenMemberClick(view: View) {
        startActivity(Intent(this, MemberPayActivity::class.java))
    }

    private fun startCountDown() {
        // Both the length and the interval are 500 ms, so each run gives one tick right after
        // start and then finishes. onFinish starts it again, so the check repeats about every 500
        // ms until onDestroy cancels it.
        countDownTimer = object : CountDownTimer(500, 500) {
            override fun onTick(millisUntilFinished: Long) {
                // Receives the screen x at index 0 and the screen y at index 1, in pixels.
                val location = IntArray(2)
                if (isMember) {
                    findViewById<LinearLayout>(R.id.ll_member_card)
                        .getLocationOnScreen(location)
                } else {
                    findViewById<LinearLayout>(R.id.ll_open_member)
                        .getLocationOnScreen(location)
                }
                // Show the bottom popup while the visible member block sits above y = 214 px
                if (location[1] < 214) {
                    // Anchored to the bottom of the decor view with no offset. This call is made
                    // on every tick while the block stays above the limit.
                    popupWindow.showAtLocation(window.decorView,
                        Gravity.BOTTOM,
                        0,
                        0)
                } else {
                    popupWindow.dismiss()
                }
            }

            override fun onFinish() {
                countDownTimer.start()
            }
        }
        countDownTimer.start()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the page, including the first one after onCreate, so the shown
        // state is refreshed from the server whenever the request succeeds.
        getUserInfo()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the self-restarting timer so onTick no longer touches views of a destroyed
        // activity, and closes its popup. Neither exists without a cached user, or before the
        // posted start has run.
        if (::countDownTimer.isInitialized) countDownTimer.cancel()
        if (::popupWindow.isInitialized) popupWindow.dismiss()
    }

    /**
     * Runs inside httpScope tied to this activity, with onError set to null. Only a response with
     * code 0 changes anything.
     */
    private fun getUserInfo() {
        httpScope(this, {
            val apiService = ApiClient.createService(ApiService::class.java)
            val result = apiService.getUserInfo()
            val userBean = result.await()
            if (userBean.code == 0) {
                // Stores the fresh user under "user", the key initView reads, and stores its token
                // under "token".
                SpHelper.putObject(this@MemberIntroduceActivity, "user", userBean)
                SpHelper.putString(this@MemberIntroduceActivity, "token", userBean.data.token)
                // Same check and view changes as in initView, but using the freshly fetched
                // member_time.
                if (userBean.data.member_time * 1000L > System.currentTimeMillis()) {
                    isMember = true
                    findViewById<LinearLayout>(R.id.ll_member_card).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_open_member).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_member_card_title).text =
                        String.format("超级会员至 %s",
                            TimeUtils.millis2String(userBean.data.member_time * 1000L, "yyyy-MM-dd"))
                    findViewById<ImageView>(R.id.iv_member_icon)
                        .load(R.mipmap.ic_huiyuan_kaitong)
                    findViewById<ImageView>(R.id.iv_member_title)
                        .setBackgroundResource(R.mipmap.ic_member_haochu_kaitong)
                } else {
                    isMember = false
                    findViewById<LinearLayout>(R.id.ll_member_card).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_open_member).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_member_icon)
                        .load(R.mipmap.ic_huiyuan)
                    findViewById<ImageView>(R.id.iv_member_title)
                        .setBackgroundResource(R.mipmap.ic_member_haochu_weikaitong)
                }
                // The popup's label follows the refreshed state too.
                if (::popupWindow.isInitialized) popupWindow.contentView.findViewById<TextView>(R.id.tv_open_member)
                    .text = if (isMember) "立即续费" else "立即开通"
            }
        }, onError = null)
    }
}
