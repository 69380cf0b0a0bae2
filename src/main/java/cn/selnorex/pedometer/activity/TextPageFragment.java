/*
 * Base for settings pages that show only text: a subclass passes a title resource to the
 * constructor and supplies the body through body(). The view is inflated once and kept, so body()
 * is read only when the view is first built, and later onCreateView calls return the same views
 * unchanged.
 */
package cn.selnorex.pedometer.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 纯文字的设置页面（帮助、关于、常见问题）；返回按钮回到设置列表
 */
public abstract class TextPageFragment extends Fragment {

    private final int titleId;
    private View rootView;

    TextPageFragment(int titleId) {
        this.titleId = titleId;
    }

    /** The page's text. */
    abstract CharSequence body();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // The back button calls MainActivity.btn_return_clicked from the layout.
            rootView = inflater.inflate(R.layout.text_page_view, container, false);
            ((TextView) rootView.findViewById(R.id.title)).setText(titleId);
            ((TextView) rootView.findViewById(R.id.text_page_body)).setText(body());
        }
        return rootView;
    }
}
