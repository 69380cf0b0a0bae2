package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.service.DBService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 提醒编辑：类型、时间、星期与文字
 * <p>
 * Started by TabRemindsFragment for a new note, or with "remindNotesData" to edit one. The note is
 * saved in DBService here; the result carries REMIND_EXTRA (nothing 0x1a0b, new 0x1a0c, modified
 * 0x1a2b) and, after an edit, the note as it was before as "OLDDATA".
 */
public class RemindActivity extends Activity implements View.OnClickListener {

    private static final int REMIND_ACTIVITY_NOTHING = 0x1a0b;
    private static final int REMIND_ACTIVITY_ADDNEW = 0x1a0c;
    private static final int REMIND_ACTIVITY_MODIFIY = 0x1a2b;
    /** Type buttons in remind_type order 1 sport .. 6 custom. */
    private static final int[] TYPES = {R.id.remind_type_sport, R.id.remind_type_sleep, R.id.remind_type_eat,
            R.id.remind_type_medicine, R.id.remind_type_wakeup, R.id.remind_type_custom};
    /** Monday .. Sunday; remind_week holds Monday at index 6 and Sunday at index 0. */
    private static final int[] DAYS = {R.id.remind_mon, R.id.remind_tue, R.id.remind_wed, R.id.remind_thu,
            R.id.remind_fri, R.id.remind_sat, R.id.remind_sun};

    private RemindNotesData mData;
    private TimePicker timePicker;
    private EditText etText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remind_edit_view);
        timePicker = (TimePicker) findViewById(R.id.remind_time);
        timePicker.setIs24HourView(true);
        etText = (EditText) findViewById(R.id.remind_text);
        findViewById(R.id.remind_save).setOnClickListener(this);
        findViewById(R.id.remind_cancel).setOnClickListener(this);
        mData = (RemindNotesData) getIntent().getSerializableExtra("remindNotesData");
        if (mData != null) {
            int type = mData.remind_type >= 1 && mData.remind_type <= 6 ? mData.remind_type : 6;
            ((RadioButton) findViewById(TYPES[type - 1])).setChecked(true);
            timePicker.setCurrentHour(mData.remind_time_hours);
            timePicker.setCurrentMinute(mData.remind_time_minutes);
            String week = mData.remind_week == null ? "" : mData.remind_week;
            for (int i = 0; i < DAYS.length; i++) {
                ((CheckBox) findViewById(DAYS[i])).setChecked(week.length() == 7 && week.charAt(6 - i) == '1');
            }
            etText.setText(mData.remind_text);
        }
    }

    @Override
    public void onClick(View v) {
        Intent result = new Intent();
        if (v.getId() == R.id.remind_cancel) {
            result.putExtra("REMIND_EXTRA", REMIND_ACTIVITY_NOTHING);
            setResult(RESULT_CANCELED, result);
            finish();
            return;
        }
        // The note as it was goes back as OLDDATA: the band still holds it at its old time.
        RemindNotesData old = mData;
        boolean isNew = old == null;
        mData = new RemindNotesData();
        if (isNew) {
            // Off until the band has taken it; TabRemindsFragment offers that sync next.
            mData.remind_set_ok = 2;
        } else {
            mData.remind_id = old.remind_id;
            mData.remind_set_ok = old.remind_set_ok;
        }
        int checked = ((RadioGroup) findViewById(R.id.remind_type_group)).getCheckedRadioButtonId();
        mData.remind_type = 6;
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == checked) {
                mData.remind_type = i + 1;
            }
        }
        mData.remind_time_hours = timePicker.getCurrentHour();
        mData.remind_time_minutes = timePicker.getCurrentMinute();
        char[] week = "0000000".toCharArray();
        for (int i = 0; i < DAYS.length; i++) {
            if (((CheckBox) findViewById(DAYS[i])).isChecked()) {
                week[6 - i] = '1';
            }
        }
        mData.remind_week = new String(week);
        mData.remind_text = etText.getText().toString();
        new DBService(this).saveRemindNotesData(mData);
        if (isNew) {
            result.putExtra("REMIND_EXTRA", REMIND_ACTIVITY_ADDNEW);
        } else {
            result.putExtra("REMIND_EXTRA", REMIND_ACTIVITY_MODIFIY);
            result.putExtra("OLDDATA", old);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
