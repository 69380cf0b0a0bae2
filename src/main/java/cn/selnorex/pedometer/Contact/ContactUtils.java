package cn.selnorex.pedometer.Contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import apps.utils.Logger;

/**
 * Unread SMS/MMS and unseen missed-call counts, sent to the band as badge counts.
 * Both return 0 when the permission is missing or the provider cannot be read.
 */
public class ContactUtils {
    private static final String TAG = "ContactUtils";

    public static int UpdateUnreadMmsSms(Context ctx) {
        return count(ctx, Uri.parse("content://sms/inbox"), "read = ?", new String[]{"0"})
                + count(ctx, Uri.parse("content://mms/inbox"), "read = ?", new String[]{"0"});
    }

    public static int UpdateUnAnsweredCalls(Context ctx) {
        return count(ctx, CallLog.Calls.CONTENT_URI,
                CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
                new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "1"});
    }

    private static int count(Context ctx, Uri uri, String selection, String[] args) {
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(uri, null, selection, args, null);
            return c == null ? 0 : c.getCount();
        } catch (Exception e) {
            Logger.w(TAG, "query " + uri + " failed: " + e);
            return 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
