// Stand-in for SMSSDK (Mob): the backend's sms/send plays the SMS cloud. The outcome reaches every
// registered handler on the main thread: (2, -1, true) when the backend answers code 0, else
// (2, 0, the Throwable).
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> HANDLERS = new ArrayList<>();

    public static void registerEventHandler(EventHandler handler) {
        HANDLERS.add(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        HANDLERS.remove(handler);
    }

    public static void getVerificationCode(String zone, String phone) {
        // Unlike SMSSDK, which uses Mob's SMS service, this posts to the grs.api.url system
        // property plus sms/send, or to localhost port 8080 when that property is unset.
        String url = System.getProperty("grs.api.url", "http://localhost:8080/") + "sms/send";
        new Thread(() -> {
            try {
                Request request = new Request.Builder().url(url)
                        .post(new FormBody.Builder().add("zone", zone).add("phone", phone).build())
                        .build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    if (body.get("code").getAsInt() != 0) throw new IOException(body.toString());
                }
                deliver(RESULT_COMPLETE, true);
            } catch (Exception e) {
                deliver(RESULT_ERROR, e);
            }
        }).start();
    }

    private static void deliver(int result, Object data) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (EventHandler handler : HANDLERS) handler.afterEvent(EVENT_GET_VERIFICATION_CODE, result, data);
        });
    }
}
