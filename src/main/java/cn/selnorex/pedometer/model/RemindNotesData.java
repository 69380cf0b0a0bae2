package cn.selnorex.pedometer.model;

import java.io.Serializable;

/**
 * 提醒事项; travels between the reminder screens as an Intent extra.
 * remind_week holds 7 chars of '0'/'1' (index 0 Sunday, index 6 Monday); remind_set_ok 1 = on,
 * 2 = switched off.
 */
public class RemindNotesData implements Serializable {

    private static final long serialVersionUID = 1L;

    public int remind_id;
    public int remind_type;
    public int remind_time_hours;
    public int remind_time_minutes;
    public String remind_week;
    public int remind_set_ok;
    public String remind_text;
}
