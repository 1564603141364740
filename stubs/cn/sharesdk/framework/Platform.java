// Stand-in for ShareSDK (Mob): a WeChat platform with no WeChat behind it. Sharing does nothing;
// showUser reports one stand-in WeChat user whose ids are a UUID kept in the "sharesdk_stub" prefs.
package cn.sharesdk.framework;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.mob.MobSDK;

import java.util.HashMap;
import java.util.UUID;

public class Platform {
    public static final int SHARE_WEBPAGE = 4;
    /** Action code reported by showUser. */
    private static final int ACTION_USER_INFOR = 8;

    private PlatformActionListener listener;

    /**
     * Does nothing and calls no listener, unlike ShareSDK, which sends the share and reports back.
     */
    public void share(ShareParams sp) {
    }

    /**
     * Clears no stored authorization, unlike ShareSDK.
     */
    public void removeAccount(boolean removeCookie) {
    }

    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike ShareSDK, this asks no WeChat server and ignores account: unionid and openid are both
     * one UUID, made on the first call and reused after.
     */
    public void showUser(String account) {
        SharedPreferences prefs = MobSDK.getContext().getSharedPreferences("sharesdk_stub", 0);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        HashMap<String, Object> res = new HashMap<>();
        res.put("unionid", id);
        res.put("openid", id);
        res.put("nickname", "WeChat user");
        res.put("headimgurl", "");
        res.put("sex", 0);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this, ACTION_USER_INFOR, res));
    }

    public static class ShareParams {
        private String title;
        private String text;
        private int shareType;
        private String imageUrl;
        private String url;
        private String wxUserName;
        private String wxPath;
        private int wxMiniProgramType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getShareType() {
            return shareType;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getWxUserName() {
            return wxUserName;
        }

        public void setWxUserName(String wxUserName) {
            this.wxUserName = wxUserName;
        }

        public String getWxPath() {
            return wxPath;
        }

        public void setWxPath(String wxPath) {
            this.wxPath = wxPath;
        }

        public int getWxMiniProgramType() {
            return wxMiniProgramType;
        }

        public void setWxMiniProgramType(int wxMiniProgramType) {
            this.wxMiniProgramType = wxMiniProgramType;
        }
    }
}
