// Stand-in for ShareSDK (Mob): hands out a stand-in platform for any name.
package cn.sharesdk.framework;

public class ShareSDK {
    public static Platform getPlatform(String name) {
        return new Platform();
    }
}
