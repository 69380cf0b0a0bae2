/*
 * Text page whose title and body come from string resources; getText keeps any styling in the
 * body.
 */
package cn.selnorex.pedometer.activity;

import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 常见问题
 */
public class FaqActivity extends TextPageFragment {

    public FaqActivity() {
        super(R.string.faq_title);
    }

    @Override
    CharSequence body() {
        return getText(R.string.faq_text);
    }
}
