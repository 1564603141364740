/*
 * Builds the profile screen: it shows either a logged-out layout where nearly every entry opens
 * login, or the stored user's details, membership state and totals, then loads a set of shortcut
 * entries and a banner whose taps are routed by type. SpHelper holds the shared state: a saved
 * token decides which layout is drawn, and a saved UserBean supplies the shown fields. getUserInfo
 * fetches the user again on every resume, saves it and redraws. A sticky OrderBean event from
 * EventBus, received while the fragment is started, shows an order card with a countdown and a
 * share button. After a share, the saved orderData is checked again on each later resume until the
 * server reports the order done.
 */
package app.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.adapter.BannerImageAdapter
import api.ApiService
import app.base.BaseFragment
import util.SpHelper
import util.ToastUtil
import app.net.ApiClient
import net.httpScope
import app.util.ApiSigner
import app.util.TimeFormatter
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import coil.load
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.TimeUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.activity.CustomerServiceActivity
import com.elvozo.guoransheng.activity.DouYinGoodsActivity2
import com.elvozo.guoransheng.activity.GoodsCollectActivity
import com.elvozo.guoransheng.activity.GoodsDetailActivity
import com.elvozo.guoransheng.activity.IncomeActivity
import com.elvozo.guoransheng.activity.LoginActivity
import com.elvozo.guoransheng.activity.MemberPayActivity
import com.elvozo.guoransheng.activity.MemberSubsidyGoodActivity
import com.elvozo.guoransheng.activity.MemberYanXuan
import com.elvozo.guoransheng.activity.MsgActivity
import com.elvozo.guoransheng.activity.OfficialGoodActivity
import com.elvozo.guoransheng.activity.OrderActivity
import com.elvozo.guoransheng.activity.RedPacketActivity
import com.elvozo.guoransheng.activity.SettingActivity
import com.elvozo.guoransheng.activity.SqkRecordActivity
import com.elvozo.guoransheng.activity.WebActivity
import com.elvozo.guoransheng.activity.YiYuanActivity
import com.elvozo.guoransheng.bean.ActivityBean
import com.elvozo.guoransheng.bean.BannerBean
import com.elvozo.guoransheng.bean.FunBean
import com.elvozo.guoransheng.bean.OrderBean
import com.elvozo.guoransheng.bean.UserBean
import com.mob.MobSDK
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import de.hdodenhof.circleimageview.CircleImageView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.await

/**
 * Every view lookup goes through requireView, which throws when the fragment has no view, so each
 * method here relies on running while the view exists.
 */
class MyFragment : BaseFragment() {
    /**
     * Filled by getAllActivityList with five entries; onBannerClick looks entries up by their
     * title text to get the link for banner types 1, 2 and 3, so until the list has loaded those
     * lookups find nothing and the click does nothing further.
     */
    private val funList = ArrayList<FunBean>()
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_my, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // First draw once the view exists; getUserInfo calls updateView again whenever a user
        // fetch ends, whatever its result.
        updateView()
    }

    @SuppressLint("SetTextI18n")
    private fun updateView() {
        // Sizes the spacer to the status bar height so the content below starts under the bar.
        requireView().findViewById<LinearLayout>(R.id.ll_status_bar).layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            BarUtils.getStatusBarHeight()
        )
        // TextUtils.isEmpty is true for both null and "", so a missing or empty saved token
        // selects the logged-out layout; the other branch expects a UserBean saved under "user".
        if (TextUtils.isEmpty(SpHelper.getString(requireContext(), "token"))) {
            // In the logged-out branch every entry except customer service opens LoginActivity.
            requireView().findViewById<ImageView>(R.id.iv_msg)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            requireContext(),
                            LoginActivity::class.java
                        )
                    )
                }
            requireView().findViewById<LinearLayout>(R.id.ll_setting)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            requireContext(),
                            LoginActivity::class.java
                        )
                    )
                }
            requireView().findViewById<CircleImageView>(R.id.iv_avatar).load(R.mipmap.ic_avatar)
            requireView().findViewById<CircleImageView>(R.id.iv_avatar)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            requireContext(),
                            LoginActivity::class.java
                        )
                    )
                }
            // Logged-out state: the login prompt and the normal member card are shown, while user
            // info, the super member card and the member tip are hidden.
            requireView().findViewById<LinearLayout>(R.id.ll_login)
                .visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_login)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            requireContext(),
                            LoginActivity::class.java
                        )
                    )
                }
            requireView().findViewById<ConstraintLayout>(R.id.cl_user_info).visibility =
                View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.cl_super_member).visibility =
                View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.cl_normal_member).visibility =
                View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.cl_member_tip).visibility =
                View.GONE
            // Both totals show fixed zero amounts because there is no user data to sum.
            requireView().findViewById<TextView>(R.id.tv_coupon_total).text =
                String.format("0.00元")
            requireView().findViewById<TextView>(R.id.tv_commission_total).text =
                String.format("0.00元")
            requireView().findViewById<LinearLayout>(R.id.ll_member_pay)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            requireContext(),
                            LoginActivity::class.java
                        )
                    )
                }
            requireView().findViewById<TextView>(R.id.tv_income)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            requireContext(),
                            LoginActivity::class.java
                        )
                    )
                }
            requireView().findViewById<ImageView>(R.id.iv_income).setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        LoginActivity::class.java
                    )
                )
            }
            requireView().findViewById<LinearLayout>(R.id.ll_order).setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        LoginActivity::class.java
                    )
                )
            }
            requireView().findViewById<LinearLayout>(R.id.ll_red_packet).setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        LoginActivity::class.java
                    )
                )
            }
            requireView().findViewById<LinearLayout>(R.id.ll_collect).setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        LoginActivity::class.java
                    )
                )
            }
            // Customer service opens the same screen in both branches, so it needs no login.
            requireView().findViewById<LinearLayout>(R.id.ll_customer_service).setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        CustomerServiceActivity::class.java
                    )
                )
            }
        } else {
            // setOnClickListener keeps one listener per view, so this branch replaces any login
            // listeners left from an earlier logged-out draw.
            requireView().findViewById<ImageView>(R.id.iv_msg)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            requireContext(),
                            MsgActivity::class.java
                        )
                    )
                }
            requireView().findViewById<LinearLayout>(R.id.ll_setting)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            requireContext(),
                            SettingActivity::class.java
                        )
                    )
                }
            // The cast requires the object saved under "user" to be a UserBean; getUserInfo saves
            // one whenever its fetch returns code 0.
            val user = SpHelper.getObject(requireContext(), "user") as UserBean
            // An empty or null avatar value falls back to the bundled default image.
            if (TextUtils.isEmpty(user.data.avatar)) {
                requireView().findViewById<CircleImageView>(R.id.iv_avatar)
                    .load(R.mipmap.ic_avatar)
            } else {
                requireView().findViewById<CircleImageView>(R.id.iv_avatar).load(user.data.avatar)

            }
            requireView().findViewById<CircleImageView>(R.id.iv_avatar)
                .setOnClickListener {

                }
            requireView().findViewById<LinearLayout>(R.id.ll_login)
                .visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.cl_user_info)
                .visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_nickname).text = user.data.nickname
            // Fills the %s placeholder with the user's grs_id.
            requireView().findViewById<TextView>(R.id.tv_grs_id).text =
                String.format("优享号：%s", user.data.grs_id)

            // member_time is handled as seconds: multiplying by 1000L gives a Long millisecond
            // value that can be compared with currentTimeMillis.
            Log.e("initView", (user.data.member_time * 1000L).toString())
            Log.e("initView", System.currentTimeMillis().toString())
            // Membership counts as active only while the expiry is strictly later than now; an
            // expiry equal to now or earlier draws the normal member card.
            if (user.data.member_time * 1000L > System.currentTimeMillis()) {
                requireView().findViewById<ConstraintLayout>(R.id.cl_super_member)
                    .visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.cl_normal_member)
                    .visibility = View.GONE
                // The expiry is shown as a year-month-day date through TimeUtils.
                requireView().findViewById<TextView>(R.id.tv_member_expire).text =
                    String.format(
                        "超级会员至 %s", TimeUtils.millis2String(
                            user.data.member_time * 1000L,
                            "yyyy-MM-dd"
                        )
                    )

                requireView().findViewById<ImageView>(R.id.iv_member_icon).load(R.mipmap.ic_huiyuan_kaitong)

                requireView().findViewById<TextView>(R.id.tv_member_level).text = "超级会员"
                requireView().findViewById<TextView>(R.id.tv_member_level)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.grs_FFDF24))
                // The super and normal cards have separate balance and record views, so each
                // branch fills only its own; %.2f rounds to two places, e.g. 3.5 shows as "3.50".
                requireView().findViewById<TextView>(R.id.tv_member_sqk_balance).text =
                    String.format("%.2f", user.data.sqk_balance)
                requireView().findViewById<TextView>(R.id.tv_member_sqk_record)
                    .setOnClickListener {
                        startActivity(
                            Intent(
                                requireContext(),
                                SqkRecordActivity::class.java
                            )
                        )
                    }
            } else {
                // Normal card: shown together with the member tip, while the super card is hidden.
                requireView().findViewById<ConstraintLayout>(R.id.cl_super_member)
                    .visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.cl_normal_member)
                    .visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.cl_member_tip)
                    .visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.iv_member_icon).load(R.mipmap.ic_huiyuan)
                requireView().findViewById<TextView>(R.id.tv_member_level).text = "普通会员"
                requireView().findViewById<TextView>(R.id.tv_member_level)
                    .setTextColor(ContextCompat.getColor(requireContext(), R.color.grs_BBC1C6))
                requireView().findViewById<TextView>(R.id.tv_sqk_balance).text =
                    String.format("%.2f", user.data.sqk_balance)
                requireView().findViewById<TextView>(R.id.tv_sqk_record)
                    .setOnClickListener {
                        startActivity(
                            Intent(
                                requireContext(),
                                SqkRecordActivity::class.java
                            )
                        )
                    }
            }
            // The coupon total is the sum of the three coupon fields, e.g. 1.2 + 0.35 + 0 formats
            // as "1.55元".
            requireView().findViewById<TextView>(R.id.tv_coupon_total).text =
                String.format(
                    "%.2f元",
                    user.data.tb_coupon + user.data.pdd_coupon + user.data.jd_coupon
                )
            requireView().findViewById<TextView>(R.id.tv_commission_total).text =
                String.format("%.2f元", user.data.all_commission)
            requireView().findViewById<LinearLayout>(R.id.ll_member_pay)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            requireContext(),
                            MemberPayActivity::class.java
                        )
                    )
                }
            // Both the member pay entry and the super member card open the payment screen.
            requireView().findViewById<ConstraintLayout>(R.id.cl_super_member)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            requireContext(),
                            MemberPayActivity::class.java
                        )
                    )
                }
            requireView().findViewById<TextView>(R.id.tv_income).setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        IncomeActivity::class.java
                    )
                )
            }
            requireView().findViewById<ImageView>(R.id.iv_income).setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        IncomeActivity::class.java
                    )
                )
            }
            requireView().findViewById<LinearLayout>(R.id.ll_order).setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        OrderActivity::class.java
                    )
                )
            }
            requireView().findViewById<LinearLayout>(R.id.ll_red_packet).setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        RedPacketActivity::class.java
                    )
                )
            }
            requireView().findViewById<LinearLayout>(R.id.ll_collect).setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        GoodsCollectActivity::class.java
                    )
                )
            }
            requireView().findViewById<LinearLayout>(R.id.ll_customer_service).setOnClickListener {
                startActivity(
                    Intent(
                        requireContext(),
                        CustomerServiceActivity::class.java
                    )
                )
            }
        }
        // This runs in both branches, so every updateView call, including each one made by
        // getUserInfo, requests the activity list and then the banner again.
        getAllActivityList()
    }


    override fun onResume() {
        super.onResume()
        // Each resume refetches the user, so the screen reflects changes made on other screens.
        getUserInfo()
        // orderData is set only by the share click and cleared by fetchOrderItem once the order is
        // reported done, so this check repeats on every resume until then.
        orderData?.let {
            fetchOrderItem(it)
        }
    }

    /**
     * Only one countdown exists at a time: hasPdOrder cancels the old timer before making a new
     * one, and onDestroy cancels the last.
     */
    private var countDownTimer: CountDownTimer? = null


    override fun onDestroy() {
        super.onDestroy()
        // Stops the ticks so the timer does not keep updating the fragment's views after
        // destruction.
        countDownTimer?.cancel()
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts from onStart to onStop; because the subscriber is sticky, the last
        // posted OrderBean is delivered again on each register, so the order card is redrawn every
        // time the fragment starts.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * On code 0 the fetched user and its token overwrite the saved ones before the redraw; on any
     * other code the screen is redrawn from whatever is already saved.
     */
    private fun getUserInfo() {
        httpScope(
            this@MyFragment,
            {
                var bean: UserBean = ApiClient.createService(ApiService::class.java).getUserInfo().await()
                if (bean.code == 0) {
                    SpHelper.putObject(requireContext(), "user", bean)
                    SpHelper.putString(requireContext(), "token", bean.data.token)
                    updateView()
                } else {
                    updateView()
                }
            }
        )
    }

    /**
     * On success funList is rebuilt from scratch; the first three entries take their url from
     * data[0], data[1] and data[2], so the response must hold at least three items, and the last
     * two entries have empty urls.
     */
    private fun getAllActivityList() {
        httpScope(this@MyFragment, {
            val bean: ActivityBean = ApiClient.createService(ApiService::class.java).getActivityList().await()
            if (bean.code == 0) {
                funList.clear()
                funList.addAll(
                    listOf(
                        FunBean(R.mipmap.ic_hb, "外卖红包", bean.data[0].url),
                        FunBean(R.mipmap.ic_tm, "天猫超市", bean.data[1].url),
                        FunBean(R.mipmap.ic_bt, "百亿补贴", bean.data[2].url),
                        FunBean(R.mipmap.ic_douying, "抖音好物", ""),
                        FunBean(R.mipmap.ic_gengduo, "生活馆", ""),
                    )
                )
                // The banner is requested only after the activity list loads successfully, so a
                // failed list fetch also leaves the banner unloaded.
                requestBannerList(false)
            }
        }
        )
    }


    /**
     * isShowPop is passed unchanged as the last argument of httpScope; this file always passes
     * false.
     */
    private fun requestBannerList(isShowPop: Boolean) {
        httpScope(this@MyFragment, {
            val bannerBean: BannerBean =
                ApiClient.createService(ApiService::class.java).getBannerList(2).await()
            if (bannerBean.code == 0) {
                // Each successful load shows the banner and gives it a new adapter with the
                // fetched items; the lifecycle observer is tied to the host activity.
                requireView().findViewById<Banner<BannerBean.Data, BannerImageAdapter>>(R.id.banner).setVisibility(View.VISIBLE)
                requireView().findViewById<Banner<BannerBean.Data, BannerImageAdapter>>(R.id.banner)
                    .setAdapter(BannerImageAdapter(bannerBean.data))
                requireView().findViewById<Banner<BannerBean.Data, BannerImageAdapter>>(R.id.banner)
                    .addBannerLifecycleObserver(requireActivity())
                requireView().findViewById<Banner<BannerBean.Data, BannerImageAdapter>>(R.id.banner)
                    .setIndicator(CircleIndicator(requireContext()))
                // The clicked item is cast back to BannerBean.Data and routed by its type; the
                // position is not used.
                requireView().findViewById<Banner<BannerBean.Data, BannerImageAdapter>>(R.id.banner)
                    .setOnBannerListener { data, position ->
                        onBannerClick(data as BannerBean.Data)
                    }
            }
        }, isShowPop)
    }

    /**
     * The types listed in the comment below map one to one onto the if blocks that follow.
     */
    private fun onBannerClick(data: BannerBean.Data) {
        //0网页 1外卖红包小程序 2天猫超市 3百亿补贴 4抖音好物 5生活馆 6补贴商品 7官方自营商品 8严选 9签到神单 10一元购 11商品识别 12开通会员
        if (data.type == 1 || data.type == 2 || data.type == 3 || data.type == 5 || data.type == 12) {
            val user = SpHelper.getObject(requireContext(), "user")
            if (user !is UserBean) {
                startActivity(
                    Intent(
                        requireContext(),
                        LoginActivity::class.java
                    )
                )
                return
            }
        }
        // The type checks are separate ifs, not else-ifs; each type matches one block only, and a
        // type outside 0 to 12 does nothing.
        if (data.type == 0) {
            startActivity(
                Intent(
                    requireContext(),
                    WebActivity::class.java
                ).putExtra("title", data.title).putExtra("url", data.content)
            )
        }
        // Type 1 finds the entry by its title and shares through WeChat, passing the entry's url
        // as the mini-program user name.
        if (data.type == 1) {
            for (item in funList) {
                if (item.title == "外卖红包") {
                    var wechat = ShareSDK.getPlatform(Wechat.NAME)
                    // If the platform lookup returns null, the policy consent is submitted as
                    // granted and the lookup is repeated.
                    if (wechat == null) {
                        MobSDK.submitPolicyGrantResult(true, null)
                        wechat = ShareSDK.getPlatform(Wechat.NAME)
                    }
                    val sp = Platform.ShareParams()
                    sp.shareType = 12
                    sp.wxUserName = item.url
                    sp.wxMiniProgramType = 0
                    wechat.share(sp)
                    break
                }
            }
        }
        if (data.type == 2) {
            // Tmall and the subsidy link also need a relation_id. Without one, the click stops at
            // showTbAuthPopup.
            val user = SpHelper.getObject(requireContext(), "user") as UserBean
            if (TextUtils.isEmpty(user.data.relation_id)) {
                (requireActivity() as MyBaseActivity).showTbAuthPopup()
                return
            }
            // Once relation_id is present, the url of the entry with the matching title is handed
            // to the host activity, which must be a MyBaseActivity for the cast to succeed.
            for (item in funList) {
                if (item.title == "天猫超市") {
                    (requireActivity() as MyBaseActivity).openTaobaoAuth(item.url)
                    break
                }
            }
        }
        // Same flow as type 2, using the third shortcut entry.
        if (data.type == 3) {
            val user = SpHelper.getObject(requireContext(), "user") as UserBean
            if (TextUtils.isEmpty(user.data.relation_id)) {
                (requireActivity() as MyBaseActivity).showTbAuthPopup()
                return
            }
            for (item in funList) {
                if (item.title == "百亿补贴") {
                    (requireActivity() as MyBaseActivity).openTaobaoAuth(item.url)
                    break
                }
            }
        }
        // Types 4, 6, 7, 8 and 10 simply open their screens, with no login check.
        if (data.type == 4) {
            startActivity(Intent(requireContext(), DouYinGoodsActivity2::class.java))
        }

        // Type 5 signs a parameter map of the username, a distribution code and the current time
        // in milliseconds; ApiSigner.sign returns the query string appended after "?", so the
        // signed text changes on every click.
        if (data.type == 5) {
            val user = SpHelper.getObject(requireContext(), "user") as UserBean
            var map = mapOf(
                "machine_code" to user.data.username,
                "distribution_code" to "YOUR_DISTRIBUTION_CODE",
                "timestamp" to System.currentTimeMillis().toString(),
            )
            val signUrl: String = ApiSigner.sign(map)
            startActivity(
                Intent(requireContext(), WebActivity::class.java).putExtra(
                    "title",
                    "生活馆"
                ).putExtra("url", "https://tq.jfshou.cn/seller/app/classify?${signUrl}")
            )
        }
        if (data.type == 6) {
            startActivity(Intent(requireContext(), MemberSubsidyGoodActivity::class.java))

        }
        if (data.type == 7) {
            startActivity(Intent(requireContext(), OfficialGoodActivity::class.java))

        }
        if (data.type == 8) {
            startActivity(Intent(requireContext(), MemberYanXuan::class.java))
        }
        // The address is built by plain concatenation, so baseUrl must end with "/"; with
        // apiVersion "v1" the path after baseUrl is "api/v1.h5/signRepack".
        if (data.type == 9) {
            startActivity(
                Intent(
                    requireContext(),
                    WebActivity::class.java
                ).putExtra("title", "签到神单").putExtra(
                    "url",
                    ApiClient.baseUrl + "api/" + ApiClient.apiVersion + ".h5" + "/signRepack"
                )
            )
        }
        if (data.type == 10) {
            startActivity(Intent(requireContext(), YiYuanActivity::class.java))
        }
        // Type 11 uses the banner's content field as the text to look up.
        if (data.type == 11) {
            recognise(data.content)
        }
        if (data.type == 12) {
            startActivity(Intent(requireContext(), MemberPayActivity::class.java))
        }
    }


    /**
     * Sends the text for server lookup; on code 0 the first returned item is passed as the "item"
     * extra to the detail screen, otherwise a toast says the product does not exist.
     */
    private fun recognise(content: String) {
        httpScope(this, {
            val bean = ApiClient.createService(ApiService::class.java).recogniseGoods(content).await()
            if (bean.code == 0) {
                val intent = Intent(requireContext(), GoodsDetailActivity::class.java)
                intent.putExtra(
                    "item",
                    bean.data[0]
                )
                startActivity(intent)
            } else {
                ToastUtil.show("商品不存在")
            }
        })
    }

    /**
     * The order last shared from the card; fetchOrderItem reads it on resume and sets it back to
     * null once the order is reported done.
     */
    private var orderData: OrderBean.Data? = null

    @SuppressLint("SetTextI18n")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun hasPdOrder(orderBean: OrderBean) {
        // Runs on the main thread; a non-zero code hides the order card and stops.
        if (orderBean.code != 0) {
            requireView().findViewById<RelativeLayout>(R.id.rl_pd_order)
                .visibility = View.GONE
            return
        }
        val data = orderBean.data[0]
        // The deadline is the pay time plus 24 × 60 × 60 × 1000 = 86,400,000 ms. For an order paid
        // 10 hours ago the remaining time is 14 hours, or 50,400,000 ms, and the card is shown;
        // for one paid 25 hours ago the remaining time is negative and the card is hidden.
        val timeOut = TimeUtils.string2Millis(data.goods_pay_time) + (24 * 60 * 60 * 1000)
        val time = timeOut - System.currentTimeMillis()
        if (time > 0) {
            requireView().findViewById<RelativeLayout>(R.id.rl_pd_order)
                .visibility = View.VISIBLE

            requireView().findViewById<ImageView>(R.id.iv_goods_pic).load(data.goods_pic)
            // The previous timer is cancelled first so two timers never write to the same
            // countdown text.
            countDownTimer?.cancel()
            // Ticks every 1000 ms over the remaining time; each tick writes the remaining
            // milliseconds formatted by TimeFormatter.
            countDownTimer = object : CountDownTimer(time, 1000) {
                @SuppressLint("SetTextI18n")
                override fun onTick(millisUntilFinished: Long) {
                    requireView().findViewById<TextView>(R.id.tv_countdown).text =
                        TimeFormatter.format(millisUntilFinished)
                }

                override fun onFinish() {

                }
            }
            countDownTimer?.start()
            // The share works only with a saved UserBean, otherwise the click does nothing. It
            // records orderData for the resume check, shares a link carrying the goods id,
            // platform and the user's grs_id, and then reports the share through updatePdStatus.
            requireView().findViewById<TextView>(R.id.tv_share)
                .setOnClickListener {
                    val user = SpHelper.getObject(requireContext(), "user")
                    if (user is UserBean) {
                        orderData = data
                        val url =
                            ("https://h5.app.example/?goodsId=" + data.goods_id + "&platform=" + data.goods_platform + "&grsId=" + user.data.grs_id)
                        (requireActivity() as MyBaseActivity).shareToWechat(
                            "马上帮我点一下，免pin单",
                            data.goods_title,
                            data.goods_pic,
                            url
                        )
                        updatePdStatus(data)
                    }
                }
            // The link to more goods is set only while the card is shown.
            requireView().findViewById<TextView>(R.id.tv_more_goods)
                .setOnClickListener {
                    startActivity(
                        Intent(
                            requireContext(),
                            MemberSubsidyGoodActivity::class.java
                        )
                    )
                }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_pd_order)
                .visibility = View.GONE
        }

    }

    /**
     * Queries the order by id and platform; when the first returned item has pd == 1, orderData is
     * cleared and a toast confirms it. Otherwise orderData stays set and is checked again on the
     * next resume.
     */
    private fun fetchOrderItem(data: OrderBean.Data) {
        httpScope(this@MyFragment, {
            val bean =
                ApiClient.createService(ApiService::class.java).getOrderItem(orderId = data.id, platform = data.goods_platform)
                    .await()
            if (bean.code == 0) {
                if (bean.data[0].pd == 1) {
                    orderData = null
                    ToastUtil.show("分享成功，该订单已免拼")
                }
            }
        })
    }

    /**
     * Reports the share for this order; the response is awaited but not read.
     */
    private fun updatePdStatus(data: OrderBean.Data) {
        httpScope(this@MyFragment, {
            ApiClient.createService(ApiService::class.java).updatePdStatus(orderId = data.id, platform = data.goods_platform)
                .await()
        })
    }
}
