/*
 * Runs the second login step: it requests an SMS verification code for the phone number passed in
 * the intent, shows a 60-second resend countdown, and logs in once four digits are typed. The SMS
 * SDK reports back through an event handler registered in onCreate and removed in onDestroy, and
 * the countdown timer is likewise started in onCreate and cancelled there. The login call sends
 * the phone and code, plus WeChat fields when a "wx" map was passed in. On success it stores the
 * user and token and finishes with RESULT_OK for the calling screen.
 */
package com.elvozo.guoransheng.activity

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import api.ApiService
import app.net.ApiClient
import net.httpScope
import util.SpHelper
import util.ToastUtil
import cn.smssdk.EventHandler
import cn.smssdk.SMSSDK
import com.elvozo.baselibrary.base.BaseActivity
import com.elvozo.guoransheng.R
import retrofit2.await

class LoginCodeActivity : BaseActivity() {
    /**
     * Shared by the first send in onCreate, the resend tap and onDestroy; onCreate assigns it
     * before any of them can use it.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private lateinit var eventHandler: EventHandler
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_code)
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.tvGetCode).run {
                    setBackgroundResource(R.drawable.login_get_code)
                    setTextColor(ContextCompat.getColor(this@LoginCodeActivity, R.color.grs_white))
                    // Integer division plus one rounds up, so 59,400 ms left shows 60 and 400 ms
                    // left shows 1.
                    text = String.format("重新获取 %ds", millisUntilFinished / 1000 + 1)
                }
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.tvGetCode).run {
                    setBackgroundResource(R.drawable.radius30_bgffdf24)
                    setTextColor(ContextCompat.getColor(this@LoginCodeActivity, R.color.grs_121212))
                    // This exact label is what the resend click handler compares against, so
                    // resending is possible only after the countdown has finished.
                    text = "重新获取"
                }
            }
        }
        eventHandler = object : EventHandler() {
            override fun afterEvent(event: Int, result: Int, data: Any) {
                // Runs for every SDK callback, whether it succeeded or not.
                dismissLoadingDialog()
                // -1: request completed, 2: verification code requested
                if (result != SMSSDK.RESULT_COMPLETE || event != SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                    ToastUtil.show("获取验证码失败")
                    (data as Throwable).printStackTrace()
                }
            }
        }
        // Registered before the first code request so the callback for that request has somewhere
        // to go.
        SMSSDK.registerEventHandler(eventHandler)
        // "86" is the country calling code; the number is the one the previous screen validated
        // and passed in.
        SMSSDK.getVerificationCode("86", intent.getStringExtra("phone"))
        countDownTimer.start()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv17).text =
            String.format("短信已发送至 %s", intent.getStringExtra("phone"))
        findViewById<EditText>(R.id.etCode).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                s?.run {
                    // Logs in each time the field reaches exactly four characters, including after
                    // deleting and retyping a digit.
                    if (s.length == 4) {
                        //登录接口
                        login()
                    }
                    if (s.isNotEmpty()) {
                        findViewById<EditText>(R.id.etCode).run {
                            textSize = 22f
                            setTextColor(ContextCompat.getColor(this@LoginCodeActivity, R.color.grs_121212))
                            paint.isFakeBoldText = true
                        }
                    } else {
                        findViewById<EditText>(R.id.etCode).run {
                            textSize = 16f
                            setTextColor(ContextCompat.getColor(this@LoginCodeActivity, R.color.grs_dddddd))
                            paint.isFakeBoldText = false
                        }
                    }
                }
            }
        })
        findViewById<TextView>(R.id.tvGetCode).setOnClickListener {
            when (findViewById<TextView>(R.id.tvGetCode).text) {
                "重新获取" -> {
                    // Shows the full count at once, before the timer's first tick replaces it.
                    findViewById<TextView>(R.id.tvGetCode).text = String.format("重新获取 %ds", 60)
                    SMSSDK.getVerificationCode("86", intent.getStringExtra("phone"))
                    countDownTimer.start()
                }
                else -> return@setOnClickListener
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further ticks from touching this activity's views after it is destroyed.
        countDownTimer.cancel()
        SMSSDK.unregisterEventHandler(eventHandler)
    }

    private fun login() {
        // Present only for a WeChat-based login; when it is null the phone-only branch sends nulls
        // and a sex of 0.
        val wxParam = intent.getSerializableExtra("wx") as HashMap<String, Any?>?
        val phone = intent.getStringExtra("phone")!!
        val code = findViewById<EditText>(R.id.etCode).text.toString()
        httpScope({
            // In the WeChat branch each map value is turned into text, and "sex" must hold a value
            // that parses as an integer.
            val result = if (wxParam != null) ApiClient.createService(ApiService::class.java)
                .login(
                    wxParam["unionid"].toString(),
                    wxParam["openid"].toString(),
                    wxParam["nickname"].toString(),
                    phone,
                    wxParam["sex"].toString().toInt(),
                    wxParam["headimgurl"].toString(),
                    code
                ).await() else ApiClient.createService(ApiService::class.java).login(null, null, null, phone, 0, null, code).await()
            if (result.code == 0) {
                // Stores the whole response object under "user" and its token separately under
                // "token".
                SpHelper.putObject(this, "user", result)
                SpHelper.putString(this, "token", result.data.token)
                // The phone screen waits for this result on request code 100 and passes it on in
                // turn.
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                ToastUtil.show(result.msg)
            }
        }, true)
    }
}
