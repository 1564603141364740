/*
 * Login screen that offers WeChat sign-in through ShareSDK or a switch to phone login; both routes
 * are blocked until the agreement box is checked. After WeChat authorises, its unionid, openid,
 * nickname and avatar URL go to the server. Code 0 stores the reply under "user" and its token
 * under "token", 201 opens LoginPhoneActivity with the WeChat map, and 202 shows the server
 * message. Both phone routes use request code 100, and onActivityResult closes this screen with
 * RESULT_OK when that child succeeds, so the caller receives a single login result.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.net.ApiClient
import net.httpScope
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.wechat.friends.Wechat
import com.blankj.utilcode.util.BarUtils
import com.elvozo.baselibrary.base.BaseActivity
import com.elvozo.guoransheng.R
import com.mob.MobSDK
import api.ApiService
import retrofit2.await
import util.SpHelper
import util.ToastUtil

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        BarUtils.transparentStatusBar(this)
        BarUtils.setStatusBarLightMode(this, true)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        var platform = ShareSDK.getPlatform(Wechat.NAME)
        // When the platform is not yet available, the privacy-policy grant is submitted as
        // accepted and the platform is fetched once more.
        if (null == platform) {
            MobSDK.submitPolicyGrantResult(true, null)
            platform = ShareSDK.getPlatform(Wechat.NAME)
        }
        // Drops any stored WeChat account, so each tap on WeChat login asks for authorisation
        // again.
        platform.removeAccount(true)
        platform.SSOSetting(false)
        platform.setPlatformActionListener(object : PlatformActionListener {
            override fun onComplete(platform: Platform?, action: Int, res: HashMap<String, Any>?) {
                httpScope(this@LoginActivity, {
                    // Each value goes through toString(), so a missing key becomes the text "null"
                    // instead of failing.
                    val unionid = res!!["unionid"].toString()
                    val openid = res["openid"].toString()
                    val nickname = res["nickname"].toString()
                    val headimgurl = res["headimgurl"].toString()
                    val result =
                        ApiClient.createService(ApiService::class.java)
                            .wechatLogin(unionid, openid, nickname, headimgurl)
                            .await()
                    // Any code other than 0, 201 or 202 leaves the screen unchanged with no
                    // message.
                    when (result.code) {
                        0 -> {
                            SpHelper.putObject(this@LoginActivity, "user", result)
                            SpHelper.putString(this@LoginActivity, "token", result.data.token)
                            setResult(RESULT_OK)
                            finish()
                        }
                        201 -> {
                            /** 未绑定手机号 */
                            val intent =
                                Intent(this@LoginActivity, LoginPhoneActivity::class.java)
                            // Passes the whole WeChat result map so the phone screen can finish
                            // binding with it.
                            intent.putExtra("wx", res)
                            startActivityForResult(intent, 100)
                        }
                        202 -> ToastUtil.show(result.msg)
                    }
                },true)
            }

            // A cancelled or failed authorisation leaves the screen as it is.
            override fun onCancel(platform: Platform?, action: Int) {
            }

            override fun onError(platform: Platform?, action: Int, t: Throwable?) {
            }
        })
        findViewById<LinearLayout>(R.id.wechatLogin).setOnClickListener {
            // When the box is unchecked, the tap only reveals the agreement tip and nothing is
            // started.
            if (!findViewById<CheckBox>(R.id.agreementCheckBox).isChecked)
                findViewById<LinearLayout>(R.id.agreementTip).visibility = View.VISIBLE
            else
                platform.showUser(null)
        }
        findViewById<LinearLayout>(R.id.phoneLogin).setOnClickListener {
            if (!findViewById<CheckBox>(R.id.agreementCheckBox).isChecked)
                findViewById<LinearLayout>(R.id.agreementTip).visibility = View.VISIBLE
            else
                startActivityForResult(Intent(this, LoginPhoneActivity::class.java), 100)
        }
        // Tapping anywhere on the row toggles the box, but only checking it hides the tip;
        // unchecking does not show the tip again.
        findViewById<LinearLayout>(R.id.agreementLayout).setOnClickListener {
            findViewById<CheckBox>(R.id.agreementCheckBox).run {
                isChecked = !isChecked
                if (isChecked)
                    this@LoginActivity.findViewById<LinearLayout>(R.id.agreementTip).visibility = View.GONE
            }
        }
        // A direct tap already toggles the box, so this listener only hides the tip once the box
        // is checked.
        findViewById<CheckBox>(R.id.agreementCheckBox).setOnClickListener {
            if (findViewById<CheckBox>(R.id.agreementCheckBox).isChecked)
                findViewById<LinearLayout>(R.id.agreementTip).visibility = View.GONE
        }
        findViewById<TextView>(R.id.userAgreement).setOnClickListener {
            // Both agreement pages are built from the same base URL and API version and differ
            // only in their file name.
            val intent = Intent(this, WebActivity::class.java).putExtra("title", "用户协议")
            startActivity(
                intent.putExtra(
                    "url",
                    ApiClient.baseUrl + "api/" + ApiClient.apiVersion + ".privacy/user.html"
                )
            )
        }
        findViewById<TextView>(R.id.privacyPolicy).setOnClickListener {
            val intent = Intent(this, WebActivity::class.java).putExtra("title", "隐私政策")
            startActivity(
                intent.putExtra(
                    "url",
                    ApiClient.baseUrl + "api/" + ApiClient.apiVersion + ".privacy/index.html"
                )
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from LoginPhoneActivity, started with code 100, closes this
        // screen.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
