// Stand-in for the Alibaba Baichuan trade SDK: a finished trade (the app reads nothing from it).
package com.alibaba.baichuan.trade.biz.context;

public class AlibcTradeResult {
}
