/*
 * Shows the balance of the UserBean cached in SpHelper under "user" and refreshes it after a
 * withdrawal. The withdraw button starts WithdrawActivity for a result with request code 100. An
 * answer with that code and RESULT_OK triggers getUserInfo, which on code 0 rewrites the stored
 * user and token and redraws the balance. Any other result leaves the shown balance as it was.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import api.ApiService
import app.net.ApiClient
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.UserBean
import net.httpScope
import retrofit2.await
import util.SpHelper

/**
 * The income screen of the My tab: the stored balance, the way to withdraw it and the records.
 */
class IncomeActivity : MyBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_income)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        initView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_withdraw).setOnClickListener {
            // Request code 100 must match the check in onActivityResult, or a finished withdrawal
            // will not refresh the balance.
            startActivityForResult(Intent(this, WithdrawActivity::class.java), 100)
        }
        findViewById<TextView>(R.id.tv_record).setOnClickListener {
            startActivity(Intent(this, IncomeDetailActivity::class.java))
        }
        showBalance()
    }

    private fun showBalance() {
        // If nothing is stored, or the stored object is not a UserBean, the balance text keeps its
        // layout value.
        val user = SpHelper.getObject(this, "user")
        if (user is UserBean) {
            // Two decimals: a balance of 12.5 shows as 12.50元.
            findViewById<TextView>(R.id.tv_balance).text = String.format("%.2f元", user.data.balance)
        }
    }

    /**
     * A withdrawal that went through changes the balance, so the user is fetched and stored again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == RESULT_OK) {
            fetchUserInfo()
        }
    }

    private fun fetchUserInfo() = httpScope(
        {
            val result: UserBean = ApiClient.createService(ApiService::class.java).getUserInfo().await()
            if (result.code == 0) {
                SpHelper.putObject(this@IncomeActivity, "user", result)
                // The token is stored again because ApiClient's interceptor reads it from SpHelper
                // for every later request.
                SpHelper.putString(this@IncomeActivity, "token", result.data.token)
                showBalance()
            }
        },
        false
    )
}
