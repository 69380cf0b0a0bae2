package cn.selnorex.pedometer.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import cn.selnorex.pedometer.model.SleepTime;
import cn.selnorex.pedometer.service.DataService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 睡眠记录图：一晚的深睡、浅睡、清醒分段
 * The map comes from DataService: KEY_DATETIME holds the whole sessions, KEY_DEEP, KEY_LIGHT and
 * KEY_AWAKE the runs of each kind, all in milliseconds. The time axis runs from the first session
 * start to the last session end; bed and wake times are drawn under it in GMT, as the sleep page
 * shows them.
 */
public class SleepRecordView extends View {
    private static final String[] KEYS = {DataService.KEY_DEEP, DataService.KEY_LIGHT, DataService.KEY_AWAKE};
    /** 深睡、浅睡、清醒的颜色和柱高（占图高的比例） */
    private static final String[] COLORS = {"#3F2A8C", "#8E7CDB", "#F5A623"};
    private static final float[] HEIGHTS = {1f, 0.6f, 0.3f};

    private int mContentWidth;
    private int mContentHeight;
    private Map<String, List<SleepTime>> mDatas;
    private long[] mRange;
    private float scale;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);   //画笔

    public SleepRecordView(Context context) {
        super(context);
        scale = context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(12 * scale);
    }

    public void setContentSize(int mContentWidth, int mContentHeight) {
        this.mContentWidth = mContentWidth;
        this.mContentHeight = mContentHeight;
        invalidate();
    }

    public void setData(Map<String, List<SleepTime>> datas) {
        mDatas = datas;
        mRange = timeRange(datas);
        invalidate();
    }

    /**
     * 时间轴范围 {start, end}（毫秒）：会话（"datetime"）的最早开始到最晚结束；没有会话时取各分段的范围。
     * Returns null when there is nothing to draw.
     */
    private static long[] timeRange(Map<String, List<SleepTime>> datas) {
        if (datas == null) {
            return null;
        }
        long[] range = spanOf(datas.get(DataService.KEY_DATETIME), null);
        if (range == null) {
            for (String key : KEYS) {
                range = spanOf(datas.get(key), range);
            }
        }
        return range != null && range[1] > range[0] ? range : null;
    }

    private static long[] spanOf(List<SleepTime> list, long[] range) {
        if (list == null) {
            return range;
        }
        for (SleepTime t : list) {
            if (range == null) {
                range = new long[]{t.startTime, t.endTime};
            } else {
                range[0] = Math.min(range[0], t.startTime);
                range[1] = Math.max(range[1], t.endTime);
            }
        }
        return range;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mRange == null) {
            return;
        }
        int width = mContentWidth > 0 ? mContentWidth : getWidth();
        int height = mContentHeight > 0 ? mContentHeight : getHeight();
        float textHeight = 20 * scale;
        float baseline = height - textHeight;
        // x = (t - start) * width / (end - start), cut to [0, width]: e.g. a night 23:00-07:00 on
        // an 800 px axis puts a deep run 01:00-03:00 at 200-400 px.
        float span = mRange[1] - mRange[0];
        for (int kind = 0; kind < KEYS.length; kind++) {
            List<SleepTime> list = mDatas.get(KEYS[kind]);
            if (list == null) {
                continue;
            }
            mPaint.setColor(Color.parseColor(COLORS[kind]));
            for (SleepTime t : list) {
                float left = Math.max(0, (t.startTime - mRange[0]) * width / span);
                float right = Math.min(width, (t.endTime - mRange[0]) * width / span);
                if (right > left) {
                    canvas.drawRect(left, baseline - baseline * HEIGHTS[kind], right, baseline, mPaint);
                }
            }
        }
        mPaint.setColor(Color.parseColor("#B9BABB"));
        canvas.drawRect(0, baseline, width, baseline + scale, mPaint);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(sdf.format(new Date(mRange[0])), 0, height - 4 * scale, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(sdf.format(new Date(mRange[1])), width, height - 4 * scale, mPaint);
    }
}
