/*
 * Shows the membership purchase screen: a two-page status banner, a grid of eight privilege tiles,
 * a horizontal list of price plans fetched from the server, and a pay button that starts an Alipay
 * or WeChat Pay order for the chosen plan. All setup runs in one httpScope block, so the plan list
 * can be awaited before the price adapter, default selection and pay label are built. The fields
 * selectedIndex, prizeList and powerList are shared by that setup, the adapters' convert calls,
 * the page and click listeners, and the two launch methods. The power adapter must be assigned
 * before the user first swipes the banner, because the page listener refreshes it.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.MemberStatusBannerAdapter
import api.ApiService
import listener.OnItemClickListener
import app.net.ApiClient
import net.httpScope
import recycler.BaseRecyclerAdapter
import recycler.BaseViewHolder
import util.SpHelper
import util.ToastUtil
import coil.load
import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.TimeUtils
import com.blankj.utilcode.util.BarUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.MemberListBean
import com.elvozo.guoransheng.bean.MemberStatusBean
import com.elvozo.guoransheng.bean.PowerBean
import com.elvozo.guoransheng.bean.UserBean
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.youth.banner.Banner
import com.youth.banner.listener.OnPageChangeListener
import com.youth.banner.transformer.AlphaPageTransformer
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.Dispatchers
import retrofit2.await

/**
 * Keeps the chosen plan index and both adapter-backed lists as fields, so listeners and pay
 * launchers read their current values at call time rather than values captured during setup.
 */
class MemberPayActivity: MyBaseActivity() {
    /**
     * Index into prizeList of the highlighted plan. It starts at 0, is moved by the
     * default-selection rule and by row clicks, and is checked against the list size before any
     * order is requested.
     */
    private var selectedIndex=0
    /**
     * Created and registered in initView before any pay click can reach launchWxPay, which sends
     * its payment request through it.
     */
    private lateinit var mWXApi: IWXAPI
    private lateinit var adapter: BaseRecyclerAdapter<PowerBean>
    private lateinit var prizeAdapter: BaseRecyclerAdapter<MemberListBean.Data>
    private var prizeList: ArrayList<MemberListBean.Data> = arrayListOf()
    private var powerList: ArrayList<PowerBean> = arrayListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_pay)
        // With the status bar transparent, content would sit under it, so ll_top is later given
        // exactly the status bar height as a spacer.
        BarUtils.transparentStatusBar(this)
        initView()
    }

    private fun initView() {
        // The WeChat API is set up synchronously, outside the httpScope block, ahead of any view
        // wiring.
        mWXApi = WXAPIFactory.createWXAPI(this, null)
        mWXApi.registerApp("YOUR_WECHAT_APP_ID")
        // The block is suspending because getMemberList is awaited partway through. The price
        // adapter, default selection and pay label all depend on that result, so they come after
        // it.
        httpScope({
            //返回
            findViewById<ImageView>(R.id.iv_back).setOnClickListener {
                finish()
            }
            //点击文字切换支付方式
            findViewById<TextView>(R.id.tv_alipay).setOnClickListener {
                findViewById<CheckBox>(R.id.cb_alipay).isChecked=true
                findViewById<CheckBox>(R.id.cb_wechat).isChecked=false
            }
            findViewById<TextView>(R.id.tv_wechat).setOnClickListener {
                findViewById<CheckBox>(R.id.cb_alipay).isChecked=false
                findViewById<CheckBox>(R.id.cb_wechat).isChecked=true
            }
            // A click first toggles the checkbox, and then each listener forces both states.
            // Clicking an already checked box therefore leaves it checked, and after any click the
            // two methods stay mutually exclusive.
            findViewById<CheckBox>(R.id.cb_alipay).setOnClickListener {
                findViewById<CheckBox>(R.id.cb_alipay).isChecked=true
                findViewById<CheckBox>(R.id.cb_wechat).isChecked=false
            }
            findViewById<CheckBox>(R.id.cb_wechat).setOnClickListener {
                findViewById<CheckBox>(R.id.cb_alipay).isChecked=false
                findViewById<CheckBox>(R.id.cb_wechat).isChecked=true
            }

            val headHeight =BarUtils.getStatusBarHeight()
            findViewById<LinearLayout>(R.id.ll_top).layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headHeight)
            val user = SpHelper.getObject(this@MemberPayActivity, "user") as UserBean
            // member_time is treated as seconds and multiplied by 1000 to compare with the
            // millisecond clock, so 1,700,000,000 becomes 1,700,000,000,000 ms. A later value
            // counts as an active membership: it gets the banner with the expiry date, formatted
            // as yyyy-MM-dd, and opens on page 1. Otherwise the banner opens on page 0.
            if (user.data.member_time * 1000 > System.currentTimeMillis()) {
                findViewById<Banner<MemberStatusBean, MemberStatusBannerAdapter>>(R.id.banner).setAdapter(MemberStatusBannerAdapter(arrayListOf(MemberStatusBean(R.mipmap.ic_member_open, "当前高于该等级", R.color.grs_888888), MemberStatusBean(R.mipmap.ic_member_open1, "${TimeUtils.millis2String(user.data.member_time.toLong() * 1000, "yyyy-MM-dd")}到期", R.color.grs_69591D))))
                findViewById<Banner<MemberStatusBean, MemberStatusBannerAdapter>>(R.id.banner).setCurrentItem(1, true)
            } else {
                findViewById<Banner<MemberStatusBean, MemberStatusBannerAdapter>>(R.id.banner).setAdapter(MemberStatusBannerAdapter(arrayListOf(MemberStatusBean(R.mipmap.ic_member_no_open, "", R.color.grs_888888), MemberStatusBean(R.mipmap.ic_member_no_open1, "还未开通超级会员", R.color.grs_69591D))))
                findViewById<Banner<MemberStatusBean, MemberStatusBannerAdapter>>(R.id.banner).setCurrentItem(0, true)
            }
            findViewById<Banner<MemberStatusBean, MemberStatusBannerAdapter>>(R.id.banner).addBannerLifecycleObserver(this@MemberPayActivity)
            findViewById<Banner<MemberStatusBean, MemberStatusBannerAdapter>>(R.id.banner).isAutoLoop(false)
            findViewById<Banner<MemberStatusBean, MemberStatusBannerAdapter>>(R.id.banner).setBannerGalleryEffect(20, 10)
            findViewById<Banner<MemberStatusBean, MemberStatusBannerAdapter>>(R.id.banner).addPageTransformer(AlphaPageTransformer())
            findViewById<Banner<MemberStatusBean, MemberStatusBannerAdapter>>(R.id.banner).setOnBannerListener { data, position ->

            }
            findViewById<Banner<MemberStatusBean, MemberStatusBannerAdapter>>(R.id.banner).addOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Rebuilds the privileges for the selected page. On page 1 all eight are shown at
                // alpha 1.0; on any other page the last six are dimmed to 0.3, which convert turns
                // into a lock icon.
                override fun onPageSelected(position: Int) {
                    Log.e("onPageSelected", "${position}")
                    // The list object held by the field is cleared and refilled, not replaced,
                    // because that object is the one passed to the power adapter, and
                    // notifyDataSetChanged only redraws from it.
                    powerList.clear()
                    if (position == 1) {
                        powerList.addAll(arrayListOf(
                            PowerBean(R.mipmap.ic_powr_xiadanbutie, "下单补贴", "单单享补贴", 1.0f),
                            PowerBean(R.mipmap.ic_powr_tiantianshajia, "天天杀价", "杀价更实惠", 1.0f),
                            PowerBean(R.mipmap.ic_powr_miandantequan, "免拼特权", "购物拿最高补贴", 1.0f),
                            PowerBean(R.mipmap.ic_powr_zhuanshukefu, "专属客服", "享VIP专线", 1.0f),
                            PowerBean(R.mipmap.ic_powr_huiyuanbutie, "会员补贴", "五折天天领", 1.0f),
                            PowerBean(R.mipmap.ic_powr_huiyuanyanxuan, "会员严选", "享售后无忧", 1.0f),
                            PowerBean(R.mipmap.ic_powr_guangfangzhibao, "官方质保", "严重质量享免单", 1.0f),
                            PowerBean(R.mipmap.ic_powr_daimaidaixuan, "代买代选", "选择困难症福利", 1.0f)))
                    } else {
                        powerList.addAll(arrayListOf(
                            PowerBean(R.mipmap.ic_powr_xiadanbutie, "下单补贴", "单单享补贴", 1.0f),
                            PowerBean(R.mipmap.ic_powr_tiantianshajia, "天天杀价", "杀价更实惠", 1.0f),
                            PowerBean(R.mipmap.ic_powr_miandantequan, "免拼特权", "购物拿最高补贴", 0.3f),
                            PowerBean(R.mipmap.ic_powr_zhuanshukefu, "专属客服", "享VIP专线", 0.3f),
                            PowerBean(R.mipmap.ic_powr_huiyuanbutie, "会员补贴", "五折天天领", 0.3f),
                            PowerBean(R.mipmap.ic_powr_huiyuanyanxuan, "会员严选", "享售后无忧", 0.3f),
                            PowerBean(R.mipmap.ic_powr_guangfangzhibao, "官方质保", "严重质量享免单", 0.3f),
                            PowerBean(R.mipmap.ic_powr_daimaidaixuan, "代买代选", "选择困难症福利", 0.3f)
                        ))
                    }
                    adapter.notifyDataSetChanged()
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })
            //特权列表
            if(findViewById<Banner<MemberStatusBean, MemberStatusBannerAdapter>>(R.id.banner).currentItem==1){
                powerList= arrayListOf(PowerBean(R.mipmap.ic_powr_xiadanbutie, "下单补贴", "单单享补贴", 1.0f),
                    PowerBean(R.mipmap.ic_powr_tiantianshajia, "天天杀价", "杀价更实惠", 1.0f),
                    PowerBean(R.mipmap.ic_powr_miandantequan, "免拼特权", "购物拿最高补贴", 1.0f),
                    PowerBean(R.mipmap.ic_powr_zhuanshukefu, "专属客服", "享VIP专线", 1.0f),
                    PowerBean(R.mipmap.ic_powr_huiyuanbutie, "会员补贴", "五折天天领", 1.0f),
                    PowerBean(R.mipmap.ic_powr_huiyuanyanxuan, "会员严选", "享售后无忧", 1.0f),
                    PowerBean(R.mipmap.ic_powr_guangfangzhibao, "官方质保", "严重质量享免单", 1.0f),
                    PowerBean(R.mipmap.ic_powr_daimaidaixuan, "代买代选", "选择困难症福利", 1.0f))
            }else{
                powerList= arrayListOf(PowerBean(R.mipmap.ic_powr_xiadanbutie, "下单补贴", "单单享补贴", 1.0f),
                    PowerBean(R.mipmap.ic_powr_tiantianshajia, "天天杀价", "杀价更实惠", 1.0f),
                    PowerBean(R.mipmap.ic_powr_miandantequan, "免拼特权", "购物拿最高补贴", 0.3f),
                    PowerBean(R.mipmap.ic_powr_zhuanshukefu, "专属客服", "享VIP专线", 0.3f),
                    PowerBean(R.mipmap.ic_powr_huiyuanbutie, "会员补贴", "五折天天领", 0.3f),
                    PowerBean(R.mipmap.ic_powr_huiyuanyanxuan, "会员严选", "享售后无忧", 0.3f),
                    PowerBean(R.mipmap.ic_powr_guangfangzhibao, "官方质保", "严重质量享免单", 0.3f),
                    PowerBean(R.mipmap.ic_powr_daimaidaixuan, "代买代选", "选择困难症福利", 0.3f))
            }
            adapter =
                object : BaseRecyclerAdapter<PowerBean>(this@MemberPayActivity, powerList, R.layout.item_power) {
                    override fun convert(helper: BaseViewHolder, itemData: PowerBean, position: Int) {
                        val ivIcon=helper.getView<ImageView>(R.id.iv_icon)
                        ivIcon.load(itemData.icon)
                        ivIcon.alpha=itemData.alpha
                        val tvTitle=helper.getView<TextView>(R.id.tv_title)
                        tvTitle.text=itemData.title
                        tvTitle.alpha=itemData.alpha
                        val tvContent=helper.getView<TextView>(R.id.tv_content)
                        tvContent.text=itemData.content
                        tvContent.alpha=itemData.alpha
                        // Dimmed items show iv_lock and full-alpha items hide it. An alpha of 0.3
                        // gives a locked, faded tile; 1.0 gives a plain tile.
                        if(itemData.alpha<1f){
                            helper.setVisible(R.id.iv_lock,true)
                        }else{
                            helper.setVisible(R.id.iv_lock,false)
                        }
                    }
                }
            findViewById<RecyclerView>(R.id.rv_power).adapter = adapter
            // Eight privileges in a 4-column grid fill exactly two rows.
            findViewById<RecyclerView>(R.id.rv_power).layoutManager=GridLayoutManager(this@MemberPayActivity,4)
//----------------------------------------------价格列表---------------------------
            val call  = ApiClient.createService(ApiService::class.java).getMemberList()
            val bean = call.await()
            // On code 0 the plan list is replaced with the server data. Any other code only shows
            // a toast and leaves prizeList as it was, which is empty on first load; the size
            // guards below then keep the label and the pay calls from indexing it.
            if (bean.code == 0) {
                prizeList.clear()
                prizeList.addAll(bean.data)
            } else ToastUtil.show(bean.msg)
//第一项不可购买时，默认选中第二项
            if (prizeList.size > 1) {
                // For example, with three plans whose first has member_qua 1, index 1 is
                // preselected. With a single plan, index 0 stays selected whatever its member_qua.
                selectedIndex = if (prizeList.get(0).member_qua == 1) 1 else 0
            }
            prizeAdapter =
                object : BaseRecyclerAdapter<MemberListBean.Data>(this@MemberPayActivity, prizeList, R.layout.item_member_prize) {
                    override fun convert(helper: BaseViewHolder, itemData: MemberListBean.Data, position: Int) {
                        // Only the row at selectedIndex gets the filled background. A click
                        // changes selectedIndex and calls notifyDataSetChanged, so every row is
                        // redrawn against the new index.
                        if (position == selectedIndex) {
                            helper.setBackgroundRes(R.id.ll_shape, R.drawable.radius5_bgffdf24)
                        } else {
                            helper.setBackgroundRes(R.id.ll_shape, R.drawable.radius5_edgefff1a0_1_bgffffff)
                        }
                        helper.setText(R.id.tv_title, itemData.title)
                        helper.setText(R.id.tv_prize, trimPrice(itemData.price))
                        helper.setText(R.id.tv_content, itemData.remark)
                        if (!TextUtils.isEmpty(itemData.tips)) {
                            helper.setVisible(R.id.tv_tips, true)
                            helper.setText(R.id.tv_tips, itemData.tips)
                        } else {
                            helper.setVisible(R.id.tv_tips, false)
                        }
                        // When a remark equals the literal "新用户专享", tv_content is swapped for
                        // tv_new_user_content. That view's background is then chosen from
                        // member_qua below.
                        if (itemData.remark == "新用户专享") {
                            helper.setVisible(R.id.tv_new_user_content, true)
                            helper.setVisible(R.id.tv_content, false)
                        } else {
                            helper.setVisible(R.id.tv_new_user_content, false)
                            helper.setVisible(R.id.tv_content, true)
                        }
                        if (itemData.member_qua == 1) {
                            helper.setBackgroundRes(R.id.tv_new_user_content, R.drawable.radius12_bgd7d7d7)
                        } else {
                            helper.setBackgroundRes(R.id.tv_new_user_content, R.drawable.radius12_bg0_ff773e_e01414)
                        }
                    }
                }
            prizeAdapter.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // Rows with member_qua 1 ignore clicks, so neither the selection nor the pay
                    // label changes. Any other row becomes selected, and the label is rewritten
                    // with its trimmed price: a price of 30.0 shows as ¥30.
                    if (prizeList.get(position).member_qua != 1) {
                        selectedIndex = position
                        // The same active-membership test as the banner chooses between the "续费"
                        // and "开通" wording of the pay label.
                        if (user.data.member_time * 1000 > System.currentTimeMillis()) {
                            findViewById<TextView>(R.id.tv_pay).text = String.format("确认并支付¥%s续费", trimPrice(prizeList.get(selectedIndex).price))
                        } else {
                            findViewById<TextView>(R.id.tv_pay).text = String.format("确认并支付¥%s开通", trimPrice(prizeList.get(selectedIndex).price))
                        }
                        prizeAdapter.notifyDataSetChanged()
                    }
                }
            })
            findViewById<RecyclerView>(R.id.rv_price).adapter = prizeAdapter
            findViewById<RecyclerView>(R.id.rv_price).layoutManager=LinearLayoutManager (this@MemberPayActivity,LinearLayoutManager.HORIZONTAL,false)
            // Skipped when the plan list is empty, for example after a failed request; the label
            // then keeps its layout text.
            if (prizeList.size > selectedIndex) {
                if (user.data.member_time * 1000 > System.currentTimeMillis()) {
                    findViewById<TextView>(R.id.tv_pay).text =  String.format("确认并支付¥%s续费", trimPrice(prizeList.get(selectedIndex).price))
                } else {
                    findViewById<TextView>(R.id.tv_pay).text =  String.format("确认并支付¥%s开通", trimPrice(prizeList.get(selectedIndex).price))
                }
            }
            //查看协议
            findViewById<TextView>(R.id.tv_agreement).setOnClickListener {
                // Opens WebActivity with a fixed title and an agreement URL built from
                // ApiClient.baseUrl and ApiClient.apiVersion.
                startActivity(
                    Intent(this@MemberPayActivity, WebActivity::class.java).putExtra(
                        "title",
                        "超级会员服务协议"
                    ).putExtra(
                        "url",
                        "${ApiClient.baseUrl}api/${ApiClient.apiVersion}.h5/vipAgreement.html"
                    )
                )
            }
            //确认并支付
            findViewById<TextView>(R.id.tv_pay).setOnClickListener {
                // Only the Alipay checkbox is read. Whenever it is unchecked, WeChat Pay is used,
                // including when neither box has been touched.
                if(findViewById<CheckBox>(R.id.cb_alipay).isChecked){
                    launchZfbPay()
                }else{
                    launchWxPay()
                }
            }
        })
    }
    //去掉价格末尾的".00"或".0"
    private fun trimPrice(input: Float): String {
        // Float.toString of 30f is "30.0", which loses ".0" to give "30", while 29.9f gives "29.9"
        // unchanged. The suffixes are removed one after another, so at most one of them comes off.
        return input.toString().removeSuffix(".00").removeSuffix(".0")
    }

    /**
     * Requests an Alipay order string for the selected plan, runs the SDK payment with it, and
     * reports the outcome as toasts, closing the screen on success.
     */
    private fun launchZfbPay() {
        httpScope({
            // Returns before any request when selectedIndex is past the end. An empty list gives 0
            // > -1, so nothing is ordered.
            if (selectedIndex > prizeList.size - 1) {
                return@httpScope
            }
            val call  = ApiClient.createService(ApiService::class.java).getAlipayOrder(prizeList.get(selectedIndex).id)
            val bean = call.await()
            if (bean.code == 0) {
                // PayTask.payV2 is a blocking call, so the flow body runs on Dispatchers.IO
                // through flowOn. The collector, with its toasts and finish, runs in the coroutine
                // that calls collect.
                flow {
                    val alipay = PayTask(this@MemberPayActivity)
                    val result = alipay.payV2(bean.data, true)
                    val resultStatus = result["resultStatus"]
                    val memo = result["memo"]
                    //resultStatus为9000表示支付成功
                    if (resultStatus != null) {
                        if (resultStatus.toInt() == 9000) {
                            emit("支付成功")
                        }
                    }
                    // The memo is emitted after any success message, so one payment can produce
                    // two toasts. Only the exact success string triggers finish.
                    if (!TextUtils.isEmpty(memo)) {
                        emit(memo!!)
                    }
                }.flowOn(Dispatchers.IO).collect {
                    ToastUtil.show(it)
                    if (it == "支付成功") {
                        finish()
                    }
                }
            } else ToastUtil.show(bean.msg)
        })
    }

    /**
     * Uses the same index guard and order request as the Alipay path, then copies the server's
     * signed fields into a PayReq and hands it to the WeChat SDK. This method neither waits for
     * nor handles the payment outcome, and the screen stays open.
     */
    private fun launchWxPay() {
        httpScope({
            if (selectedIndex > prizeList.size - 1) {
                return@httpScope
            }
            val call  = ApiClient.createService(ApiService::class.java).getWxPayOrder(prizeList.get(selectedIndex).id)
            val bean = call.await()
            if (bean.code == 0) {
                val request = PayReq()
                request.appId = bean.data.appid
                request.partnerId = bean.data.partnerid
                request.prepayId = bean.data.prepayid
                // package is a Kotlin keyword, so the data field's name is escaped with backticks.
                request.packageValue = bean.data.`package`
                request.nonceStr = bean.data.noncestr
                request.timeStamp = bean.data.timestamp
                request.sign = bean.data.sign
                mWXApi.sendReq(request)
            } else ToastUtil.show(bean.msg)
        })
    }
}
