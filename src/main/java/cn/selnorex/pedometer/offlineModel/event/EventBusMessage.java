package cn.selnorex.pedometer.offlineModel.event;

/**
 * EventBus event carrying a code: 1000 sync finished, 1001 device unbound, 1002 scan timed out,
 * 4113 start a sync.
 */
public class EventBusMessage {

    private int code;

    public EventBusMessage(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
