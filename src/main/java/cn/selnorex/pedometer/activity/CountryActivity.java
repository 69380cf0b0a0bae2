/*
 * Lists every ISO country by its display name and marks the one saved in country_key. Tapping a
 * row stores that row's code and closes the page. Names and codes are built in one pass after
 * sorting, so list positions and codes stay aligned.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import apps.utils.ConfigHelper;

import cn.l28t.portronics.selnorex.pedometer.activity.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 国家/地区选择：选中的国家代码保存在 country_key
 */
public class CountryActivity extends Activity {

    /**
     * Codes in the same order as the adapter's names, so a clicked position indexes its code.
     */
    private final List<String> codes = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_view);
        ((TextView) findViewById(R.id.title)).setText(R.string.country_title);
        final List<String> names = new ArrayList<String>();
        for (String code : Locale.getISOCountries()) {
            // Joining name and code keeps each code attached to its name through the sort.
            names.add(new Locale("", code).getDisplayCountry() + "|" + code);
        }
        // The sort is by display name in the default locale; the code after "|" only decides ties.
        Collections.sort(names);
        String saved = (String) ConfigHelper.getSharePref(this, "setting", "country_key", ConfigHelper.DATA_STRING);
        int checked = -1;
        for (int i = 0; i < names.size(); i++) {
            // The pipe is escaped because split takes a regular expression.
            String[] parts = names.get(i).split("\\|");
            names.set(i, parts[0]);
            codes.add(parts[1]);
            // When nothing is saved, saved is null, equals is false and no row starts checked.
            if (parts[1].equals(saved)) {
                checked = i;
            }
        }
        ListView list = (ListView) findViewById(R.id.country_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        if (checked >= 0) {
            list.setItemChecked(checked, true);
            // Scrolls the list to the saved country.
            list.setSelection(checked);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ConfigHelper.setSharePref(CountryActivity.this, "setting", "country_key", codes.get(position));
                finish();
            }
        });
    }

    public void btn_return_clicked(View view) {
        finish();
    }
}
