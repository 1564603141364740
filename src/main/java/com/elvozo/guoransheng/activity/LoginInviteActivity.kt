/*
 * Lets the user enter an inviter's account and bind it as their parent user, or skip with the back
 * or "take me in" buttons. The confirm button stays disabled until the field holds at least six
 * characters. A tap sends the typed text to the bind endpoint, and the screen closes on success.
 */
package com.elvozo.guoransheng.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import api.ApiService
import app.net.ApiClient
import net.httpScope
import util.ToastUtil
import com.elvozo.baselibrary.base.BaseActivity
import com.elvozo.guoransheng.R
import retrofit2.await

class LoginInviteActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_invite)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.takeMeIn).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvConfirmlBind).setOnClickListener {
            bindParenUser()
        }
        // Must come after setOnClickListener, because setting a listener makes the view clickable
        // again.
        findViewById<TextView>(R.id.tvConfirmlBind).isClickable = false
        findViewById<EditText>(R.id.etAccount).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                s?.run {
                    // Six or more characters enable the button with the highlighted background;
                    // anything shorter turns it back off.
                    if (s.length >= 6) {
                        findViewById<TextView>(R.id.tvConfirmlBind).run {
                            setBackgroundResource(R.drawable.radius30_bgffdf24)
                            isClickable = true
                        }
                    } else {
                        findViewById<TextView>(R.id.tvConfirmlBind).run {
                            setBackgroundResource(R.drawable.login_get_code)
                            isClickable = false
                        }
                    }
                    // Any text gets the large bold dark style, and an empty field goes back to the
                    // smaller light placeholder style.
                    if (s.isNotEmpty()) {
                        findViewById<EditText>(R.id.etAccount).run {
                            textSize = 22f
                            setTextColor(ContextCompat.getColor(this@LoginInviteActivity, R.color.grs_121212))
                            paint.isFakeBoldText = true
                        }
                    } else {
                        findViewById<EditText>(R.id.etAccount).run {
                            textSize = 16f
                            setTextColor(ContextCompat.getColor(this@LoginInviteActivity, R.color.grs_dddddd))
                            paint.isFakeBoldText = false
                        }
                    }
                }
            }
        })
    }

    /**
     * Sends the field's text as typed; a code of 0 shows the returned data as a toast and closes
     * the screen, and any other code shows the server message and keeps it open.
     */
    private fun bindParenUser() {
        httpScope({
            val result = ApiClient.createService(ApiService::class.java).bindParentUser(
                findViewById<EditText>(R.id.etAccount).text.toString()
            ).await()
            if (result.code == 0) {
                ToastUtil.show(result.data)
                finish()
            } else {
                ToastUtil.show(result.msg)
            }
        })
    }
}
