// Stand-in for SMSSDK (Mob): receives the outcome of an SMS request.
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
