/*
 * Bridges a Flutter method channel to Bugly crash reporting: once attached to an engine, it
 * listens on a fixed channel name, answers "init" by starting Bugly with the stored context and
 * setting the user id, and answers "report" by posting a caught exception built from the message.
 * Detaching clears the handler so calls stop arriving.
 */
package com.elvozo.guoransheng.plugins;

import android.content.Context;

import androidx.annotation.NonNull;

import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BuglyPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private MethodChannel mMethodChannel;
    /**
     * Supplied by the constructor and read only when handling "init".
     */
    private Context mContext;
    private final String Plugin_Name = "com.elvozo.guoransheng.plugins/bugly";

    public BuglyPlugin(Context context) {
        mContext = context;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        final String method = call.method;
        if (method.equals("report")) {
            // 上报异常信息
            try {
                final String reportMessage = call.argument("message");
                // A missing "message" argument gives a null message; an exception while reporting
                // is answered as an error.
                CrashReport.postCatchedException(new Throwable(reportMessage));
                result.success(null);
            } catch (Exception e) {
                result.error("report", e.getMessage(), null);
            }
        } else if (method.equals("init")) {
            // 初始化Bugly
            CrashReport.initCrashReport(mContext, "YOUR_BUGLY_APP_ID", true);
            // A missing "userId" argument passes null to Bugly.
            CrashReport.setUserId(call.<String>argument("userId"));
            result.success(null);
        } else {
            // Any other method name, e.g. "reset", is answered as not implemented rather than as
            // an error.
            result.notImplemented();
        }
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        mMethodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), Plugin_Name);
        mMethodChannel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The null check makes a detach without a prior attach do nothing.
        if (mMethodChannel != null) {
            mMethodChannel.setMethodCallHandler(null);
            mMethodChannel = null;
        }
    }
}
