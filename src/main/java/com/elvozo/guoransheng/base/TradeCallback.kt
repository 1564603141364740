/*
 * Receives the result of AlibcTrade.openByUrl and ignores both success and failure, so the caller
 * learns the outcome by other means.
 */
package com.elvozo.guoransheng.base

import com.alibaba.baichuan.trade.biz.AlibcTradeCallback
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult

internal class TradeCallback : AlibcTradeCallback {
    override fun onTradeSuccess(tradeResult: AlibcTradeResult?) {}

    override fun onFailure(code: Int, msg: String?) {}
}
