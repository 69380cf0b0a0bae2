/*
 * Shows one measure (steps, distance, calories or sleep) over a day, week or month, picked by the
 * four-digit dateType each subclass passes in. onResume copies the date shared through GlobalApp,
 * and show() works out the period's first and last moments, reads the stored rows into one value
 * per hour, weekday or day of the month, and sums them. The day total, or the week or month
 * average, is then compared with the saved goal before a bar chart is drawn. The arrow buttons
 * shift the date by one period through move(), and every other page change saves the date back to
 * the application and restarts MainActivity with a new dateType.
 */
package cn.selnorex.pedometer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.ConfigHelper;
import apps.utils.PublicData;
import apps.utils.TimesrUtils;

import cn.selnorex.pedometer.UI.StepRecordWeekView;
import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.model.AllRecordData;
import cn.selnorex.pedometer.offlineModel.SleepDataOfflineHelper;
import cn.selnorex.pedometer.offlineModel.SportDataOfflineHelper;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 步数/里程/卡路里/睡眠 按天、周、月显示的页面
 * <p>
 * One page serves every measure and period; the dateType code names both: the first two digits
 * are the measure (11 steps, 22 distance, 33 calories, 44 sleep), the last two the period (01
 * day, 02 week, 03 month). Each TabSportsNew*Activity class only passes its code.
 */
public abstract class TabSportsNewPeriodFragment extends Fragment implements View.OnClickListener {

    /**
     * Matched against each sport row's weeks field; the index found is the row's slot in values,
     * so the order is Monday first.
     */
    private static final String[] WEEKS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    /**
     * Chart labels in the same Monday-first order as WEEKS; only the step-week chart uses them.
     */
    private static final int[] WEEK_LABELS = {R.string.monday, R.string.tuesday, R.string.wednesday,
            R.string.thursday, R.string.friday, R.string.saturday, R.string.sunday};

    /** "11" steps, "22" distance, "33" calories, "44" sleep */
    final String measure;
    /** "01" day, "02" week, "03" month */
    final String period;

    private View rootView;
    private GlobalApp app;
    private Calendar calendar;
    private TextView textview_top, textview_bottom, tvTotal, tvUnit, tvAverage, tvGoal;
    private LinearLayout chartLayout;
    /** The values of the shown period, one per hour, weekday or day of the month. */
    float[] values = new float[0];

    /**
     * Splits the code, e.g. "4403" gives measure "44" and period "03"; a code shorter than four
     * characters throws StringIndexOutOfBoundsException.
     */
    TabSportsNewPeriodFragment(String dateType) {
        measure = dateType.substring(0, 2);
        period = dateType.substring(2, 4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // app stays null without an activity; onResume then starts from now and saveCalendar
        // stores nothing.
        if (getActivity() != null) {
            app = (GlobalApp) getActivity().getApplication();
        }
        // The view tree is built once and kept, so a later onCreateView returns the same views
        // with their listeners and last chart.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.sports_period_view, container, false);
            textview_top = (TextView) rootView.findViewById(R.id.textview_top);
            textview_bottom = (TextView) rootView.findViewById(R.id.textview_bottom);
            tvTotal = (TextView) rootView.findViewById(R.id.period_total);
            tvUnit = (TextView) rootView.findViewById(R.id.period_unit);
            tvAverage = (TextView) rootView.findViewById(R.id.period_average);
            tvGoal = (TextView) rootView.findViewById(R.id.period_goal);
            chartLayout = (LinearLayout) rootView.findViewById(R.id.period_chart);
            int[] ids = {R.id.btn_left, R.id.btn_right_share, R.id.imagebutton_sub, R.id.imagebutton_add,
                    R.id.tv_day, R.id.tv_week, R.id.tv_months};
            for (int id : ids) {
                rootView.findViewById(id).setOnClickListener(this);
            }
            // Highlights the current period's tab; any period other than 01 or 02 highlights the
            // month tab.
            int current = "01".equals(period) ? R.id.tv_day : "02".equals(period) ? R.id.tv_week : R.id.tv_months;
            rootView.findViewById(current).setBackgroundResource(R.drawable.top_day_off_pressed);
            // Indexed by the measure's first digit, '1' to '4' giving 0 to 3.
            int[] titles = {R.string.period_steps, R.string.period_distance, R.string.period_calories, R.string.period_sleep};
            ((TextView) rootView.findViewById(R.id.title)).setText(titles[measure.charAt(0) - '1']);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The date carries over from the other day/week/month pages through the application.
        Calendar c = app == null ? null : app.getCalendar();
        // A clone, so moving the date on this page leaves the shared Calendar alone until
        // saveCalendar stores the new one.
        calendar = c == null ? Calendar.getInstance() : (Calendar) c.clone();
        show();
    }

    /**
     * First moment of the period that holds c.
     */
    private Calendar periodStart(Calendar c) {
        Calendar s = (Calendar) c.clone();
        // Starts from midnight of c's day; the helper's result is multiplied by 1000 to give
        // milliseconds.
        s.setTimeInMillis(TimesrUtils.getTimesMorning(c) * 1000L);
        if ("02".equals(period)) {
            // Weeks start on Monday: the offline week query labels its rows from that day.
            int back = (s.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            // Days back to Monday: DAY_OF_WEEK is 1 for Sunday and 2 for Monday, so Monday gives
            // (2+5)%7 = 0 and Sunday (1+5)%7 = 6.
            s.add(Calendar.DATE, -back);
        } else if ("03".equals(period)) {
            // The time is already midnight, so setting day 1 gives the first moment of the month.
            s.set(Calendar.DAY_OF_MONTH, 1);
        }
        return s;
    }

    /**
     * Calendar field for one period step; move and show both add it, so month lengths follow the
     * Calendar's own rules.
     */
    private int periodField() {
        return "01".equals(period) ? Calendar.DATE : "02".equals(period) ? Calendar.WEEK_OF_YEAR : Calendar.MONTH;
    }

    /**
     * Moves one period back or forward; a period that starts after now is refused.
     */
    private void move(int step) {
        // Works on a copy so a refused move leaves calendar unchanged.
        Calendar c = (Calendar) calendar.clone();
        c.add(periodField(), step);
        // Only the target period's start is checked: stepping forward from this week lands on next
        // Monday, which is still ahead of now and is refused.
        if (periodStart(c).getTimeInMillis() > System.currentTimeMillis()) {
            Toast.makeText(getActivity(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
            return;
        }
        calendar = c;
        show();
    }

    /**
     * Stores the date in three forms on GlobalApp so the next page opened starts on the same day;
     * the Calendar itself is stored, and onResume clones it on the way back in.
     */
    private void saveCalendar() {
        if (app != null) {
            app.setCalendar(calendar);
            app.setCurDate(calendar.getTime());
            app.setCurDateStr(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
        }
    }

    private void show() {
        // Runs before drawing, so the shared date matches what is shown even if the user leaves
        // without clicking.
        saveCalendar();
        Calendar start = periodStart(calendar);
        // end is the period's last second: start plus one period minus one second, e.g. a week
        // from Monday 00:00:00 ends Sunday 23:59:59.
        Calendar end = (Calendar) start.clone();
        end.add(periodField(), 1);
        end.add(Calendar.SECOND, -1);
        showDate(start, end);

        // Slot count: 24 hours, 7 weekdays, or the month's own day count, e.g. 29 for a leap-year
        // February.
        int n = "01".equals(period) ? 24 : "02".equals(period) ? 7 : start.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A fresh array on each show, so no value carries over from the previous period.
        values = new float[n];
        try {
            fillValues(start, end);
        } catch (Exception e) {
            // No data or an unreadable reply shows zeros.
            Arrays.fill(values, 0f);
        }
        float total = 0;
        for (float v : values) {
            total += v;
        }
        int goal = goal();
        float compared = total;
        // A day page compares its total with the goal; week and month pages compare the mean per
        // slot, with empty days counted as zero.
        if (!"01".equals(period)) {
            // e.g. 49000 steps over a 7-day week averages 7000.
            float average = total / n;
            tvAverage.setText(getString(R.string.period_average) + " " + format(average));
            tvAverage.setVisibility(View.VISIBLE);
            compared = average;
        } else {
            tvAverage.setVisibility(View.GONE);
        }
        tvTotal.setText(format(total));
        tvUnit.setText(unit());
        // compared * 100 / goal rounded, e.g. 5250 steps against 7000 gives 75%; goal() returns
        // only positive numbers, so there is no division by zero.
        tvGoal.setText(getString(R.string.period_goal) + " " + goal + " " + unit() + " (" + Math.round(compared * 100 / goal) + "%)");
        drawChart();
    }

    private void showDate(Calendar start, Calendar end) {
        if ("01".equals(period)) {
            // isSameDay is given seconds, hence both millisecond stamps divided by 1000.
            boolean today = CommonUtil.isSameDay(calendar.getTimeInMillis() / 1000, System.currentTimeMillis() / 1000);
            // Today's date reads as the today string, any other day as its weekday name.
            textview_top.setText((today ? getString(R.string.today) : new SimpleDateFormat("EEEE").format(calendar.getTime())) + ", ");
            textview_bottom.setText(DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime()));
        } else if ("02".equals(period)) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            textview_top.setText("");
            // Week pages show their range from the Monday to the Sunday.
            textview_bottom.setText(df.format(start.getTime()) + " - " + df.format(end.getTime()));
        } else {
            textview_top.setText("");
            textview_bottom.setText(new SimpleDateFormat("MMMM yyyy").format(start.getTime()));
        }
    }

    /**
     * Reads the stored records of the period: the sport rows through SportDataOfflineHelper
     * (query 2 hourly, 3 week days, 1 month days), each night through SleepDataOfflineHelper.
     */
    private void fillValues(Calendar start, Calendar end) throws Exception {
        JSONArray data;
        // The window start, shifted the same way as the query window, is also what sleep rows are
        // indexed from below.
        long sleepStart = start.getTimeInMillis();
        if ("44".equals(measure)) {
            long endMs = end.getTimeInMillis();
            if (PublicData.mIsNeedAdd8Hour) {
                // Stored sleep stamps are shifted like the day page's window.
                sleepStart += TimeZone.getDefault().getRawOffset();
                endMs += TimeZone.getDefault().getRawOffset();
            }
            // As on the sleep day page, a day runs from midnight to midnight.
            data = new JSONObject(SleepDataOfflineHelper.getSleepDataCount(sleepStart, endMs, 0))
                    .optJSONArray("data");
        } else {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            int queryType = "01".equals(period) ? 2 : "02".equals(period) ? 3 : 1;
            data = new JSONObject(SportDataOfflineHelper.getSportDataTotalCount(f.format(start.getTime()),
                    f.format(end.getTime()), queryType)).optJSONArray("data");
        }
        // A reply without a data array leaves every slot at zero.
        if (data == null) {
            return;
        }
        // Month rows name their day as yyyyMMdd in the days field.
        SimpleDateFormat dayKey = new SimpleDateFormat("yyyyMMdd");
        for (int i = 0; i < data.length(); i++) {
            JSONObject row = data.getJSONObject(i);
            int idx;
            if ("44".equals(measure)) {
                // Sleep rows go to whole days after the window start: a night starting 30 hours in
                // gives floor(30/24) = 1, the second slot; a row before the start gives a negative
                // index and is dropped.
                idx = (int) Math.floor((row.getLong("startTime") - sleepStart) / 86400000.0);
            } else if ("01".equals(period)) {
                String hours = row.getString("hours");
                // The hour is the last two characters of hours, e.g. a value ending in "09" goes
                // to slot 9.
                idx = Integer.parseInt(hours.substring(hours.length() - 2));
            } else if ("02".equals(period)) {
                // A name not in WEEKS gives -1, which the range check drops.
                idx = Arrays.asList(WEEKS).indexOf(row.getString("weeks"));
            } else {
                Calendar d = Calendar.getInstance();
                d.setTime(dayKey.parse(row.getString("days")));
                // Day 1 of the month becomes slot 0.
                idx = d.get(Calendar.DAY_OF_MONTH) - 1;
            }
            // Rows outside the slots are skipped; rows sharing a slot are added together.
            if (idx >= 0 && idx < values.length) {
                values[idx] += value(row);
            }
        }
    }

    /**
     * True when the height-unit setting is "0"; both the distance value and its unit label follow
     * it, so they always agree.
     */
    private boolean miles() {
        return "0".equals(ConfigHelper.getSharePref(getActivity(), "setting", "heightunit", ConfigHelper.DATA_STRING));
    }

    private float value(JSONObject row) throws Exception {
        if ("11".equals(measure)) {
            return row.getInt("steps");
        } else if ("22".equals(measure)) {
            // dist is in metres.
            return (float) (row.getDouble("dist") / (miles() ? 1609.344 : 1000));
        } else if ("33".equals(measure)) {
            return (float) row.getDouble("cal");
        }
        // A night's slept time is light plus deep sleep, given in minutes.
        return (float) (row.getDouble("lightDuration") + row.getDouble("deepDuration")) / 60;
    }

    /**
     * Reads the saved target for the measure; a missing or non-positive setting falls back to the
     * default at the same index, e.g. 8 hours for sleep.
     */
    private int goal() {
        String[] keys = {"total_target_steps_key", "total_target_distance_key", "total_target_calories_key", "total_target_sleep_key"};
        int[] defaults = {7000, 5, 350, 8};
        int i = measure.charAt(0) - '1';
        Integer g = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", keys[i], ConfigHelper.DATA_INT);
        return (g == null || g <= 0) ? defaults[i] : g;
    }

    private String unit() {
        if ("11".equals(measure)) {
            return getString(R.string.my_daily_steps);
        } else if ("22".equals(measure)) {
            return getString(miles() ? R.string.dash_unit_mi : R.string.km);
        } else if ("33".equals(measure)) {
            return getString(R.string.dash_unit_kcal);
        }
        return getString(R.string.sleeps_hint_hours);
    }

    /**
     * Steps show as whole numbers, the other measures with two decimals in the default locale.
     */
    private String format(float v) {
        return "11".equals(measure) ? String.valueOf(Math.round(v)) : String.format("%.2f", v);
    }

    private void drawChart() {
        // Clears the previous chart, since show runs again on every move.
        chartLayout.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        // The chart spans the screen width less 40 dp and is 200 dp high.
        int w = getResources().getDisplayMetrics().widthPixels - (int) (40 * density);
        int h = (int) (200 * density);
        if ("11".equals(measure) && "02".equals(period)) {
            // StepRecordWeekView sizes its text from this scale, so it is set before the view.
            TabSportsNewStepWeekActivity.scale = density;
            StepRecordWeekView view = new StepRecordWeekView(getActivity());
            view.setLayoutParams(new LinearLayout.LayoutParams(w, h));
            view.setContentSize(w, h);
            view.setSpace((int) (8 * density));
            view.setMarginTop(h - (int) (20 * density));
            List<AllRecordData> list = new ArrayList<AllRecordData>();
            // A week period always made values seven long, so indexes 0 to 6 exist.
            for (int i = 0; i < 7; i++) {
                // Step counts are truncated to int for this view.
                list.add(new AllRecordData((int) values[i], getString(WEEK_LABELS[i])));
            }
            view.setData2(list);
            chartLayout.addView(view);
        } else {
            PeriodBarView view = new PeriodBarView(getActivity(), values, density);
            view.setLayoutParams(new LinearLayout.LayoutParams(w, h));
            chartLayout.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        // btn_left opens MainActivity with an empty dateType; the period tabs reopen it with this
        // measure and the chosen period, the current one included.
        switch (v.getId()) {
            case R.id.btn_left:
                open("", R.anim.slide_left_in, R.anim.slide_right_out);
                break;
            case R.id.btn_right_share:
                CommonUtil.showShareView(getActivity());
                break;
            case R.id.imagebutton_sub:
                move(-1);
                break;
            case R.id.imagebutton_add:
                move(1);
                break;
            case R.id.tv_day:
                open(measure + "01", R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                break;
            case R.id.tv_week:
                open(measure + "02", R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                break;
            case R.id.tv_months:
                open(measure + "03", R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
                break;
        }
    }

    /**
     * Every page switch starts MainActivity with the new dateType and closes this one.
     */
    private void open(String dateType, int enterAnim, int exitAnim) {
        // Saves the date first so the page MainActivity opens starts on the same day.
        saveCalendar();
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("dateType", dateType);
        getActivity().startActivity(intent);
        getActivity().finish();
        // overridePendingTransition applies to the start and finish just made, so it has to follow
        // them.
        getActivity().overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Plain bar chart of the period's values.
     */
    static class PeriodBarView extends View {
        private final float[] data;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PeriodBarView(Context context, float[] data, float density) {
            super(context);
            this.data = data;
            this.density = density;
            paint.setTextSize(9 * density);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float max = 0;
            for (float v : data) {
                max = Math.max(max, v);
            }
            // Each value gets an equal slot; its bar fills the middle two thirds, leaving a sixth
            // free on each side.
            float slot = (float) getWidth() / data.length;
            // The bottom 12 dp are kept for the labels.
            float base = getHeight() - 12 * density;
            for (int i = 0; i < data.length; i++) {
                paint.setColor(Color.parseColor("#48b947"));
                // Bars scale so the largest value reaches the top; zero and negative values, or an
                // all-zero period, draw no bar, which also keeps max from being a divisor of zero.
                if (max > 0 && data[i] > 0) {
                    canvas.drawRect(i * slot + slot / 6, base - base * data[i] / max, (i + 1) * slot - slot / 6, base, paint);
                }
                // Seven or fewer slots label each one; longer series label every fifth, e.g. hours
                // 0, 5, 10 or days 1, 6, 11.
                if (data.length <= 7 || i % 5 == 0) {
                    paint.setColor(Color.DKGRAY);
                    // Hours are numbered from 0, weekdays and days of the month from 1.
                    canvas.drawText(String.valueOf(data.length == 24 ? i : i + 1), i * slot + slot / 2, getHeight() - 2 * density, paint);
                }
            }
        }
    }
}
