/*
 * Collects the phone number for login and opens the code screen once the number is valid. The
 * get-code button is enabled only when the field holds 11 characters, and a tap checks the number
 * against an exact mobile-number pattern before starting LoginCodeActivity for a result. Any "wx"
 * extra this screen received is passed on, so a WeChat sign-in and a phone-only sign-in share the
 * same flow. When the code screen returns RESULT_OK, this screen returns RESULT_OK too and closes.
 */
package com.elvozo.guoransheng.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import util.ToastUtil
import com.blankj.utilcode.util.RegexUtils
import com.elvozo.baselibrary.base.BaseActivity
import com.elvozo.guoransheng.R

class LoginPhoneActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_phone)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<EditText>(R.id.etAccount).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                s?.run {
                    // Exactly 11 characters enable and highlight the button; any other length
                    // disables it, but the format check on tap is still what decides.
                    if (s.length == 11) {
                        findViewById<TextView>(R.id.tvGetCode).run {
                            setBackgroundResource(R.drawable.radius30_bgffdf24)
                            setTextColor(ContextCompat.getColor(this@LoginPhoneActivity, R.color.grs_121212))
                            isClickable = true
                        }
                    } else {
                        findViewById<TextView>(R.id.tvGetCode).run {
                            setBackgroundResource(R.drawable.login_get_code)
                            setTextColor(ContextCompat.getColor(this@LoginPhoneActivity, R.color.grs_white))
                            isClickable = false
                        }
                    }
                    if (s.isNotEmpty()) {
                        findViewById<EditText>(R.id.etAccount).run {
                            textSize = 22f
                            setTextColor(ContextCompat.getColor(this@LoginPhoneActivity, R.color.grs_121212))
                            paint.isFakeBoldText = true
                        }
                    } else {
                        findViewById<EditText>(R.id.etAccount).run {
                            textSize = 16f
                            setTextColor(ContextCompat.getColor(this@LoginPhoneActivity, R.color.grs_dddddd))
                            paint.isFakeBoldText = false
                        }
                    }
                }
            }
        })
        findViewById<TextView>(R.id.tvGetCode).run {
            setOnClickListener {
                // A number is passed on only when isMobileExact accepts the field text; otherwise a format
                // toast is shown.
                if (!RegexUtils.isMobileExact(this@LoginPhoneActivity.findViewById<EditText>(R.id.etAccount).text)) {
                    ToastUtil.show("手机号不符合格式")
                } else {
                    this@LoginPhoneActivity.startActivityForResult(
                        Intent(this@LoginPhoneActivity, LoginCodeActivity::class.java)
                            .putExtra("phone", this@LoginPhoneActivity.findViewById<EditText>(R.id.etAccount).text.toString())
                            .putExtra("wx", intent.getSerializableExtra("wx")), 100
                    )
                }
            }
            // Set after the listener, since setOnClickListener would otherwise leave the button
            // clickable before any number is typed.
            isClickable = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful login on the code screen closes this screen; a cancel or back leaves
        // the user here to try again.
        if (requestCode == 100) if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
