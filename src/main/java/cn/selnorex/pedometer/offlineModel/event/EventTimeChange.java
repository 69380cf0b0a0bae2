package cn.selnorex.pedometer.offlineModel.event;

/**
 * EventBus event posted when the calendar day has changed.
 */
public class EventTimeChange {
}
