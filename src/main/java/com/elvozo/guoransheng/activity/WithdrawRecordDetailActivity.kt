/*
 * Shows one withdrawal record, passed in as the intent's "item" extra, and styles a status badge
 * and shows or hides the failure reason, retry button and success block by the record's status.
 * Back closes the screen, the service text opens WebActivity, and retry launches WithdrawActivity
 * with request code 100. When that returns RESULT_OK, the user profile is fetched again, stored
 * through SpHelper under "user" and "token", and initView runs again against the same intent
 * record.
 */
package com.elvozo.guoransheng.activity

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.net.ApiClient
import net.httpScope
import com.elvozo.guoransheng.R
import com.elvozo.guoransheng.base.MyBaseActivity
import com.elvozo.guoransheng.bean.UserBean
import com.elvozo.guoransheng.bean.WithdrawRecordBean
import api.ApiService
import retrofit2.await
import util.SpHelper

class WithdrawRecordDetailActivity : MyBaseActivity() { override fun onCreate(savedInstanceState: android.os.Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_withdraw_record_detail); window.statusBarColor = ContextCompat.getColor(this, R.color.white); initView() }
    /**
     * This runs again after each successful profile refresh, so every step here must be safe to
     * repeat.
     */
    private fun initView() { findViewById<ImageView>(R.id.backImage).setOnClickListener(::onBackClick)
        // The extra must be a WithdrawRecordBean.Data, or the cast throws. A status other than 1,
        // 2 or 3 matches no branch, so the views keep their layout defaults. Each branch sets all
        // three toggled views, which keeps a rebind from leaving stale visibility.
        httpScope { val item = intent.getSerializableExtra("item") as WithdrawRecordBean.Data
            // status: 1 = failed, 2 = succeeded, 3 = in progress
            if (item.status == 1) { findViewById<TextView>(R.id.statusText).text = String.format("提现失败"); findViewById<TextView>(R.id.statusText).setTextColor(ContextCompat.getColor(this, R.color.grs_DB2727)); findViewById<TextView>(R.id.statusText).background = ContextCompat.getDrawable(this, R.drawable.withdraw_detail_shape_fail); findViewById<TextView>(R.id.failReasonText).visibility = android.view.View.VISIBLE; findViewById<TextView>(R.id.failReasonText).text = String.format("失败原因：%s，请核对信息后再次提现。如有疑问请联系人工客服O(∩_∩)O~~", item.remarks); findViewById<TextView>(R.id.withdrawAgainText).visibility = android.view.View.VISIBLE; findViewById<LinearLayout>(R.id.successLayout).visibility = android.view.View.GONE }
            if (item.status == 2) { findViewById<TextView>(R.id.statusText).text = String.format("提现成功"); findViewById<TextView>(R.id.statusText).setTextColor(ContextCompat.getColor(this, R.color.grs_26B837)); findViewById<TextView>(R.id.statusText).background = ContextCompat.getDrawable(this, R.drawable.withdraw_detail_shape_success); findViewById<TextView>(R.id.failReasonText).visibility = android.view.View.GONE; findViewById<TextView>(R.id.withdrawAgainText).visibility = android.view.View.GONE; findViewById<LinearLayout>(R.id.successLayout).visibility = android.view.View.VISIBLE }
            if (item.status == 3) { findViewById<TextView>(R.id.statusText).text = String.format("提现中"); findViewById<TextView>(R.id.statusText).setTextColor(ContextCompat.getColor(this, R.color.grs_222222)); findViewById<TextView>(R.id.statusText).background = ContextCompat.getDrawable(this, R.drawable.withdraw_detail_shape_ing); findViewById<TextView>(R.id.failReasonText).visibility = android.view.View.GONE; findViewById<TextView>(R.id.withdrawAgainText).visibility = android.view.View.GONE; findViewById<LinearLayout>(R.id.successLayout).visibility = android.view.View.GONE }
            // Money gets a yuan prefix, so a money value of "12.50" shows as "¥12.50".
            findViewById<TextView>(R.id.nameText).text = item.full_name; findViewById<TextView>(R.id.accountText).text = item.account; findViewById<TextView>(R.id.moneyText).text = String.format("¥%s", item.money); findViewById<TextView>(R.id.createTimeText).text = item.create_time; findViewById<TextView>(R.id.updateTimeText).text = item.update_time
            // setOnClickListener replaces any earlier listener, so repeated initView calls do not
            // stack handlers.
            findViewById<TextView>(R.id.customerServiceText).setOnClickListener(::openCustomerService); findViewById<TextView>(R.id.withdrawAgainText).setOnClickListener(::openWithdrawPage) } }
    private fun onBackClick(view: android.view.View) { finish() }
    private fun openCustomerService(view: android.view.View) { startActivity(Intent(this, WebActivity::class.java).putExtra("title", "人工客服").putExtra("url", "https://support.example/addons/kefu/index/mobile")) }
    /**
     * Request code 100 must match the check in onActivityResult, or the refresh never runs.
     */
    private fun openWithdrawPage(view: android.view.View) { startActivityForResult(Intent(this, WithdrawActivity::class.java), 100) }
    /**
     * A cancelled retry screen or any other request code leaves the screen as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) { super.onActivityResult(requestCode, resultCode, data); if (requestCode == 100 && resultCode == RESULT_OK) { fetchUserInfo() } }
    /**
     * A nonzero code leaves the stored data and the screen unchanged. The rebind reads the same
     * intent record, so only the stored user data is refreshed, not the withdrawal details.
     */
    private fun fetchUserInfo() { httpScope({ val result: UserBean = ApiClient.createService(ApiService::class.java).getUserInfo().await(); if (result.code == 0) { SpHelper.putObject(this, "user", result); SpHelper.putString(this, "token", result.data.token); initView() } }, false) } }
