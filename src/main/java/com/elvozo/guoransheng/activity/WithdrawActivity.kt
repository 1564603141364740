/*
 * Shows the stored user's minimum withdrawal amount and balance, links to the withdrawal history,
 * and submits a withdrawal request. Both initView and withdraw read the object saved under the key
 * "user" through SpHelper, and both run their bodies inside httpScope. withdraw runs only after
 * initView has attached it to the withdraw button. A request goes out only once the account and
 * name fields are filled in and the balance reaches withdraw_limit, and a zero result code
 * finishes the activity with RESULT_OK.
 */
package com.elvozo.guoransheng.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import api.ApiService
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.UserBean
import app.net.ApiClient
import net.httpScope
import retrofit2.await
import util.SpHelper
import util.ToastUtil

class WithdrawActivity : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        initView()
    }

    private fun initView() = httpScope(
        {
            findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
            findViewById<TextView>(R.id.tv_record).setOnClickListener {
                startActivity(
                    Intent(
                        this@WithdrawActivity,
                        WithdrawRecordActivity::class.java
                    )
                )
            }

            // If the stored object is not a UserBean, both labels keep their layout text and the
            // buttons still work.
            val user = SpHelper.getObject(this@WithdrawActivity, "user")
            if (user is UserBean) {
                findViewById<TextView>(R.id.tv_min_amount).text = String.format(
                    "最低提现金额%d元",
                    user.data.withdraw_limit
                )
                findViewById<TextView>(R.id.tv_balance).text = String.format(
                    "%.2f元",
                    user.data.balance
                )
            }

            findViewById<TextView>(R.id.tv_withdraw).setOnClickListener { withdraw() }
        },
        onError = { ToastUtil.show("用户信息异常") }
    )

    private fun withdraw() = httpScope(
        {
            val account = findViewById<EditText>(R.id.et_account).text.toString()
            val fullName = findViewById<EditText>(R.id.et_name).text.toString()
            // The stored object is read again on each tap rather than kept from initView.
            val user = SpHelper.getObject(this@WithdrawActivity, "user") as UserBean

            if (TextUtils.isEmpty(account)) {
                ToastUtil.show("请输入账号")
                return@httpScope
            }

            if (TextUtils.isEmpty(fullName)) {
                ToastUtil.show("请输入真实姓名")
                return@httpScope
            }

            // For example, a balance of 8.5 with a withdraw_limit of 10 stops here and shows the
            // limit message again.
            if (user.data.balance < user.data.withdraw_limit) {
                ToastUtil.show(String.format("最低提现金额%d元", user.data.withdraw_limit))
                return@httpScope
            }

            // The amount sent is the whole stored balance, not a value typed by the user.
            val result = ApiClient.createService(ApiService::class.java)
                .withdraw(account, fullName, user.data.balance)
                .await()

            if (result.code == 0) {
                // RESULT_OK tells a caller that started this screen for a result that the request
                // returned code 0.
                setResult(Activity.RESULT_OK)
                finish()
                ToastUtil.show(result.data)
            } else {
                ToastUtil.show(result.msg)
            }
        }
    )
}
