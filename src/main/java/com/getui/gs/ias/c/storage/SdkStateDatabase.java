/*
 * Persists the SDK's internal state and remotely pushed settings as one row per integer key in a
 * two-column SQLite table, and mirrors those values into static fields of SdkConfig. Writers come
 * in two styles: some keys store plain text, others store bytes passed through the inherited
 * encode. loadFromDatabase must read each key in the same style it was written, and its first
 * switch makes that choice. applyRemoteConfig updates rows and SdkConfig together, and for each
 * item the map lacks it deletes the row and restores a built-in default. loadFromDatabase walks
 * every row and copies each recognized value back into SdkConfig, leaving fields that have no row
 * untouched.
 */
package com.getui.gs.ias.c.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.getui.gs.ias.core.SdkConfig;
import com.getui.gs.ias.data.store.bean.PageInfo;
import com.getui.gs.ias.util.Logger;

import java.util.Map;

/**
 * sdk内部状态及动态配置的持久化存储。
 */
public class SdkStateDatabase extends DatabaseTable {

    /**
     * 单例
     */
    private static SdkStateDatabase sInstance = null;

    /**
     * Private, so the instance held by getInstance is the only object this class creates.
     */
    private SdkStateDatabase() {
    }

    /**
     * Creates the shared instance on the first call; later calls return that same object, whose
     * table methods all go through the inherited dbHelper.
     */
    public static SdkStateDatabase getInstance() {
        // The unlocked check skips taking the monitor on every call once the instance exists.
        if (sInstance == null) {
            synchronized (SdkStateDatabase.class) {
                // Checked again under the lock because two threads can both pass the first check;
                // only the first to enter creates the object, and the second then finds it set.
                if (sInstance == null) {
                    sInstance = new SdkStateDatabase();
                }
            }
        }
        return sInstance;
    }

    /***********************
     *      需持久化的字段     *
     ***********************/

    /** 流量消耗清零时间戳 */
    private static final int KEY_TRAN_DATA_E2T_TIMESTAMP = 3011;

    /** 动态配置时间戳 */
    private static final int KEY_DYNAMIC_TIMESTAMP = 1001;
    /** 动态配置拉取标记 */
    private static final int KEY_DYNAMIC_TAG = 1002;

    /** 动态配置：BI批量接口请求日志条数 */
    private static final int KEY_REQ_MAX_RECORDS = 2003;
    /** 动态配置：bi数据上传间隔（时间）  */
    private static final int KEY_UPLOAD_BI_INTERVAL = 2006;

    /** 动态配置：单次事件累计上传限制次数 */
    private static final int KEY_UPLOAD_BI_EVENT_LIMITED_MAX_COUNT = 2007;
    /** 动态配置：单次上传字节限制 */
    private static final int KEY_UPLOAD_BI_LIMITED_MAX_BYTE = 2008;
    /** 动态配置：单次上传条数限制 */
    private static final int KEY_UPLOAD_BI_LIMITED_MAX_COUNT = 2009;
    /** 动态配置：上传策略类型 */
    private static final int KEY_UPLOAD_BI_STRAT_TYPE = 2010;
    /** 动态配置：有效活跃时间下限 */
    private static final int KEY_UPLOAD_BI_VALID_ACTIVE_MIN_TIME = 2011;
    /** 动态配置：有效活跃时间上限 */
    private static final int KEY_UPLOAD_BI_VALID_ACTIVE_MAX_TIME = 2012;
    /** 动态配置：采集配置开关 */
    private static final int KEY_UPLOAD_ALWAYS_COLLECT_ENABLE = 2013;
    /** 动态配置：HOOK开关 */
    private static final int KEY_UPLOAD_ALWAYS_UPLOAD_ENABLE = 2014;
    /** 动态配置：Init Geshu开关 */
    private static final int KEY_INIT_GESHU_ENABLE = 2015;
    /** 动态配置：page事件开关 */
    private static final int KEY_PAGE_EVENT_ENABLE = 2016;
    /** 动态配置：sdk自MO开关 */
    private static final int KEY_SDK_STAT_ENABLE = 2017;
    /** 动态配置：App_list开关 */
    private static final int KEY_SDK_APPLIST_ENABLE = 2018;

    /** 首次绑定设备数据 */
    private static final int KEY_FIRST_BIND_DEVICE = 3008;
    /** 首次绑定设备时间(新) */
    private static final int KEY_FIRST_BIND_DEVICE_NEW = 3019;
    /** 是否在后台启动App */
    private static final int KEY_ISBACKGROUND_START = 3020;
    /** 首标签 */
    private static final int KEY_FIRST_TAG = 3001;
    /** 二级标签 */
    private static final int KEY_SECOND_TAG = 3002;
    /** 三级标签 */
    private static final int KEY_THIRD_TAG = 3003;
    /** 场景 */
    private static final int KEY_SCENE = 3004;

    /** 上传事件的时间戳 */
    private static final int KEY_UPLOAD_EVENT_TIMESTAMP = 3009;

    /** 绑定信息时间戳 */
    private static final int KEY_BIND_INFO_TIMESTAMP = 3018;

    /** 基础配置 */
    private static final int KEY_BASECONFIGS = 3021;
    /** 上传策略类型 */
    private static final int KEY_UPLOAD_STRATEGY_TYPE = 3012;
    /** 上传策略：上传周期：分钟 */
    private static final int KEY_UPLOAD_PERIOD_MINUTES = 3013;
    /**
     * Like every key constant here, 3014 is the s value of its row. Rows written by earlier runs
     * are found only by this number, so changing it leaves the old row unread, since
     * loadFromDatabase skips unknown keys. Two keys sharing a number would overwrite each other
     * through replace.
     */
    private static final int KEY_UPLOAD_PERIOD_FIVE_MINUTES = 3014;
    /** 上传策略：BI首次上报时间标记 */
    private static final int KEY_UPLOAD_BI_FIRST_TIME_FLAG = 3015;
    /** 上传策略：BI本次上传时间 */
    private static final int KEY_UPLOAD_BI_THIS_TIME = 3016;
    /** 上传策略：流控标记 */
    private static final int KEY_UPLOAD_FC_NUM = 3017;

    /** SDK启动的时间戳 */
    private static final int KEY_BI_START_UP_T = 3022;
    /** SDK结束的时间戳 */
    private static final int KEY_BI_EXIT_T = 3023;

    /** page信息: 当前页面的名字 */
    private static final int KEY_PAGE_CURRENT_NAME = 4001;
    /** page信息：前一个页面的名字 */
    private static final int KEY_PAGE_FROM_NAME = 4002;
    /** page信息: 页面的退出时间 */
    private static final int KEY_PAGE_EXIT_TIME = 4003;
    /** page信息: 页面的开始时间  */
    private static final int KEY_PAGE_ENTER_TIME = 4004;
    /** page信息：页面的原生title */
    private static final int KEY_PAGE_TITLE = 4005;
    /** page信息：页面的webview title */
    private static final int KEY_PAGE_WEBVIEW_TITLE = 4006;
    /** page信息：页面是否已退出 */
    private static final int KEY_PAGE_ISEXIT_STAT = 4007;

    /**
     * Every query, insert and delete in this class builds its SQL from this name, createTableSql
     * included, so they all target the same table.
     */
    @Override
    String tableName() {
        return "r";
    }

    /**
     * Key s is an integer primary key, so each key has at most one row. Column b is declared text,
     * but SQLite keeps the byte arrays from saveBlobRecord as blobs because a text-affinity column
     * does not convert blob values.
     */
    @Override
    String createTableSql() {
        // The if not exists clause lets the statement run again without error when the table is
        // already there.
        return "create table if not exists " + tableName() +
                "(s integer primary key, b text)";
    }

    /**
     * Removes the row for one key, so loadFromDatabase finds nothing for it and leaves the
     * matching SdkConfig field at its prior value; deleting a key that has no row changes nothing
     * and raises no error.
     */
    private void deleteByKey(int key) {
        try {
            // The key is bound to the s=? placeholder as its decimal text, e.g. 2003 becomes
            // "2003".
            dbHelper.getWritableDatabase().delete(tableName(), "s=?", new String[]{key + ""});
        } catch (Throwable e) {
            // Failures are only logged, so callers cannot tell a failed delete from a successful
            // one.
            Logger.error(e);
        }
    }

    /**
     * Stores a value as plain text. loadFromDatabase reads it back with getString, so only keys
     * listed in its text group may be written here.
     */
    private void saveStringRecord(int key, String value) {
        try {
            // A fresh ContentValues per call holds just the two columns, the key and its value.
            ContentValues cv = new ContentValues();
            cv.put("s", key);
            cv.put("b", value);
            // replace inserts a new row, or swaps out the row that already has this s, so saving
            // the same key twice keeps only the last value.
            dbHelper.getWritableDatabase().replace(tableName(), null, cv);
        } catch (Throwable e) {
            // Any failure, including opening the database, is logged and swallowed, and the caller
            // goes on as if the write had happened.
            Logger.error(e);
        }
    }

    /**
     * Stores already encoded bytes as a blob. loadFromDatabase reads these keys with getBlob and
     * passes them through decode, so a blob key must always be written here and never as text.
     */
    private void saveBlobRecord(int key, byte[] value) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("s", key);
            cv.put("b", value);
            // Uses the same one-row-per-key replace as the text writer.
            dbHelper.getWritableDatabase().replace(tableName(), null, cv);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * 保存场景值
     */
    public void saveLongRecord(long value) {
        // Despite the method name, the value lands under the scene key. For example, 42 becomes
        // the text "42", whose bytes are encoded and stored; loadFromDatabase decodes them and
        // turns them back into 42 with Long.parseLong.
        saveBlobRecord(KEY_SCENE, encode(String.valueOf(value).getBytes()));
    }

    /**
     * page详细信息
     */

    public void savePageInfo(PageInfo pageInfo) {

        // The page name must be non-null: getBytes runs outside any try, so a null throws to the
        // caller before any page row is written.
        saveBlobRecord(KEY_PAGE_CURRENT_NAME, encode(pageInfo.getPageName().getBytes()));
        // An empty from-page name deletes the row of an earlier page, so the next load does not
        // give that page's name to this one. The same holds for the title and the webview title.
        if (!TextUtils.isEmpty(pageInfo.getFromPageName())) {
            saveBlobRecord(KEY_PAGE_FROM_NAME, encode(pageInfo.getFromPageName().getBytes()));
        } else {
            deleteByKey(KEY_PAGE_FROM_NAME);
        }
        // The enter and exit times are written on every call as decimal text, e.g. an enter time
        // of 1700 is stored as the encoded bytes of "1700". loadFromDatabase reads both back with
        // Long.valueOf.
        saveBlobRecord(KEY_PAGE_ENTER_TIME, encode(String.valueOf(pageInfo.getEnterTime()).getBytes()));
        saveBlobRecord(KEY_PAGE_EXIT_TIME, encode(String.valueOf(pageInfo.getExitTime()).getBytes()));
        if (!TextUtils.isEmpty(pageInfo.getTitle())) {
            saveBlobRecord(KEY_PAGE_TITLE, encode(pageInfo.getTitle().getBytes()));
        } else {
            deleteByKey(KEY_PAGE_TITLE);
        }
        if (!TextUtils.isEmpty(pageInfo.getWebViewTitle())) {
            saveBlobRecord(KEY_PAGE_WEBVIEW_TITLE, encode(pageInfo.getWebViewTitle().getBytes()));
        } else {
            deleteByKey(KEY_PAGE_WEBVIEW_TITLE);
        }
        // isExit must also be non-null. A null throws here after the other page rows have already
        // been replaced, so those rows then describe the new page while the exit flag still holds
        // the old one.
        saveBlobRecord(KEY_PAGE_ISEXIT_STAT, encode(pageInfo.getIsExit().getBytes()));
        // Logs the fields as they were passed in, not as read back, so a write that failed inside
        // saveBlobRecord does not show up here.
        Logger.debug("page... setPageInfo pageName:"+pageInfo.getPageName()+",from:"+pageInfo.getFromPageName()+",enterTime:"+
                pageInfo.getEnterTime()+",exitTime:"+pageInfo.getExitTime()+",title:"+pageInfo.getTitle()+",wvTitle:"
                +pageInfo.getWebViewTitle()+",isExit:"+pageInfo.getIsExit());
    }

    /**
     * Writes the third-level tag key, not the first or second, and loadFromDatabase restores it
     * into SdkConfig.thirdTag. A null tag throws from getBytes before anything is stored.
     */
    public void saveTag(String tag) {
        saveBlobRecord(KEY_THIRD_TAG, encode(tag.getBytes()));
    }

    /**
     * Stored under the first-tag key and restored into SdkConfig.firstTag by the same decode path.
     */
    public void saveFirstTag(String tag) {
        saveBlobRecord(KEY_FIRST_TAG, encode(tag.getBytes()));
    }

    /**
     * The whole config string is stored as one encoded blob. It is restored as decoded text into
     * SdkConfig.baseConfigs, and nothing here parses its contents.
     */
    public void saveBaseConfigs(String tag) {
        saveBlobRecord(KEY_BASECONFIGS, encode(tag.getBytes()));
    }

    /**
     * Stored under the second-tag key and restored into SdkConfig.secondTag.
     */
    public void saveSecondTag(String tag) {
        saveBlobRecord(KEY_SECOND_TAG, encode(tag.getBytes()));
    }


    /**
     * 上传事件时间戳
     */
    public void saveUploadEventTimestamp(long longRecord) {
        // Stored as encoded decimal text and restored with Long.parseLong into
        // SdkConfig.uploadEventTimestamp.
        saveBlobRecord(KEY_UPLOAD_EVENT_TIMESTAMP, encode(String.valueOf(longRecord).getBytes()));
    }

    /**
     * Plain text, unlike the tags, because this key belongs to the group that loadFromDatabase
     * reads with getString. A null or empty value is stored but skipped on load, so
     * SdkConfig.isBackgroundStart keeps whatever it held.
     */
    public void saveBackgroundStart(String tag) {
        saveStringRecord(KEY_ISBACKGROUND_START, tag);
    }

    /**
     * 首次-绑定设备数据
     */
    public void saveFirstBindDevice(String firstBindDevice) {
        // Text row restored into SdkConfig.firstBindDevice. As with the other text keys, a null or
        // empty value is written but ignored on the next load.
        saveStringRecord(KEY_FIRST_BIND_DEVICE, firstBindDevice);
    }

    /**
     * 首次-绑定设备时间(新)
     */
    public void saveFirstBindDeviceNew(String firstBindDevice) {
        // Text row restored into SdkConfig.firstBindDeviceNew.
        saveStringRecord(KEY_FIRST_BIND_DEVICE_NEW, firstBindDevice);
    }

    /**
     * 绑定数据请求的时间
     */
    public void saveBindInfoTimestamp(long timestamp) {
        // Encoded decimal text, restored with Long.parseLong into SdkConfig.bindInfoTimestamp. A
        // row whose decoded text is not a number is logged and skipped.
        saveBlobRecord(KEY_BIND_INFO_TIMESTAMP, encode(String.valueOf(timestamp).getBytes()));
    }

    /**
     * 保存SDK启动的时间
     */
    public void saveSdkStartTimestamp(long value) {
        // Restored into SdkConfig.sdkStartTimestamp; the end timestamp is kept under its own key
        // by the method below.
        saveBlobRecord(KEY_BI_START_UP_T, encode(String.valueOf(value).getBytes()));
    }

    /**
     * 保存SDK结束的时间
     */
    public void saveSdkEndTimestamp(long value) {
        // Restored into SdkConfig.sdkEndTimestamp through the same decode and Long.parseLong path
        // as the start time.
        saveBlobRecord(KEY_BI_EXIT_T, encode(String.valueOf(value).getBytes()));
    }

    /**
     * Takes no argument: it persists whatever SdkConfig.dynamicConfigTimestamp holds right now, so
     * the caller must set that field first. The value is written as plain decimal text, e.g. 1234
     * as "1234", and read back with Long.parseLong.
     */
    public void saveDynamicTimestamp() {
        saveStringRecord(KEY_DYNAMIC_TIMESTAMP, String.valueOf(SdkConfig.dynamicConfigTimestamp));
    }

    /**
     * Also takes its value from SdkConfig rather than a parameter. A null or empty tag is written
     * but ignored on the next load, so the in-memory value stays as it was.
     */
    public void saveDynamicTag() {
        saveStringRecord(KEY_DYNAMIC_TAG, SdkConfig.dynamicConfigTag);
    }

    /**
     * 动态配置
     */
    public void applyRemoteConfig(Map<String, String> listDynamicConfJSON) {
        // The fourteen items are all handled the same way. A non-empty value is parsed (the two
        // active times are also scaled), saved as normalized text and assigned to SdkConfig. A
        // missing or empty value deletes its row and restores a built-in default, so an empty map
        // resets all fourteen. A null map throws on the first get, which is only logged, and
        // nothing changes.
        try {
            // Map keys are the server's item names. get returns null for an absent name, and
            // TextUtils.isEmpty treats that null like an empty string.
            String reqMaxRecords = listDynamicConfJSON.get("sdk.ias.one.req.max.records");
            if (!TextUtils.isEmpty(reqMaxRecords)) {
                // The value is parsed before it is saved, so a non-numeric value such as "abc"
                // is never stored; parseInt throws and aborts the remaining items. Items 2007,
                // 2009 and 2010 below save the same way.
                saveStringRecord(KEY_REQ_MAX_RECORDS, String.valueOf(Integer.parseInt(reqMaxRecords)));
                // The field is assigned only after the row write. If the write fails,
                // saveStringRecord only logs it and the field still takes the new value, so memory
                // and storage differ until the next apply.
                SdkConfig.reqMaxRecords = Integer.parseInt(reqMaxRecords);
            } else {
                deleteByKey(KEY_REQ_MAX_RECORDS);
                // 100 is the in-memory default when the server sends nothing. With the row
                // deleted, a later loadFromDatabase leaves the field at SdkConfig's own initial
                // value instead of restoring 100.
                SdkConfig.reqMaxRecords = 100;
            }

            String uploadBIInterval = listDynamicConfJSON.get("sdk.ias.upload.bi.interval");
            if (!TextUtils.isEmpty(uploadBIInterval)) {
                // The value is normalized before saving: "015" is stored as "15", while " 15" with
                // a leading space throws NumberFormatException and ends the remaining items.
                saveStringRecord(KEY_UPLOAD_BI_INTERVAL, String.valueOf(Integer.parseInt(uploadBIInterval)));
                SdkConfig.uploadBiInterval = Integer.parseInt(uploadBIInterval);
            } else {
                deleteByKey(KEY_UPLOAD_BI_INTERVAL);
                // A default of 10 applies when the item is absent or empty.
                SdkConfig.uploadBiInterval = 10;
            }

            // Saved under 2007, which loadFromDatabase reads back as text into the same field.
            String uploadBIEventLimitedMaxCount = listDynamicConfJSON.get("sdk.ias.upload.bi.event.limited.max.count");
            if (!TextUtils.isEmpty(uploadBIEventLimitedMaxCount)) {
                saveStringRecord(KEY_UPLOAD_BI_EVENT_LIMITED_MAX_COUNT, String.valueOf(Integer.parseInt(uploadBIEventLimitedMaxCount)));
                SdkConfig.uploadBiEventLimitedMaxCount = Integer.parseInt(uploadBIEventLimitedMaxCount);
            } else {
                deleteByKey(KEY_UPLOAD_BI_EVENT_LIMITED_MAX_COUNT);
                SdkConfig.uploadBiEventLimitedMaxCount = 10;
            }

            String uploadBILimitedMaxByte = listDynamicConfJSON.get("sdk.ias.upload.bi.limited.max.byte");
            if (!TextUtils.isEmpty(uploadBILimitedMaxByte)) {
                saveStringRecord(KEY_UPLOAD_BI_LIMITED_MAX_BYTE, String.valueOf(Integer.parseInt(uploadBILimitedMaxByte)));
                SdkConfig.uploadBiLimitedMaxByte = Integer.parseInt(uploadBILimitedMaxByte);
            } else {
                deleteByKey(KEY_UPLOAD_BI_LIMITED_MAX_BYTE);
                // 5 * 1024 = 5120 is the default byte limit.
                SdkConfig.uploadBiLimitedMaxByte = 5 * 1024;
            }

            String uploadBILimitedMaxCount = listDynamicConfJSON.get("sdk.ias.upload.bi.max.count");
            if (!TextUtils.isEmpty(uploadBILimitedMaxCount)) {
                saveStringRecord(KEY_UPLOAD_BI_LIMITED_MAX_COUNT, String.valueOf(Integer.parseInt(uploadBILimitedMaxCount)));
                SdkConfig.uploadBiLimitedMaxCount = Integer.parseInt(uploadBILimitedMaxCount);
            } else {
                deleteByKey(KEY_UPLOAD_BI_LIMITED_MAX_COUNT);
                SdkConfig.uploadBiLimitedMaxCount = 10;
            }

            String dConfStratType = listDynamicConfJSON.get("sdk.ias.upload.strat.type");
            if (!TextUtils.isEmpty(dConfStratType)) {
                saveStringRecord(KEY_UPLOAD_BI_STRAT_TYPE, String.valueOf(Integer.parseInt(dConfStratType)));
                SdkConfig.uploadStrategyType = Integer.parseInt(dConfStratType);
            } else {
                deleteByKey(KEY_UPLOAD_BI_STRAT_TYPE);
                // 0 is the default strategy type. loadFromDatabase also fills this field from the
                // separate 3012 blob row, and when both rows exist, whichever one the cursor
                // returns later sets the value.
                SdkConfig.uploadStrategyType = 0;
            }

            String uploadBIValidActiveMinTime = listDynamicConfJSON.get("sdk.ias.upload.bi.valid.active.min.time");
            if (!TextUtils.isEmpty(uploadBIValidActiveMinTime)) {
                // The server value is in seconds and is stored already in milliseconds: "5" is
                // saved as "5000", and loadFromDatabase parses it without scaling again. The
                // multiplication is unchecked, so an input above about 9.2e15 seconds wraps
                // around.
                saveStringRecord(KEY_UPLOAD_BI_VALID_ACTIVE_MIN_TIME, String.valueOf(Long.parseLong(uploadBIValidActiveMinTime) * 1000));
                SdkConfig.validActiveMinTime = Long.parseLong(uploadBIValidActiveMinTime) * 1000; //ms
            } else {
                deleteByKey(KEY_UPLOAD_BI_VALID_ACTIVE_MIN_TIME);
                // 1 * 1000 = 1000 ms, one second, is the default lower bound.
                SdkConfig.validActiveMinTime = 1 * 1000;
            }

            String uploadBIValidActiveMaxTime = listDynamicConfJSON.get("sdk.ias.upload.bi.valid.active.max.time");
            if (!TextUtils.isEmpty(uploadBIValidActiveMaxTime)) {
                saveStringRecord(KEY_UPLOAD_BI_VALID_ACTIVE_MAX_TIME, String.valueOf(Long.parseLong(uploadBIValidActiveMaxTime) * 1000));
                SdkConfig.validActiveMaxTime = Long.parseLong(uploadBIValidActiveMaxTime) * 1000; //ms
            } else {
                deleteByKey(KEY_UPLOAD_BI_VALID_ACTIVE_MAX_TIME);
                // 3 * 60 * 60 * 1000 = 10,800,000 ms, or three hours. The L suffix makes the final
                // product a long to match the field.
                SdkConfig.validActiveMaxTime = 3 * 60 * 60 * 1000L; //ms
            }

            String uploadAlwaysCollectEnable = listDynamicConfJSON.get("sdk.component.always.collect.enable");
            if (!TextUtils.isEmpty(uploadAlwaysCollectEnable)) {
                // parseBoolean yields true only for "true" in any letter case, so "yes" or "1" are
                // stored and applied as false. Unlike the numeric items, a bad boolean never
                // throws.
                saveStringRecord(KEY_UPLOAD_ALWAYS_COLLECT_ENABLE, String.valueOf(Boolean.parseBoolean(uploadAlwaysCollectEnable)));
                SdkConfig.alwaysCollectEnable = Boolean.parseBoolean(uploadAlwaysCollectEnable);
            } else {
                deleteByKey(KEY_UPLOAD_ALWAYS_COLLECT_ENABLE);
                // When absent, collection stays off. The five switches below default to true
                // instead.
                SdkConfig.alwaysCollectEnable = false;
            }

            String uploadAlwaysHookEnable = listDynamicConfJSON.get("sdk.component.always.hook.enable");
            if (!TextUtils.isEmpty(uploadAlwaysHookEnable)) {
                // The hook switch is kept under the key constant named for upload. A non-empty
                // value other than "true" stores false, even though an absent value gives true.
                saveStringRecord(KEY_UPLOAD_ALWAYS_UPLOAD_ENABLE, String.valueOf(Boolean.parseBoolean(uploadAlwaysHookEnable)));
                SdkConfig.alwaysHookEnable = Boolean.parseBoolean(uploadAlwaysHookEnable);
            } else {
                deleteByKey(KEY_UPLOAD_ALWAYS_UPLOAD_ENABLE);
                SdkConfig.alwaysHookEnable = true;
            }

            String initGeshuEnable = listDynamicConfJSON.get("sdk.ias.init.geshu.enable");
            if (!TextUtils.isEmpty(initGeshuEnable)) {
                // Boolean.valueOf followed by String.valueOf writes the same "true" or "false"
                // text as parseBoolean would, so the saved row always holds one of those two
                // words.
                saveStringRecord(KEY_INIT_GESHU_ENABLE, String.valueOf(Boolean.valueOf(initGeshuEnable)));
                SdkConfig.initGeshuEnable = Boolean.parseBoolean(initGeshuEnable);
            } else {
                deleteByKey(KEY_INIT_GESHU_ENABLE);
                SdkConfig.initGeshuEnable = true;
            }

            String pageEventEnable = listDynamicConfJSON.get("sdk.ias.page.event.enable");
            if (!TextUtils.isEmpty(pageEventEnable)) {
                saveStringRecord(KEY_PAGE_EVENT_ENABLE, String.valueOf(Boolean.valueOf(pageEventEnable)));
                SdkConfig.pageEventEnable = Boolean.parseBoolean(pageEventEnable);
            } else {
                deleteByKey(KEY_PAGE_EVENT_ENABLE);
                SdkConfig.pageEventEnable = true;
            }

            String sdkStatEnable = listDynamicConfJSON.get("sdk.ias.upload.sdk.stat.enable");
            if (!TextUtils.isEmpty(sdkStatEnable)) {
                saveStringRecord(KEY_SDK_STAT_ENABLE, String.valueOf(Boolean.valueOf(sdkStatEnable)));
                SdkConfig.sdkStatEnable = Boolean.parseBoolean(sdkStatEnable);
            } else {
                deleteByKey(KEY_SDK_STAT_ENABLE);
                SdkConfig.sdkStatEnable = true;
            }

            String sdkApplistEnable = listDynamicConfJSON.get("sdk.ias.upload.sdk.applist.enable");
            if (!TextUtils.isEmpty(sdkApplistEnable)) {
                saveStringRecord(KEY_SDK_APPLIST_ENABLE, String.valueOf(Boolean.valueOf(sdkApplistEnable)));
                SdkConfig.sdkApplistEnable = Boolean.parseBoolean(sdkApplistEnable);
            } else {
                deleteByKey(KEY_SDK_APPLIST_ENABLE);
                SdkConfig.sdkApplistEnable = true;
            }

        } catch (Throwable e) {
            Logger.error(e);
        }

        // Runs even after a caught failure, so it can show a mix of new and old values. The
        // limited max count is printed twice under two labels.
        Logger.debug("reqMaxRecord:" + SdkConfig.reqMaxRecords +
                ",uploadBIInterval" + SdkConfig.uploadBiInterval +
                ",uploadBILimitedMacCount" + SdkConfig.uploadBiLimitedMaxCount +
                ",uploadBIEventLimitedMaxCount" + SdkConfig.uploadBiEventLimitedMaxCount +
                ",uploadBILimitedMaxByte" + SdkConfig.uploadBiLimitedMaxByte +
                ",uploadBILimitedMaxCount" + SdkConfig.uploadBiLimitedMaxCount +
                ",dConfUploadBIStratType" + SdkConfig.uploadStrategyType
        );
    }

    /**
     * 从数据库读取配置
     */
    public void loadFromDatabase() {
        // Declared outside the try so the finally block can close whatever cursor the query
        // returned.
        Cursor c = null;
        try {
            // Reads every column of every row with no filter and no order; the empty selectionArgs
            // array goes with the null selection.
            c = dbHelper.getReadableDatabase().query(tableName(), null, null, new String[0], null, null, null);
            // An empty table makes moveToFirst return false, and nothing in SdkConfig changes.
            if (c != null && c.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws if the column is missing. That exception
                    // escapes to the outer catch and ends the whole scan, not just this row.
                    int key = c.getInt(c.getColumnIndexOrThrow("s"));
                    String strCache;
                    byte[] valCache;
                    // The first pass chooses how to read b for this key: text keys with getString,
                    // blob keys with getBlob, and unknown keys read nothing. The grouping must
                    // match the writer each key uses, or the second switch receives the wrong form
                    // and skips or misparses the row.
                    switch (key) {
                        case KEY_DYNAMIC_TIMESTAMP:
                        case KEY_DYNAMIC_TAG:
                        case KEY_REQ_MAX_RECORDS:
                        case KEY_UPLOAD_BI_INTERVAL:
                        case KEY_UPLOAD_BI_EVENT_LIMITED_MAX_COUNT:
                        case KEY_UPLOAD_BI_LIMITED_MAX_BYTE:
                        case KEY_UPLOAD_BI_LIMITED_MAX_COUNT:
                        case KEY_UPLOAD_BI_STRAT_TYPE:
                        case KEY_UPLOAD_BI_VALID_ACTIVE_MIN_TIME:
                        case KEY_UPLOAD_BI_VALID_ACTIVE_MAX_TIME:
                        case KEY_UPLOAD_ALWAYS_COLLECT_ENABLE:
                        case KEY_UPLOAD_ALWAYS_UPLOAD_ENABLE:
                        case KEY_INIT_GESHU_ENABLE:
                        case KEY_PAGE_EVENT_ENABLE:
                        case KEY_SDK_STAT_ENABLE:
                        case KEY_SDK_APPLIST_ENABLE:
                        case KEY_FIRST_BIND_DEVICE:
                        case KEY_FIRST_BIND_DEVICE_NEW:
                        case KEY_ISBACKGROUND_START:
                            // Text group: rows written by saveStringRecord, either directly or
                            // through applyRemoteConfig.
                            strCache = c.getString(c.getColumnIndexOrThrow("b"));
                            valCache = null;
                            break;
                        case KEY_FIRST_TAG:
                        case KEY_SECOND_TAG:
                        case KEY_THIRD_TAG:
                        case KEY_SCENE:
                        case KEY_UPLOAD_EVENT_TIMESTAMP:
                        case KEY_BIND_INFO_TIMESTAMP:
                        case KEY_TRAN_DATA_E2T_TIMESTAMP:
                        case KEY_BASECONFIGS:
                        case KEY_BI_START_UP_T:
                        case KEY_BI_EXIT_T:
                        case KEY_UPLOAD_STRATEGY_TYPE:
                        case KEY_UPLOAD_PERIOD_MINUTES:
                        case KEY_UPLOAD_PERIOD_FIVE_MINUTES:
                        case KEY_UPLOAD_BI_FIRST_TIME_FLAG:
                        case KEY_UPLOAD_BI_THIS_TIME:
                        case KEY_UPLOAD_FC_NUM:
                        case KEY_PAGE_CURRENT_NAME:
                        case KEY_PAGE_FROM_NAME:
                        case KEY_PAGE_TITLE:
                        case KEY_PAGE_WEBVIEW_TITLE:
                        case KEY_PAGE_ISEXIT_STAT:
                        case KEY_PAGE_EXIT_TIME:
                        case KEY_PAGE_ENTER_TIME:
                            // Blob group: values that went through encode, which decode turns back
                            // into text in the second switch.
                            valCache = c.getBlob(c.getColumnIndexOrThrow("b"));
                            strCache = null;
                            break;
                        // Any other key number reads nothing, so its row is skipped.
                        default:
                            valCache = null;
                            strCache = null;
                            break;
                    }

                    // A text row whose b is null or empty, or a blob row whose b is null, is
                    // skipped and the field keeps its prior value. An empty but non-null blob
                    // still reaches decode.
                    if (!TextUtils.isEmpty(strCache) || valCache != null) {
                        switch (key) {
                            case KEY_DYNAMIC_TIMESTAMP:
                                // 动态配置 -- timestamp
                                try {
                                    // Each case has its own try, so one unparseable row (here,
                                    // text such as "abc") is logged and the loop moves on to the
                                    // next row.
                                    SdkConfig.dynamicConfigTimestamp = Long.parseLong(strCache);
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic config timestamp, value:" + SdkConfig.dynamicConfigTimestamp);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_DYNAMIC_TAG:
                                // 动态配置 -- tag
                                try {
                                    SdkConfig.dynamicConfigTag = strCache;
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic tag, value:" + SdkConfig.dynamicConfigTag);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_REQ_MAX_RECORDS:
                                // 动态配置 -- 配置项: req_max_records
                                try {
                                    SdkConfig.reqMaxRecords = Integer.parseInt(strCache);
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic tag, value:" + SdkConfig.reqMaxRecords);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_BI_INTERVAL:
                                // 动态配置 -- 配置项: KEY_UPLOAD_BI_INTERVAL
                                try {
                                    // Cases that catch Exception rather than Throwable let an
                                    // Error escape to the outer catch, and that ends the scan.
                                    SdkConfig.uploadBiInterval = Integer.parseInt(strCache);
                                    Logger.debug("read upload bi interval from db : " + SdkConfig.uploadBiInterval);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_BI_EVENT_LIMITED_MAX_COUNT:
                                // 动态配置 -- 配置项: KEY_UPLOAD_BI_EVENT_LIMITED_MAX_COUNT
                                try {
                                    SdkConfig.uploadBiEventLimitedMaxCount = Integer.parseInt(strCache);
                                    Logger.debug("read upload bi event limited max count from db : " + SdkConfig.uploadBiEventLimitedMaxCount);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_BI_LIMITED_MAX_BYTE:
                                // 动态配置 -- 配置项: KEY_UPLOAD_BI_LIMITED_MAX_BYTE
                                try {
                                    SdkConfig.uploadBiLimitedMaxByte = Integer.parseInt(strCache);
                                    Logger.debug("read upload bi limited max byte from db : " + SdkConfig.uploadBiLimitedMaxByte);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_BI_LIMITED_MAX_COUNT:
                                // 动态配置 -- 配置项: KEY_UPLOAD_BI_LIMITED_MAX_COUNT
                                try {
                                    SdkConfig.uploadBiLimitedMaxCount = Integer.parseInt(strCache);
                                    Logger.debug("read upload bi limited max count from db : " + SdkConfig.uploadBiLimitedMaxCount);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_BI_STRAT_TYPE:
                                // 动态配置 -- 配置项: KEY_UPLOAD_BI_STRAT_TYPE
                                try {
                                    // Fills the same field as the 3012 blob case further down.
                                    // With both rows present, the row the cursor yields later
                                    // decides the value.
                                    SdkConfig.uploadStrategyType = Integer.parseInt(strCache);
                                    Logger.debug("read upload bi strategy type from db : " + SdkConfig.uploadStrategyType);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_BI_VALID_ACTIVE_MIN_TIME:
                                // 动态配置 -- 配置项: KEY_UPLOAD_BI_VALID_ACTIVE_MIN_TIME
                                try {
                                    // applyRemoteConfig already stored this in milliseconds, so
                                    // nothing is scaled here: "5000" gives 5000.
                                    SdkConfig.validActiveMinTime = Long.parseLong(strCache);
                                    Logger.debug("read upload bi valid active min time from db : " + SdkConfig.validActiveMinTime);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_BI_VALID_ACTIVE_MAX_TIME:
                                // 动态配置 -- 配置项: KEY_UPLOAD_BI_VALID_ACTIVE_MAX_TIME
                                try {
                                    SdkConfig.validActiveMaxTime = Long.parseLong(strCache);
                                    Logger.debug("read upload bi valid active time max from db : " + SdkConfig.validActiveMaxTime);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_ALWAYS_COLLECT_ENABLE:
                                // 动态配置 -- 配置项: KEY_UPLOAD_ALWAYS_COLLECT_ENABLE
                                try {
                                    // Any text other than "true", in any letter case, gives false,
                                    // so a row here cannot throw during parsing.
                                    SdkConfig.alwaysCollectEnable = Boolean.parseBoolean(strCache);
                                    Logger.debug("read upload always collect enable from db : " + SdkConfig.alwaysCollectEnable);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_ALWAYS_UPLOAD_ENABLE:
                                // 动态配置 -- 配置项: KEY_UPLOAD_ALWAYS_UPLOAD_ENABLE
                                try {
                                    SdkConfig.alwaysHookEnable = Boolean.parseBoolean(strCache);
                                    Logger.debug("read upload always hook enable from db : " + SdkConfig.alwaysHookEnable);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_INIT_GESHU_ENABLE:
                                // 动态配置 -- 配置项: KEY_INIT_GESHU_ENABLE
                                try {
                                    SdkConfig.initGeshuEnable = Boolean.parseBoolean(strCache);
                                    Logger.debug("read init geshu enable from db : " + SdkConfig.initGeshuEnable);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_PAGE_EVENT_ENABLE:
                                // 动态配置 -- 配置项: KEY_PAGE_EVENT_ENABLE
                                try {
                                    SdkConfig.pageEventEnable = Boolean.parseBoolean(strCache);
                                    Logger.debug("read page event enable from db : " + SdkConfig.pageEventEnable);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_SDK_STAT_ENABLE:
                                // 动态配置 -- 配置项: KEY_SDK_STAT_ENABLE
                                try {
                                    SdkConfig.sdkStatEnable = Boolean.parseBoolean(strCache);
                                    Logger.debug("read sdk stat enable from db : " + SdkConfig.sdkStatEnable);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_SDK_APPLIST_ENABLE:
                                // 动态配置 -- 配置项: KEY_SDK_APPLIST_ENABLE
                                try {
                                    SdkConfig.sdkApplistEnable = Boolean.parseBoolean(strCache);
                                    Logger.debug("read sdk applist enable from db : " + SdkConfig.sdkApplistEnable);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_FIRST_TAG:
                                // 首标签
                                try {
                                    // The result of decode is stored as is. Anything decode throws
                                    // is caught here, and the tag keeps its prior value.
                                    SdkConfig.firstTag = decode(valCache);
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic tag, value:" + SdkConfig.firstTag);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_SECOND_TAG:
                                // 二级标签
                                try {
                                    SdkConfig.secondTag = decode(valCache);
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic tag, value:" + SdkConfig.secondTag);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_THIRD_TAG:
                                // 三级标签
                                try {
                                    SdkConfig.thirdTag = decode(valCache);
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic tag, value:" + SdkConfig.thirdTag);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_SCENE:
                                // 场景
                                try {
                                    // The scene row holds decimal text from saveLongRecord; for
                                    // example, decoded "42" gives 42.
                                    SdkConfig.scene = Long.parseLong(decode(valCache));
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic tag, value:" + SdkConfig.scene);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_EVENT_TIMESTAMP:
                                // 上传事件的时间戳
                                try {
                                    // Restores the value written by saveUploadEventTimestamp. The
                                    // decoded text must be a plain decimal long.
                                    SdkConfig.uploadEventTimestamp = Long.parseLong(decode(valCache));
                                    Logger.debug("read uploadEventTimestamp from db : " + SdkConfig.uploadEventTimestamp);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_STRATEGY_TYPE:
                                // 动态配置 -- 配置项: KEY_UPLOAD_STRATEGY_TYPE
                                try {
                                    // Sets the same field as the 2010 case above, but this row is
                                    // a blob and is decoded before parsing.
                                    SdkConfig.uploadStrategyType = Integer.parseInt(decode(valCache));
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic tag, value:" + SdkConfig.uploadStrategyType);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_PERIOD_MINUTES:
                                // 动态配置 -- 配置项: KEY_UPLOAD_PERIOD_MINUTES
                                try {
                                    // Integer.parseInt limits this value to the int range; a
                                    // decoded "3000000000" fails, is logged, and the field is not
                                    // changed.
                                    SdkConfig.uploadPeriodMinutes = Integer.parseInt(decode(valCache));
                                    Logger.debug("read upload period minutes from db : " + SdkConfig.uploadPeriodMinutes);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_PERIOD_FIVE_MINUTES:
                                // 动态配置 -- 配置项: KEY_UPLOAD_PERIOD_FIVE_MINUTES
                                try {
                                    SdkConfig.uploadPeriodFiveMinutes = Integer.parseInt(decode(valCache));
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic tag, value:" + SdkConfig.uploadPeriodFiveMinutes);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_BI_FIRST_TIME_FLAG:
                                // 动态配置 -- 配置项: KEY_UPLOAD_BI_FIRST_TIME_FLAG
                                try {
                                    // Kept as decoded text. No number parsing happens for this
                                    // flag or for the next one.
                                    SdkConfig.uploadBiFirstTimeFlag = decode(valCache);
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic tag, value:" + SdkConfig.uploadBiFirstTimeFlag);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_BI_THIS_TIME:
                                // 动态配置 -- 配置项: KEY_UPLOAD_BI_THIS_TIME
                                try {
                                    SdkConfig.uploadBiThisTime = decode(valCache);
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic tag, value:" + SdkConfig.uploadBiThisTime);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_UPLOAD_FC_NUM:
                                // 动态配置 -- 配置项: KEY_UPLOAD_FC_NUM
                                try {
                                    // Only a decoded "true", in any letter case, sets the flag;
                                    // any other text clears it.
                                    SdkConfig.flowControlFlag = Boolean.parseBoolean(decode(valCache));
                                    Logger.debug("read config from db --- key:" + key + "#" + "dynamic tag, value:" + SdkConfig.flowControlFlag);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_FIRST_BIND_DEVICE:
                                // 首次绑定设备数据
                                try {
                                    if (TextUtils.isEmpty(strCache)) {
                                        strCache = "1";
                                    }
                                    SdkConfig.firstBindDevice = strCache;
                                    Logger.debug("read isFirstBindDevice from db : " + SdkConfig.firstBindDevice);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_BIND_INFO_TIMESTAMP:
                                // 绑定信息时间戳
                                try {
                                    // Pairs with saveBindInfoTimestamp: written as encoded decimal
                                    // text and restored as a long.
                                    SdkConfig.bindInfoTimestamp = Long.parseLong(decode(valCache));
                                    Logger.debug("read bindInfoTimestamp from db : " + SdkConfig.bindInfoTimestamp);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_FIRST_BIND_DEVICE_NEW:
                                // 首次绑定设备时间(新)
                                try {
                                    if (TextUtils.isEmpty(strCache)) {
                                        strCache = System.currentTimeMillis() + "";
                                    }
                                    SdkConfig.firstBindDeviceNew = strCache;
                                    Logger.debug("read isFirstBindDevice_new from db : " + SdkConfig.firstBindDeviceNew);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_TRAN_DATA_E2T_TIMESTAMP:
                                // 流量消耗清零时间
                                try {
                                    // Restored by the same decode and Long.parseLong path as the
                                    // other blob timestamps.
                                    SdkConfig.tranDataE2TTimestamp = Long.parseLong(decode(valCache));
                                    Logger.debug("read tranDataE2TTimestamp from db : " + SdkConfig.tranDataE2TTimestamp);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_ISBACKGROUND_START:
                                // 是否在后台启动App
                                try {
                                    if (TextUtils.isEmpty(strCache)) {
                                        strCache = "0";
                                    }
                                    SdkConfig.isBackgroundStart = strCache;
                                    Logger.debug("read KEY_ISBACKGROUND_START from db : " + SdkConfig.isBackgroundStart);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_BASECONFIGS:
                                // sdk 配置
                                try {
                                    // Restored as the raw decoded string that saveBaseConfigs
                                    // stored.
                                    SdkConfig.baseConfigs = decode(valCache);
                                    Logger.debug("read baseConfigs from db : " + SdkConfig.baseConfigs);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_BI_START_UP_T:
                                // SDK启动时间戳
                                try {
                                    SdkConfig.sdkStartTimestamp = Long.parseLong(decode(valCache));
                                    Logger.debug("read sdkStartTimestamp from db : " + SdkConfig.sdkStartTimestamp);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_BI_EXIT_T:
                                // SDK结束时间戳
                                try {
                                    SdkConfig.sdkEndTimestamp = Long.parseLong(decode(valCache));
                                    Logger.debug("read sdkEndTimestamp from db : " + SdkConfig.sdkEndTimestamp);
                                } catch (Exception e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_PAGE_CURRENT_NAME:
                                // 当前页面名
                                try {
                                    // The page rows rebuild the last page saved by savePageInfo.
                                    // Rows that method deleted for empty values leave those fields
                                    // at their prior contents.
                                    SdkConfig.pageCurrentName = decode(valCache);
                                    Logger.debug("read pageCurrentName from db :" + SdkConfig.pageCurrentName);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_PAGE_FROM_NAME:
                                // 前一个页面
                                try {
                                    SdkConfig.pageFromName = decode(valCache);
                                    Logger.debug("read pageFromName from db :" + SdkConfig.pageFromName);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_PAGE_EXIT_TIME:
                                // 退出页面时间戳
                                try {
                                    // Long.valueOf yields a boxed Long, e.g. decoded "1700" gives
                                    // 1700. A non-number is logged, and the previous time is kept.
                                    SdkConfig.pageExitTime = Long.valueOf(decode(valCache));
                                    Logger.debug("read pageExitTime from db :" + SdkConfig.pageExitTime);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_PAGE_ENTER_TIME:
                                // 进入页面时间戳
                                try {
                                    // Pairs with the exit time above; savePageInfo writes both in
                                    // the same call.
                                    SdkConfig.pageEnterTime = Long.valueOf(decode(valCache));
                                    Logger.debug("read pageEnterTime from db :" + SdkConfig.pageEnterTime);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_PAGE_TITLE:
                                // 原生标题
                                try {
                                    SdkConfig.pageTitle = decode(valCache);
                                    Logger.debug("read pageTitle from db :" + SdkConfig.pageTitle);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_PAGE_WEBVIEW_TITLE:
                                // webview标题
                                try {
                                    SdkConfig.pageWebviewTitle = decode(valCache);
                                    Logger.debug("read pageWebviewTitle from db :" + SdkConfig.pageWebviewTitle);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;
                            case KEY_PAGE_ISEXIT_STAT:
                                // 页面是否已退出
                                try {
                                    // Kept as the decoded text, with no conversion to a boolean.
                                    SdkConfig.pageIsExit = decode(valCache);
                                    Logger.debug("read pageIsExit from db :" + SdkConfig.pageIsExit);
                                } catch (Throwable e) {
                                    Logger.error(e);
                                }
                                break;


                            default:
                                break;
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Throwable e) {
            // Catches query failures and anything that escapes a case. Fields already set from
            // earlier rows stay set.
            Logger.error(e);
        } finally {
            // Closing in finally releases the cursor whether the scan finished or failed; an error
            // while closing is only logged.
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        }
    }
}
