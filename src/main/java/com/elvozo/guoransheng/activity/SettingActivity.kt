/*
 * Shows the settings screen: it fills the profile header from the token and user object cached in
 * SpHelper, and wires rows to web pages, the account cancellation screen and a logout dialog.
 * Avatar changes flow from the gallery picker through a compressed file path to the updateAvatar
 * request, whose returned image address is loaded into the header. Logout clears the same two
 * SpHelper keys the header reads. The version label sends the installed version name to
 * checkVersion and hands the response to the update dialog builder.
 */
package com.elvozo.guoransheng.activity

import coil.load
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import api.ApiService
import com.blankj.utilcode.util.SpanUtils
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.UserBean
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import engine.GlideEngine
import kotlinx.android.synthetic.main.activity_setting.*
import app.net.ApiClient
import net.httpScope
import popup.PopupHelper
import retrofit2.await
import lib.base.core.util.DensityUtils
import util.AppVersionUtils
import util.SpHelper
import util.ToastUtil

class SettingActivity : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // Called after setContentView because the synthetic view properties used in initView
        // resolve against the inflated layout.
        initView()
    }

    private fun initView() {

        //返回
        iv_back.setOnClickListener {
            finish()
        }
        //头像
        iv_avatar.setOnClickListener {
            openAvatarPicker()
        }
        //用户协议
        ll_user_agreement.setOnClickListener {
            // The page address is plain concatenation of baseUrl, "api/", the API version and a
            // fixed page name, so baseUrl must end with a slash; WebActivity receives the title
            // and url extras.
            startActivity(Intent(this@SettingActivity, WebActivity::class.java)
                .putExtra("title", "用户协议")
                .putExtra("url", ApiClient.baseUrl + "api/" + ApiClient.apiVersion + ".privacy/user.html"))
        }
        //隐私政策
        ll_privacy_policy.setOnClickListener {
            startActivity(Intent(this@SettingActivity, WebActivity::class.java)
                .putExtra("title", "隐私政策")
                .putExtra("url", ApiClient.baseUrl + "api/" + ApiClient.apiVersion + ".privacy/index.html"))
        }
        ll_other.setOnClickListener {

        }
        //退出登录
        ll_logout.setOnClickListener {
            showExitDialog()
        }
        //版本检测
        val tvVersion = tv_app_version
        // The label shows the installed package's versionName, so a versionName of 1.2.0 gives 版本号
        // v1.2.0.
        tvVersion.text = String.format("版本号 v%s", com.blankj.utilcode.util.AppUtils.getAppVersionName())
        tvVersion.setOnClickListener {
            checkApkUpdate()
        }
        val token = SpHelper.getString(this@SettingActivity, "token")
        //用户信息
        if (!TextUtils.isEmpty(token)) {
            // Read only when a token exists; the cast assumes a UserBean was stored under user
            // together with the token, and it throws if that key holds nothing or another type.
            val userBean = SpHelper.getObject(this@SettingActivity, "user") as UserBean
            // An empty avatar shows a solid color with the placeholder overlay visible; otherwise
            // Coil loads the stored image and the overlay becomes INVISIBLE, which keeps its
            // layout space.
            if (TextUtils.isEmpty(userBean.data.avatar)) {
                iv_avatar.setImageResource(R.color.grs_464646)
                rl_avatar_placeholder.visibility = View.VISIBLE
            } else {
                iv_avatar.load(userBean.data.avatar)
                rl_avatar_placeholder.visibility = View.INVISIBLE
            }
            tv_nickname.text = userBean.data.nickname
            tv_username.text = userBean.data.username
        }
        //注销账号
        SpanUtils.with(tv_cancel_account)
            .setVerticalAlign(SpanUtils.ALIGN_TOP)
            .append("注销账号")
            .setUnderline()
            .setClickSpan(object : ClickableSpan() {
                // Only the underlined first segment carries this span, so only tapping 注销账号 opens
                // CancelActivity; the warning text after it is plain.
                override fun onClick(widget: View) {
                    startActivity(Intent(this@SettingActivity, CancelActivity::class.java))
                }
            })
            .append("，注销后无法恢复，请谨慎操作")
            .create()
    }

    /**
     * 打开相册
     */
    private fun openAvatarPicker() {
        // Selection is limited to one image with compression on; the callback uses only the first
        // item and uploads its compressed path, so a result not marked as compressed is dropped
        // with no upload or message.
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine.create())
            .isWeChatStyle(true)
            .maxSelectNum(1)
            .isCompress(true)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: List<LocalMedia>) {
                    val media = result[0]
                    if (media.isCompressed) {
                        uploadAvatar(media.compressPath)
                    }
                }

                override fun onCancel() {

                }
            })
    }

    /**
     * Returns before any request if the path is empty; on code 0 the returned data is treated as
     * the new avatar address and loaded into the header, while any other code shows the server
     * message.
     */
    private fun uploadAvatar(avatar: String) {
        if (TextUtils.isEmpty(avatar)) return
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).updateAvatar(avatar).await()
            if (result.code == 0) {
                iv_avatar.load(result.data)
            } else {
                ToastUtil.show(result.msg)
            }
        })
    }

    private fun showExitDialog() {
        // Builds a centered 291 by 150 dp popup with a 0.3 dim that closes on an outside touch;
        // its cancel button only dismisses it.
        PopupHelper.PopupBuilder(this@SettingActivity)
            .layout(R.layout.pop_exit)
            .dimAmount(0.3f)
            .size(DensityUtils.dp2px(this@SettingActivity, 291f), DensityUtils.dp2px(this@SettingActivity, 150f))
            .outsideTouchable(true)
            .onInflate { contentView, _, popupWindow ->
                contentView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                    popupWindow.dismiss()
                }
                contentView.findViewById<TextView>(R.id.tv_exit).setOnClickListener {
                    // The token is removed so screens that check it see a logged-out state, and
                    // the user object is removed because initView reads it whenever a token is
                    // present.
                    SpHelper.remove(this@SettingActivity, "token")
                    SpHelper.remove(this@SettingActivity, "user")
                    popupWindow.dismiss()
                    finish()
                }
            }
            .build()
            .showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * 检查版本更新
     */
    private fun checkApkUpdate() {
        // On code 0 the response's url, title, content, force flag and version drive the update
        // dialog; any other code shows the server message as a toast.
        httpScope({
            val appVersion = AppVersionUtils.getVersionName(this@SettingActivity)
            val result = ApiClient.createService(ApiService::class.java).checkVersion(appVersion).await()
            if (result.code == 0) {
                val data = result.data
                val updateConfig = v5.b_2()
                // A force value equal to 1 is passed as true and any other value as false.
                updateConfig.p(data.force == 1)
                updateConfig.o(true)
                updateConfig.q(true)
                updateConfig.r(R.mipmap.ic_icon)
                updateConfig.s(false)
                val uiConfig = v5.a_2()
                uiConfig.v("CUSTOM")
                // The view callback below looks up tv_version and tv_ignore_version, which this
                // layout is expected to contain.
                uiConfig.u(R.layout.pop_update_app)
                t7.b_2.i(this@SettingActivity)
                t7.b_2.c()
                    .a(data.url)
                    .p(data.title)
                    .o(data.content)
                    .l(uiConfig)
                    .n(updateConfig)
                    .j(object : u5.c_2 {
                        override fun a(view: View?, updateConfig: v5.b_2, uiConfig: v5.a_2) {
                            if (view != null) {
                                val tvVersion = view.findViewById<TextView>(R.id.tv_version)
                                tvVersion.text = String.format("最新版本：%s", data.version)
                                val tvIgnoreVersion = view.findViewById<TextView>(R.id.tv_ignore_version)
                                // The ignore option is hidden when updateConfig.g() returns true
                                // and shown otherwise.
                                tvIgnoreVersion.visibility = if (updateConfig.g())
                                    View.GONE else View.VISIBLE
                                tvIgnoreVersion.setOnClickListener {
                                    // Stores the offered version under ignore_version, then
                                    // finishes the view's context when it is an Activity, closing
                                    // the screen that hosts this view.
                                    SpHelper.putString(this@SettingActivity, "ignore_version", data.version)
                                    val context = view.context
                                    if (context is Activity) {
                                        context.finish()
                                    }
                                }
                            }
                        }
                    })
                    .k(object : u5.d_2 {
                        override fun a() {

                        }

                        override fun b(progress: Int) {

                        }

                        override fun onError(e: Throwable) {
                            // A Throwable without a message produces no toast.
                            e.message?.let { ToastUtil.show(it) }
                        }

                        override fun onStart() {
                            ToastUtil.show("开始下载")
                        }
                    })
                    .m()
            } else {
                ToastUtil.show(result.msg)
            }
        }, false)
    }
}
