/*
 * Text page whose title and body come from string resources; getText keeps any styling in the
 * body.
 */
package cn.selnorex.pedometer.activity;

import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 帮助
 */
public class HelpActivity extends TextPageFragment {

    public HelpActivity() {
        super(R.string.help_title);
    }

    @Override
    CharSequence body() {
        return getText(R.string.help_text);
    }
}
