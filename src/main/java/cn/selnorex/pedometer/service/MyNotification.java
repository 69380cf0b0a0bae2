package cn.selnorex.pedometer.service;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Hands every posted and removed notification to MyPushMsgService by broadcast: "event" carries
 * the posting package, and a posted one also carries "orderCode", the number of this post, which
 * MyPushMsgService needs to be other than -1 before it pushes the alert to the band.
 */
public class MyNotification extends NotificationListenerService {
    private static int orderCode = 0;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Intent intent = new Intent("com.selnorex.new_notification_l28t");
        intent.putExtra("event", sbn.getPackageName());
        intent.putExtra("orderCode", orderCode++ & 0x7FFFFFFF);
        // MyPushMsgService registers its receiver as not exported, so the broadcast names this package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Intent intent = new Intent("com.selnorex.del_notification_l28t");
        intent.putExtra("event", sbn.getPackageName());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
