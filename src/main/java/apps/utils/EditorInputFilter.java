/*
 * Rejects text entered into an EditText when it breaks any of three optional rules: it contains
 * characters in the emoji ranges, it is not made only of CJK ideographs, letters, digits and
 * underscore, or it is not made only of ASCII letters and digits. filter runs the enabled checks
 * in that order; the first failure calls the matching listener method and returns "" so the
 * insertion is dropped, while null keeps the input unchanged. setEditorFilter builds and installs
 * one configured instance.
 */
package apps.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditorInputFilter implements InputFilter{
	protected static final String TAG = EditorInputFilter.class.getSimpleName();

	/** 中英文数字和下划线 */
	Pattern name = Pattern.compile("^[\\u4E00-\\u9FA5A-Za-z0-9_]+$",
			Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	/** 字母和数字 */
	Pattern alphaAndDigits = Pattern.compile("^[A-Za-z0-9]+$",
			Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

	/** 表情 */
	Pattern emoji = Pattern.compile(
			"[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
			Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

	private boolean enableEmojiFilter = false;
	private boolean enableNameFilter = false;
	private boolean enableAlphaAndDigitsFilter = false;
	private OnInputListener inInputListener;

	/**
	 * Each check tests the whole source rather than only start..end. An empty source, as on
	 * deletion, fails both anchored + patterns, so the name or alphanumeric callback fires, though
	 * returning "" still lets the deletion go through.
	 */
	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		/** 表情过滤 */
		if (enableEmojiFilter) {
			Matcher m = emoji.matcher(source);
			if (m.find()) {
				if (inInputListener != null) {
					inInputListener.onInputEmoji();
				}
				return "";
			}
		}

		/** 中英文数字和下划线过滤 */
		if (enableNameFilter) {
			// When both the name and alphanumeric checks are enabled, input must pass both; for
			// example "a_1" passes the name pattern but fails the alphanumeric one, so it is
			// dropped.
			Matcher m = name.matcher(source);
			if (!m.find()) {
				if (inInputListener != null) {
					inInputListener.onInputNameIllegal();
				}
				return "";
			}
		}

		/** 英文和数字过滤 */
		if (enableAlphaAndDigitsFilter) {
			Matcher m = alphaAndDigits.matcher(source);
			if (!m.find()) {
				if (inInputListener != null) {
					inInputListener.onInputAlphaAndDigitsIllegal();
				}
				return "";
			}
		}

		return null;
	}

	public void setOnInputListener(OnInputListener onInputListener) {
		this.inInputListener = onInputListener;
	}

	public void setEnableEmojiFilter(boolean enableEmojiFilter) {
		this.enableEmojiFilter = enableEmojiFilter;
	}

	public void setEnableNameFilter(boolean enableNameFilter) {
		this.enableNameFilter = enableNameFilter;
	}

	public void setEnableAlphaAndDigitsFilter(boolean enableAlphaAndDigitsFilter) {
		this.enableAlphaAndDigitsFilter = enableAlphaAndDigitsFilter;
	}

	public static interface OnInputListener {
		void onInputEmoji();

		void onInputNameIllegal();

		void onInputAlphaAndDigitsIllegal();
	}

	public static final void setEditorFilter(EditText editText,
			OnInputListener onInputListener, boolean enableEmojiFilter,
			boolean enableNameFilter, boolean enableAlphaAndDigitsFilter) {
		if (editText != null) {
			EditorInputFilter editorInputFilter = new EditorInputFilter();
			editorInputFilter.setOnInputListener(onInputListener);
			editorInputFilter.setEnableEmojiFilter(enableEmojiFilter);
			editorInputFilter.setEnableNameFilter(enableNameFilter);
			editorInputFilter
					.setEnableAlphaAndDigitsFilter(enableAlphaAndDigitsFilter);
			// setFilters replaces the whole filter array, so earlier filters on this EditText,
			// such as a length limit, are removed; a null editText leaves everything unchanged.
			InputFilter[] inputFilters = new InputFilter[] { editorInputFilter };
			editText.setFilters(inputFilters);
		}
	}

	public static final void setEditorFilter(EditText editText,
			boolean enableEmojiFilter, boolean enableNameFilter,
			boolean enableAlphaAndDigitsFilter) {
		// Default listener only writes debug log lines.
		OnInputListener onInputListener = new OnInputListener() {

			@Override
			public void onInputEmoji() {
				Log.d(TAG, "输入表情提示");

			}

			@Override
			public void onInputNameIllegal() {
				Log.d(TAG, "输入非法字符提示[中文+字母+数字+下划线组合]");

			}

			@Override
			public void onInputAlphaAndDigitsIllegal() {
				Log.d(TAG, "输入非法字符提示[字母+数字组合]");
			}
		};
		setEditorFilter(editText, onInputListener, enableEmojiFilter,
				enableNameFilter, enableAlphaAndDigitsFilter);
	}
}
