/*
 * Turns a list of reminder records into list rows. Each row shows an icon picked by reminder type,
 * a zero-padded time, a weekday summary, and either an on/off toggle or a delete button with an
 * arrow. The caller passes in the data list and two click listeners. The delete button and toggle
 * of each row carry that row's record as their tag, so one shared listener can tell which reminder
 * was tapped. Neither setter calls notifyDataSetChanged, so the caller must refresh the list after
 * using them.
 */
package cn.selnorex.pedometer.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import apps.utils.UIHelper;

import cn.selnorex.pedometer.model.RemindNotesData;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import java.util.ArrayList;
import java.util.List;

public class RemindNotesAdapter extends BaseAdapter {
    private static final String TAG = "RemindNotesAdapter";
    private List<RemindNotesData> mRemindNotesDataList = new ArrayList<RemindNotesData>();
    private LayoutInflater inflater;
    private Context context;

    /**
     * Reassigned on every getView call, so it only points at the row being bound during that call.
     */
    private Holder holder = null;
    /**
     * When true, rows show the delete button and arrow in place of the toggle.
     */
    private boolean showDelButton = false;
    private UIHelper mUiHelper;
    private View.OnClickListener delItemClicked;
    private View.OnClickListener itemToggleButtonClicked;

    public RemindNotesAdapter(Context context, List<RemindNotesData> mRemindNotesDataList, View.OnClickListener delItemClicked,
                              View.OnClickListener itemToggleButtonClicked, boolean showDelButton) {
        this.context = context;
        // The caller's list is kept by reference, so its later changes appear once the list view
        // refreshes.
        this.mRemindNotesDataList = mRemindNotesDataList;
        this.mUiHelper = new UIHelper(context);
        this.inflater = LayoutInflater.from(context);
        this.showDelButton = showDelButton;
        this.delItemClicked = delItemClicked;
        this.itemToggleButtonClicked = itemToggleButtonClicked;
    }

    public void setRemindNotesAdapterDelButton(boolean showDelButton) {
        this.showDelButton = showDelButton;
    }

    public void setRemindNotesDataList(List<RemindNotesData> mRemindNotesDataList) {
        this.mRemindNotesDataList = mRemindNotesDataList;
    }

    @Override
    public int getCount() {
        // A null list is treated as having no rows.
        return mRemindNotesDataList != null ? mRemindNotesDataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list; otherwise the position must be in range, or
        // List.get throws.
        return mRemindNotesDataList != null && mRemindNotesDataList.size() > 0 ? mRemindNotesDataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses remind_id as the row id, or 0 when there is no data.
        return mRemindNotesDataList != null && mRemindNotesDataList.size() != 0 ? (long) mRemindNotesDataList.get(position).remind_id : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RemindNotesData mData = (RemindNotesData) getItem(position);
        // A new row is inflated only when there is no view to recycle. Its child views are cached
        // in a Holder stored as the tag, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.remind_notes_item_view, null);
            holder = new Holder();
            holder.imagebutton_del = (ImageButton) convertView.findViewById(R.id.imagebutton_del);
            holder.imageview_pic = (ImageView) convertView.findViewById(R.id.imageview_pic);
            holder.togglebutton = (ToggleButton) convertView.findViewById(R.id.togglebutton);
            holder.imageview_next = (ImageView) convertView.findViewById(R.id.imageview_next);
            holder.textview_remind_time = (TextView) convertView.findViewById(R.id.textview_remind_time);
            holder.textview_remind_week = (TextView) convertView.findViewById(R.id.textview_remind_week);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Visibility is set on every call because a recycled row may still be in the other mode.
        if (!showDelButton) {
            holder.imagebutton_del.setVisibility(View.GONE);
            holder.togglebutton.setVisibility(View.VISIBLE);
            holder.imageview_next.setVisibility(View.GONE);
        } else {
            holder.imagebutton_del.setVisibility(View.VISIBLE);
            holder.togglebutton.setVisibility(View.GONE);
            holder.imageview_next.setVisibility(View.VISIBLE);
        }

        // If there is no record, only the visibility is updated, and a recycled row keeps its old
        // text and icon.
        if (mData != null) {
            // The listener can read the reminder back with view.getTag() and cast it to
            // RemindNotesData.
            holder.imagebutton_del.setTag(mData);
            holder.imagebutton_del.setOnClickListener(delItemClicked);

            holder.togglebutton.setTag(mData);
            holder.togglebutton.setOnClickListener(itemToggleButtonClicked);

            // Both width and height use the same scaled value, so the icon stays square.
            holder.imageview_pic.getLayoutParams().height = mUiHelper.computeHeightScale(45);
            holder.imageview_pic.getLayoutParams().width = mUiHelper.computeHeightScale(45);
            // Types 1 to 5 have their own icons; any other value, including 0, falls through to
            // the custom icon.
            if (mData.remind_type == 1) {
                holder.imageview_pic.setImageResource(R.drawable.remind_sport2);
            } else if (mData.remind_type == 2) {
                holder.imageview_pic.setImageResource(R.drawable.remind_sleep2);
            } else if (mData.remind_type == 3) {
                holder.imageview_pic.setImageResource(R.drawable.remind_eat2);
            } else if (mData.remind_type == 4) {
                holder.imageview_pic.setImageResource(R.drawable.remind_medicine2);
            } else if (mData.remind_type == 5) {
                holder.imageview_pic.setImageResource(R.drawable.remind_wakeup2);
            } else {
                holder.imageview_pic.setImageResource(R.drawable.remind_defined2);
            }

            String strTime = "";
            // Each part is padded to two digits, so 7 and 5 give "07:05" and 14 and 30 give
            // "14:30"; a negative value is not padded.
            if (mData.remind_time_hours >= 0 && mData.remind_time_hours < 10) {
                strTime += "0" + mData.remind_time_hours;
            } else {
                strTime += "" + mData.remind_time_hours;
            }
            if (mData.remind_time_minutes >= 0 && mData.remind_time_minutes < 10) {
                strTime += ":0" + mData.remind_time_minutes;
            } else {
                strTime += ":" + mData.remind_time_minutes;
            }
            holder.textview_remind_time.setText(strTime);

            // The string is read right to left: index 6 is Monday and index 0 is Sunday. For
            // example, "0000011" gives Monday Tuesday.
            StringBuffer strWeek = new StringBuffer();
            // Only the first 7 characters of the trimmed string are read. A null or shorter string
            // shows no weekdays.
            if (mData.remind_week != null && mData.remind_week.trim().length() >= 7) {
                if (mData.remind_week.trim().equals("1111111")) {
                    strWeek.append(context.getString(R.string.every_day));
                } else {
                    if (mData.remind_week.trim().substring(6, 7).equals("1")) {//Monday
                        strWeek.append(context.getString(R.string.monday));
                    }
                    if (mData.remind_week.trim().substring(5, 6).equals("1")) {//Tuesday
                        strWeek.append(" " + context.getString(R.string.tuesday));
                    }
                    if (mData.remind_week.trim().substring(4, 5).equals("1")) {//Wednesday
                        strWeek.append(" " + context.getString(R.string.wednesday));
                    }
                    if (mData.remind_week.trim().substring(3, 4).equals("1")) {//Thursday
                        strWeek.append(" " + context.getString(R.string.thursday));
                    }
                    if (mData.remind_week.trim().substring(2, 3).equals("1")) {//Friday
                        strWeek.append(" " + context.getString(R.string.friday));
                    }
                    if (mData.remind_week.trim().substring(1, 2).equals("1")) {//Saturday
                        strWeek.append(" " + context.getString(R.string.saturday));
                    }
                    if (mData.remind_week.trim().substring(0, 1).equals("1")) {//Sunday
                        strWeek.append(" " + context.getString(R.string.sunday));
                    }
                }
            }
            // Every day after Monday is appended with a leading space, so trimming removes it when
            // Monday is off. For example, "1000000" builds " Sunday" and shows "Sunday".
            holder.textview_remind_week.setText(strWeek.toString().trim());

            // Only 1 checks the toggle; any other value unchecks it. It is set on every call
            // because a recycled toggle keeps its previous state.
            if (mData.remind_set_ok == 1) {
                holder.togglebutton.setChecked(true);
            } else {
                holder.togglebutton.setChecked(false);
            }

        }

        return convertView;
    }

    /**
     * Holds the child views of one inflated row, attached to that row as its tag.
     */
    static class Holder {
        ImageButton imagebutton_del;//删除按钮
        ImageView imageview_pic;//图片展示
        ToggleButton togglebutton;//有开关效果的按钮
        ImageView imageview_next;//跳转按钮
        TextView textview_remind_time;
        TextView textview_remind_week;
    }
}
