/*
 * Runs the profile settings screen. It loads name, email, gender, birth date, height, weight and
 * their units from the "setting" shared preferences, lets the user edit them through wheel pop-ups
 * and a date picker, and uploads them as JSON on a worker thread. When a pedometer is bound and
 * the height unit differs from the stored one, saving first starts SynBaseInfoActivity, and the
 * upload only runs when that screen returns RESULT_DATA_LOADED. Worker threads and BLE reply
 * parsing report through mHandler, which shows dialogs, saves accepted values and hides the
 * progress dialog. A second pane, toggled against the main form, posts a password change.
 */
package cn.selnorex.pedometer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.EditorInputFilter;
import apps.utils.FileOpreateUtils;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.UI.BirthdayWheelPopupWindow;
import cn.selnorex.pedometer.UI.NewHeightPop;
import cn.selnorex.pedometer.UI.NewWeightPop;
import cn.selnorex.pedometer.UI.SelectWheelPopupWindow2;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import com.google.gson.JsonPrimitive;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class BaseSettingActivity extends Fragment {
	private static final String TAG = "BaseSettingActivity";
	private Integer cur_height_unit;
	private Integer cur_height_dec;
	private Integer cur_weight_unit=0;
	private Integer cur_weight_intem=0;
	private Integer cur_weight_dec=0;
	private ImageButton imgBack;
	private Button btn_save, btn_modify_pwd;
	private EditText oldpassword, newpassword, repeatedpassword;
	private LinearLayout layout_modify_password;
	private List<String> countryList;
	private TextView weight_textview, weight_textview_tmp;
	private String[] arrYear, arrMonth, arrDay;
	private TextView title;
	private EditText edittext_name;
	private TextView textview_year, textview_month_day, tvEmail, tv_date_show;
	private ProgressDialog mProgressDialog;
	private Uri photoUri;
	private final int crop = 96;
	/**
	 * The success branch of mHandler copies CROPED_FACE_IMG over SAVED_FACE_IMG inside
	 * PublicData.SAVE_IMG_PATH, overwriting the saved face picture.
	 */
	public static String SAVED_FACE_IMG = "Zecircle002.jpg";
	public static String CROPED_FACE_IMG = "Zecircle001.jpg";
	private static final int IMAGE_REQUEST_CODE = 1302;
	private static final int CAMERA_REQUEST_CODE = 1303;
	private static final int RESULT_REQUEST_CODE = 1304;
	private static final int CROP_REQUEST_CODE = 1305;
	private LinearLayout main;
	private SelectWheelPopupWindow2 genderwheel;
	private NewHeightPop wheelWindowHeight;
	private NewWeightPop wheelWindowWeight;
	private String email;
	private String weightVal_s, heightVal_s;
	private TextView tv_save, modify_password, tv_gender;
	private RelativeLayout layout_img;
	private File imgfile = null;
	private LinearLayout layout_gender, layout_height, layout_weight,layout_birthdate;
	private TextView height_textview, height_textview_tmp, tv_height, tv_weight;
	private BirthdayWheelPopupWindow wheelWindowBirth;
	/**
	 * These hold real calendar values (month 1..12) used to open the date picker. They are
	 * separate from the zero-based *_item indices below, and getDate keeps the two in step.
	 */
	private Integer current_weight_item, current_day, current_month,
			current_year, current_height_item;
	private boolean mBrithDayInvalid;
	private AlertDialog dialog;
	/**
	 * Plain numeric text of the current height and weight. The success branch of mHandler writes
	 * it to info_height and info_weight, skipping empty strings.
	 */
	private String mHeight = "", mWeight = "";
	private String regImgUrl = "", userName = "", sex = "";
	private TextView top_title_time, top_title_battery;
	private String current_name;
	/**
	 * Zero-based indices into arrYear, arrMonth and arrDay. The year index is the year minus 1900,
	 * so 82 selects 1982.
	 */
	private Integer current_day_item, current_month_item, current_year_item;
	/**
	 * Filled by mRunnable with the local unit flags ("0" imperial, "1" metric) and saved as
	 * heightunit/weightunit by mHandler on success. Each stays empty until an upload has run, and
	 * empty values are not saved.
	 */
	private String mHeightUnit = "", mWeightUnit = "";
	/**
	 * Unit the height and weight pop-ups open in: 0 for feet/inches and lbs, 1 for cm and kg.
	 * initView sets it from the height unit and then again from the weight unit, so the weight
	 * unit decides the starting value.
	 */
	private Integer mTmpUnit=0;
	private  BluetoothLeService mBluetoothLeService;
	  private boolean mConnected = false;
	  /**
	   * Cleared before a device command and set by parseBytesArray when any frame arrives. The
	   * PROGRESSBAR_HIDE timeout reads it to report that no device answered.
	   */
	  private boolean isConnected = false;
	  private String mDeviceAddress;
	  private BluetoothGattService mGattPedometerService;
	  private BluetoothGattCharacteristic mGattPedometerCharacteristic_1;
	  private BluetoothGattCharacteristic mGattPedometerCharacteristic_2;
	  
	  private static final int REQUEST_ENABLE_BT = 111;
	  /**
	   * Delay in milliseconds (30 s) before sendOrder's queued PROGRESSBAR_HIDE closes the
	   * progress dialog.
	   */
	  private static final long SCAN_PERIOD = 30000;
	  private static final int PROGRESSBAR_HIDE = 5551;
	  /**
	   * Request code for SynBaseInfoActivity. The matching result code 333 makes onActivityResult
	   * start the upload.
	   */
	  private static final int REQUEST_DATA_LOADED =222;
	  private static final int RESULT_DATA_LOADED =333;
	  /**
	   * Snapshots of the displayed height and weight text. The success branch of mHandler replaces
	   * them with mCurHeight and mCurWeight.
	   */
	  private String mBeforeWeight="";//原来的身高和体重
	  private String mCurWeight=""; //当前改变的身高和体重
	  private String mBeforeHeight="";
	  private String mCurHeight="";
	  /**
	   * Caches the inflated layout. When the fragment view is recreated, the same tree is returned
	   * and initView does not run again.
	   */
	  private View rootView;
	  public BaseSettingActivity() {
	  }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			                 Bundle savedInstanceState) {
		// Inflation and initView happen only on the first call, so the views and the loaded
		// preference values survive later onCreateView calls.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.base_setting_view, container, false);

			// Replaces the field's no-argument HttpUtil with one built from the host activity. The
			// network checks and requests below go through this instance.
			httpUtil = new HttpUtil(this.getActivity());
			initView();
		}
		return rootView;
	}

	private void initView() {
		title = (TextView) rootView.findViewById(R.id.title);
		title.setText(R.string.base_setting1);
		top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery = (TextView) rootView
				.findViewById(R.id.top_title_battery);
		tv_gender = (TextView) rootView.findViewById(R.id.tvgender1);
		edittext_name = (EditText) rootView.findViewById(R.id.edittext_name);
		EditorInputFilter.setEditorFilter(edittext_name, true, false, false);
		// Caps the name at 30 characters, the same limit check() enforces with its len > 30 test.
		edittext_name
				.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						30) });
		height_textview = (TextView) rootView
				.findViewById(R.id.height_textview);
		height_textview_tmp = (TextView) rootView
				.findViewById(R.id.height_textview_tmp);
		weight_textview = (TextView) rootView
				.findViewById(R.id.weight_textview);
		weight_textview_tmp = (TextView) rootView
				.findViewById(R.id.weight_textview_tmp);
		imgBack = (ImageButton) rootView.findViewById(R.id.btn_left);
		imgBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_return();
			}
		});
		tv_save = (TextView) rootView.findViewById(R.id.tv_save);
		// Shrinks a save label of five or more characters to 15sp so it fits the title bar.
		if (tv_save.getText().toString().length() >= 5) {
			tv_save.setTextSize(15);
		}
		modify_password = (TextView) rootView
				.findViewById(R.id.modify_password);
		tv_save.setOnClickListener(new ClickListener());
		modify_password.setOnClickListener(new ClickListener());
		textview_year = (TextView) rootView.findViewById(R.id.textview_year);
		textview_month_day = (TextView) rootView
				.findViewById(R.id.textview_month_day);
		tv_date_show= (TextView) rootView.findViewById(R.id.tv_date_show);
		main = (LinearLayout) rootView.findViewById(R.id.main);
		layout_modify_password = (LinearLayout) rootView
				.findViewById(R.id.layout_modify_password);
		btn_save = (Button) rootView.findViewById(R.id.btn_save);
		btn_modify_pwd = (Button) rootView.findViewById(R.id.btn_modify_pwd);
		btn_save.setOnClickListener(new ClickListener());
		btn_modify_pwd.setOnClickListener(new ClickListener());
		oldpassword = (EditText) rootView.findViewById(R.id.oldpassword);
		newpassword = (EditText) rootView.findViewById(R.id.newpassword);
		repeatedpassword = (EditText) rootView
				.findViewById(R.id.repeatedpassword);
		layout_gender = (LinearLayout) rootView
				.findViewById(R.id.layout_gender);
		layout_height = (LinearLayout) rootView
				.findViewById(R.id.layout_height);
		layout_weight = (LinearLayout) rootView
				.findViewById(R.id.layout_weight);
		layout_birthdate = (LinearLayout) rootView.findViewById(R.id.layout_birthdate);

		tvEmail = (TextView) rootView.findViewById(R.id.tv_email);
		layout_gender.setOnClickListener(new ClickListener());
		layout_height.setOnClickListener(new ClickListener());
		layout_weight.setOnClickListener(new ClickListener());
		layout_birthdate.setOnClickListener(new ClickListener());
		// Year labels run from "1900" at index 0 to "4899" at index 2999, so a year index is
		// always the year minus 1900. Months and days are "1".."12" and "1".."31" at zero-based
		// indices.
		arrYear = new String[3000];
		for (int i = 0; i < arrYear.length; i++) {
			arrYear[i] = (i + 1900) + "";

		}
		arrMonth = new String[12];
		for (int i = 0; i < arrMonth.length; i++) {
			arrMonth[i] = (i + 1) + "";
		}
		arrDay = new String[31];
		for (int i = 0; i < arrDay.length; i++) {
			arrDay[i] = (i + 1) + "";
		}
		current_name = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"CURRENT_NAME_ITEM", ConfigHelper.DATA_STRING);
		email = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"CURRENT_EMAIL_ITEM",ConfigHelper.DATA_STRING);
		// 身高 与体重 配置
		current_height_item = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "HEIGHT_ITEM", ConfigHelper.DATA_INT);
		// Height and weight come from the stored int fields. -1 is treated as never set and mapped
		// to a default wheel index below.
		current_weight_item = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "WEIGHT_ITEM", ConfigHelper.DATA_INT);
		
		String sheight = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"info_height",ConfigHelper.DATA_STRING);
		String sweight = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"info_weight", ConfigHelper.DATA_STRING);
		mHeight = sheight;
		mWeight = sweight;
		
		// Keeps the stored raw values as strings before the ints below are turned into wheel
		// indices.
		heightVal_s = Integer.toString(current_height_item);
		weightVal_s = Integer.toString(current_weight_item);
		// 生日!!
		current_year_item = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "YEAR_ITEM", ConfigHelper.DATA_INT);
		// Birth date parts are stored as real numbers (for example 1982, 1, 1) and are turned into
		// zero-based indices below.
		current_month_item = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "MONTH_ITEM", ConfigHelper.DATA_INT);
		current_day_item = (Integer) ConfigHelper.getSharePref(getActivity(),
				"setting", "DAY_ITEM", ConfigHelper.DATA_INT);
		Log.d(TAG, ">>>current_name:" + current_name + "");
		Log.d(TAG, ">>>current_height_item:" + current_height_item + "");
		Log.d(TAG, ">>>current_weight_item:" + current_weight_item + "");
		Log.d(TAG, ">>>current_year_item:" + current_year_item + "");
		Log.d(TAG, ">>>current_month_item:" + current_month_item + "");
		Log.d(TAG, ">>>current_day_item:" + current_day_item + "");
		// Read and defaulted to the kilograms label but not shown on screen. The displayed unit
		// comes from the weightunit key below.
		String weight_unit = (String) ConfigHelper.getSharePref(getActivity(),
				"setting", "weight_unit_key", ConfigHelper.DATA_STRING);
		if ("".equals(weight_unit)) {
			weight_unit = getString(R.string.kilograms);
		}
		tv_height = (TextView) rootView.findViewById(R.id.tv_height);

		tv_weight = (TextView) rootView.findViewById(R.id.tv_weight);

		tv_height.setText(getString(R.string.height));
		tv_weight.setText(getString(R.string.weight));
		edittext_name.setText(current_name);
		tvEmail.setText(email);
		
		// 身高
		if (current_height_item == -1) {
			// An unset height selects wheel index 80.
			current_height_item = 80;
		} else {
			// The stored height becomes a wheel index by subtracting the wheel's first value, 90.
			// For example, 175 gives 85, and anything under 90 falls back to 80.
			int tmp = current_height_item - 90;
			if (tmp < 0) {
				tmp = 80;
			}
			current_height_item = tmp;
		}

		// 体重
		if (current_weight_item == -1) {
			// An unset weight selects index 36. Otherwise the index is the weight minus 30 (65
			// gives 35), with negatives falling back to 36.
			current_weight_item = 36;
		} else {
			int tmp = current_weight_item - 30;
			if (tmp < 0) {
				tmp = 36;
			}
			current_weight_item = tmp;
		}

		// An unset year selects index 82 (1982). A stored year such as 1990 gives index 90, and
		// years before 1900 also fall back to 82.
		if (current_year_item == -1) {
			current_year_item = 82;
		} else {
			int tmp = current_year_item - 1900;
			if (tmp < 0) {
				tmp = 82;
			}
			current_year_item = tmp;
		}
		if (current_month_item == -1) {
			current_month_item = 0;
		} else {
			// Stored months and days are 1-based, so subtracting 1 gives the array index. An unset
			// value selects index 0, which is January or day 1.
			current_month_item = current_month_item - 1;
		}
		if (current_day_item == -1) {
			current_day_item = 0;
		} else {
			current_day_item = current_day_item - 1;
		}
		// Writes the year part as "1982-" and the month-day part as "1-1". mRunnable later joins
		// the two texts into the birthDay value "1982-1-1".
		textview_year.setText(arrYear[current_year_item] + "-");
		textview_month_day.setText(arrMonth[current_month_item] + "-"
				+ arrDay[current_day_item]);
		// Unit flags are strings. "0" means imperial, and any other value, including empty, is
		// treated as metric.
		String h = (String) ConfigHelper.getSharePref(this.getActivity(), "setting", "heightunit",ConfigHelper.DATA_STRING);
		String w = (String) ConfigHelper.getSharePref(this.getActivity(), "setting", "weightunit",ConfigHelper.DATA_STRING);
		
		int ah;
		// Imperial height is stored as total inches. For example, 70 shows as 5'10'' ft in, and
		// the hidden tmp view keeps "70" for the pop-ups and the upload.
		if ("0".equals(h)) {// 如果是英制
			ah = (int) Float.parseFloat(sheight);
			height_textview.setText((ah / 12) + "'" + (ah % 12)
					+ "'' "+"ft in");
			height_textview_tmp.setText("" + ah);
			PublicData.heightVal_unit = 0;
			mTmpUnit=0;

		} else {// 如果是公制
			// Metric height is shown as stored plus the cm label, and the raw text also goes into
			// the hidden tmp view.
			height_textview.setText(sheight + " " + getString(R.string.cm));
			height_textview_tmp.setText(sheight);
			PublicData.heightVal_unit = 1;
			mTmpUnit = 1;
		}
		
		double convertedWeight;
		// Imperial weight is shown as the stored string with "lbs". The hidden tmp view keeps the
		// same number so weight_clicked can position the wheels.
		if ("0".equals(w)) {// 如果是英制
			convertedWeight=Double.parseDouble(sweight)*2.2065;
			weight_textview.setText(sweight + " " + "lbs");
			weight_textview_tmp.setText(sweight);
			PublicData.weightVal_unit = 0;
			mTmpUnit = 0;
		} else {// 如果是公制
			weight_textview.setText(sweight + " " + getString(R.string.kg));
			weight_textview_tmp.setText(sweight);
			PublicData.weightVal_unit = 1;	
			mTmpUnit = 1;
		}
		Log.d(TAG,"<<===init mTmpUnit:"+mTmpUnit);
		// Date order follows the language from PublicData.currentLang: month/day/year for English,
		// year/month/day for Chinese and Korean, and day/month/year otherwise. getDate uses the
		// same rule.
		if("en".equals(PublicData.currentLang)){    // 当前运行语言为英文，日期显示按照mm/dd/yyyy  
			tv_date_show.setText((current_month_item+1)+" / "+arrDay[current_day_item]+" / "+arrYear[current_year_item]);
		}else if("zh".equals(PublicData.currentLang)){  // 中文
			tv_date_show.setText(arrYear[current_year_item]+" / "+arrMonth[current_month_item]+" / "+arrDay[current_day_item]);
		}else if("ko".equals(PublicData.currentLang)){  // 韩文
			tv_date_show.setText(arrYear[current_year_item]+" / "+arrMonth[current_month_item]+" / "+arrDay[current_day_item]);
		}else{   // 其它语言
			tv_date_show.setText(arrDay[current_day_item]+" / "+arrMonth[current_month_item]+" / "+arrYear[current_year_item]);
		}	
		
		regImgUrl = (String) ConfigHelper.getSharePref(getActivity(), "setting",
				"img_face_key", ConfigHelper.DATA_STRING);

		// SEX_ITEM is a boolean. true becomes sex "0", and sex also serves as the index into
		// PublicData.arrgender and as the uploaded gender value.
		boolean isMale = (Boolean) ConfigHelper.getSharePref(getActivity(),
				"setting", "SEX_ITEM", ConfigHelper.DATA_BOOLEAN);

		if (isMale) {
			sex = "0";
			tv_gender.setText(PublicData.arrgender[0]);
		} else {
			sex = "1";
			tv_gender.setText(PublicData.arrgender[1]);
		}
		// Records the displayed height and weight strings as loaded, before any edits.
		mBeforeWeight=weight_textview.getText().toString();
		mBeforeHeight=height_textview.getText().toString();
	}

	public void hindSoftWindow() {
		// Hides the soft keyboard using the name field's window token. Every picker click calls
		// this first.
		InputMethodManager imm = (InputMethodManager) this.getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edittext_name.getWindowToken(), 0);
	}

	boolean mIsFirst = true;
	private Thread mThread;

	/**
	 * Builds and shows a fresh DatePickerDialog each time. On the first open the start date is
	 * read from preferences. After a date is accepted, mIsFirst is false and the last picked
	 * values are reused.
	 */
	public void getDate() {
		String strDate = "";

		Calendar cal = Calendar.getInstance();
		if (mIsFirst) {
			current_year = (Integer) ConfigHelper.getSharePref(getActivity(),
					"setting", "YEAR_ITEM", ConfigHelper.DATA_INT);
			current_month = (Integer) ConfigHelper.getSharePref(getActivity(),
					"setting", "MONTH_ITEM", ConfigHelper.DATA_INT);
			current_day = (Integer) ConfigHelper.getSharePref(getActivity(),
					"setting", "DAY_ITEM", ConfigHelper.DATA_INT);
		}
		// Repairs negative indices before they are used. Month and day are reset to index 1, not
		// 0.
		if (current_year_item < 0) {
			current_year_item = 82;
		}
		if (current_month_item < 0) {
			current_month_item = 1;
		}
		if (current_day_item < 0) {
			current_day_item = 1;

		}
		// A negative stored year means no birthday was ever saved, so the start date comes from
		// the displayed indices. For example, 82/0/0 gives 1982, 1, 1.
		if (current_year < 0) {// 生日未保存过，用显示的日期
			current_year = current_year_item + 1900;
			current_month = current_month_item + 1;
			current_day = current_day_item + 1;
		}
		int year = current_year;
		// DatePickerDialog expects a zero-based month, so the 1-based current_month is reduced by
		// one.
		int month = current_month - 1;
		int day = current_day;
		Log.d(TAG, "year,month,day" + year + " , " + month + ", " + day);
		mDatePickDialog = new DatePickerDialog(getActivity(),
				new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						// Acts only while the picker view is visible on screen.
						if (view.isShown()) {
							Calendar cal = Calendar.getInstance();
							cal.set(year, monthOfYear, dayOfMonth);
							// A date later than now is rejected with a toast, and every field
							// keeps its previous value.
							if (cal.getTimeInMillis() > System
									.currentTimeMillis()) {
								Toast.makeText(getContext(),
										R.string.base_seeting_data_error,
										Toast.LENGTH_SHORT).show();
							} else {
								mBrithDayInvalid = false;
								// Updates both the zero-based indices and the real calendar
								// fields, so the next getDate, the upload and the device frame all
								// agree. For example, picking 1990-03-15 gives indices 90, 2 and
								// 14.
								current_day_item = dayOfMonth - 1;
								current_month_item = monthOfYear;
								current_year_item = (year - 1900);
								mIsFirst = false;
								current_year = year;
								current_month = monthOfYear + 1;
								current_day = dayOfMonth;
								textview_year.setText(Integer.toString(year)
										+ "-");
								textview_month_day
										.setText(arrMonth[current_month_item]
												+ "-"
												+ arrDay[current_day_item]);
								
								// Uses the same language-dependent order as initView, built from
								// the picked numbers.
								if("en".equals(PublicData.currentLang)){ // 当前语言是英文，日期显示按mm/dd/yyyy
									tv_date_show.setText((monthOfYear+1)+" / "+dayOfMonth+" / "+year);
									Log.w(TAG," 个人中心2 -- 英文 "+current_month_item +" / "+arrDay[current_day_item]+" / "+arrYear[current_year_item]);
								}else if("zh".equals(PublicData.currentLang) || "ko".equals(PublicData.currentLang)){  // 当前语言是中文或韩文，日期显示按yyyy/mm/dd
									tv_date_show.setText(year+" / "+(monthOfYear+1)+" / "+dayOfMonth);
									Log.w(TAG," 个人中心2 --  中文 "+arrYear[current_year_item]+" / "+arrMonth[current_month_item]+" / "+arrDay[current_day_item]);
								}
								else{                                    // 当前语言是其它语言，日期显示按dd/mm/yyyy
									tv_date_show.setText(dayOfMonth+" / "+(monthOfYear+1)+" / "+year);
								}
							}
						}
					}
				}, year, month, day);
		mDatePickDialog.show();
		Log.d(TAG, "----选择返回:" + strDate);
	}

	private void edittext_hide_input() {

	}

	private DatePickerDialog mDatePickDialog;
	
	public void btn_return() {	
		// While the password pane is hidden, back returns to MainActivity with dateType
		// "settings_item_key" and index 2 and finishes the host with a slide animation. Otherwise
		// it only closes the password pane, undoing btn_changepwd_clicked.
		if(layout_modify_password.getVisibility()==View.GONE){
			Intent mIntent = new Intent(getActivity(), MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("dateType", "settings_item_key");
			bundle.putInt("index", 2);
			mIntent.putExtras(bundle);
			getActivity().startActivity(mIntent);
			getActivity().finish();
			
			getActivity().overridePendingTransition(R.anim.slide_left_in,
					R.anim.slide_right_out);
		}else{
			title.setText(R.string.base_setting1);
			main.setVisibility(View.VISIBLE);
			layout_modify_password.setVisibility(View.GONE);
			tv_save.setVisibility(View.VISIBLE);
			btn_modify_pwd.setVisibility(View.GONE);
			hindSoftWindow();
		}
	}

	/**
	 * Clears isConnected first, so the 30 s timeout from sendOrder reports no device unless a
	 * reply arrives. Device commands are sent only when PublicData reports a bound pedometer and
	 * Bluetooth is on.
	 */
	@SuppressLint("NewApi")
	public void btn_ok_clicked(View v) {
		
		isConnected =false;
		
		current_name = edittext_name.getText().toString().trim();
		PublicData.BindingPedometer = PublicData.isBindingPedometer(
				getActivity(), 3);
		if (PublicData.BindingPedometer) {
			BluetoothManager mBluetoothManager = (BluetoothManager) getActivity()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = mBluetoothManager
					.getAdapter();
		
			if (!mBluetoothAdapter.isEnabled()) {
				Toast.makeText(getActivity(), R.string.open_bluetooth_device,
						Toast.LENGTH_SHORT).show();
			} else {

				// The progress dialog is indeterminate and cancelable. mHandler's PROGRESSBAR_HIDE
				// or a failure reply dismisses it.
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading_setting), true, true);
				mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(),
						"setting", "MAC_KEY", ConfigHelper.DATA_STRING);
				sendOrder();
			}
		}
	}

	// 检查用户的输入
	private boolean check() {
		// Checks the name, then its length, then the gender. Only the first failure is shown in a
		// dialog, and the method returns true only when every check passes.
		boolean flag = false;
		String name = edittext_name.getText().toString();
		Log.e(TAG, "过滤后的名称 -->  " + name);
		if (TextUtils.isEmpty(name)) {
			DialogUtil.commonDialog(getActivity(),
					getString(org.litepal.R.string.app_name),
					getString(R.string.reg_username_null));
		} else {

			int len = name.length();
			if (len > 30) {
				DialogUtil.commonDialog(getActivity(),
						getString(org.litepal.R.string.app_name),
						getString(R.string.reg_username_too_long));
			} else if ("".equals(sex)) {
				DialogUtil.commonDialog(getActivity(),
						getString(org.litepal.R.string.app_name),
						getString(R.string.reg_gender_null));
			} else {
				flag = true;
			}
		}
		return flag;
	}

	// 检查密码
	private boolean checkpwd() {
		// Checks run in order: old password present, old length between 6 and 16 inclusive, new
		// present, repeat present, new equals repeat, new length between 6 and 16. The first
		// failure shows a dialog and returns false.
		boolean flag = false;

		if ("".equals(oldpassword.getText().toString())) {
			DialogUtil.commonDialog(this.getActivity(),
					getString(org.litepal.R.string.app_name),
					getString(R.string.inputoldpassword));
		} else if (oldpassword.getText().toString().length() < 6
				|| oldpassword.getText().toString().length() > 16) {
			DialogUtil.commonDialog(this.getActivity(),
					getString(org.litepal.R.string.app_name),
					getString(R.string.password_length));
		} else if ("".equals(newpassword.getText().toString())) {
			DialogUtil.commonDialog(this.getActivity(),
					getString(org.litepal.R.string.app_name),
					getString(R.string.inputnewpassword));
		} else if ("".equals(repeatedpassword.getText().toString())) {
			DialogUtil.commonDialog(this.getActivity(),
					getString(org.litepal.R.string.app_name),
					getString(R.string.inputrepeatedpassword));
		} else if (!newpassword.getText().toString()
				.equals(repeatedpassword.getText().toString())) {
			DialogUtil.commonDialog(this.getActivity(),
					getString(org.litepal.R.string.app_name),
					getString(R.string.notconformity));
		} else if (newpassword.getText().toString().length() < 6
				|| newpassword.getText().toString().length() > 16) {
			DialogUtil.commonDialog(this.getActivity(),
					getString(org.litepal.R.string.app_name),
					getString(R.string.password_length));
		} else {
			flag = true;
		}
		
		return flag;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Refreshes PublicData.currentLang on every resume. The date display and date picker read
		// it to choose the field order.
		PublicData.getCurSystemLang(getActivity());
		

		super.onResume();
	}
	/**
	 * Works like btn_ok_clicked. In addition, when both pedometer characteristics are already
	 * known, it sends a time frame built from the current clock.
	 */
	@SuppressLint("NewApi")
	public void test(){
		PublicData.BindingPedometer = PublicData.isBindingPedometer(
				getActivity(), 3);
		
		Logger.d(TAG,">>>>>>>BindingPedometer>>>>>:"+PublicData.BindingPedometer);
		
		
		if (PublicData.BindingPedometer) {
			BluetoothManager mBluetoothManager = (BluetoothManager) getActivity()
					.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = mBluetoothManager
					.getAdapter();
		
			if (!mBluetoothAdapter.isEnabled()) {
				Toast.makeText(getActivity(), R.string.open_bluetooth_device,
						Toast.LENGTH_SHORT).show();
			} else {

				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading_setting), true, true);
				
				//之前存的配置信息
				mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(),
						"setting", "MAC_KEY", ConfigHelper.DATA_STRING);
				sendOrder();
				Logger.i(TAG,"a======================================a");
				Logger.i(TAG,"mBluetoothLeService=[" + mBluetoothLeService + "]");
				Logger.i(TAG,"Characteristic_1=" + mGattPedometerCharacteristic_1
						+ " Characteristic_2=" + mGattPedometerCharacteristic_2);
				if (mGattPedometerCharacteristic_1 != null
						&& mGattPedometerCharacteristic_2 != null) {
					Calendar calendar = Calendar.getInstance();
					// Frame layout: three fixed leading bytes, then the year as element 3 followed
					// by element 2 of NumberUtils.intToByteArray, the 1-based month, the day, the
					// minute, the second, and the fixed 0x8F trailer.
					byte[] timeBytes = { 0x6E, 0X01, 0X15, NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[3], NumberUtils.intToByteArray(calendar.get(Calendar.YEAR))[2], NumberUtils.intToByteArray(calendar.get(Calendar.MONTH)+1)[3], NumberUtils.intToByteArray(calendar.get(Calendar.DAY_OF_MONTH))[3],
							NumberUtils.intToByteArray(calendar.get(Calendar.MINUTE))[3], NumberUtils.intToByteArray(calendar.get(Calendar.SECOND))[3], (byte) 0x8F};
					SimpleDateFormat s = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					Logger.i(TAG, "当前时间="
							+ s.format(calendar.getTime()));
					Logger.i(TAG,
							"设置的当前时间bytes2="
									+ NumberUtils.bytes2HexString(timeBytes));
					mBluetoothLeService.sendDataToPedometer(timeBytes);
				}
			}
		}
	}

	public void birth_clicked(View view) {

		getDate();

	}

	public void height_clicked(View view) {
		edittext_hide_input();
		// Records the unit in force before the pop-up opens. The pop-up itself starts in mTmpUnit.
		cur_height_unit = PublicData.heightVal_unit;
		Log.d(TAG,"<<===mTmpUnit:"+mTmpUnit);
		// The pop-up is rebuilt on every open so its wheels start at the value currently shown.
		if (wheelWindowHeight != null) {
			wheelWindowHeight.dismiss();
			wheelWindowHeight = null;
		}
		
		
		String sheight = height_textview_tmp.getText().toString();
		String sweight = weight_textview_tmp.getText().toString();
	
		  int height_index1=0;
	      int height_index2=0;
	    
	      try{
	    	   // Imperial total inches become a feet-wheel index starting at 3 ft plus an inch
	    	   // index. For example, 70 gives 70/12-3 = 2 and 70%12 = 10.
	    	   if(mTmpUnit==0){
	   	    	height_index1= Integer.parseInt(sheight)/12 - 3;
	   	        height_index2= Integer.parseInt(sheight)%12;
	   	    }else{
	   			  // Metric text such as "175.5" gives index 175-90 = 85 and a decimal wheel of 5,
	   			  // the first digit after the point. "175" gives 85 and 0.
	   			  String []heightParts=sheight.split("\\.");
	   			  if(heightParts!=null ){
	   				if ( heightParts.length==1){
	   					height_index1=(Integer.parseInt(heightParts[0]))-90;
	   					height_index2=0;
	   				}else if(heightParts.length==2){
	   					height_index1=(Integer.parseInt(heightParts[0]))-90;
	   					height_index2=(Integer.parseInt(heightParts[1].substring(0, 1)));
	   				}
	   			  }
	   		  }
	      }catch(Exception e){
	    	  
	      }
	     
	    
		if (wheelWindowHeight == null) {

			wheelWindowHeight = new NewHeightPop(this.getActivity(),
					PublicData.arrHeight_Int, 
					height_index1, null,
					height_index2, null,
					mTmpUnit, 8, new OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.HeightWheelSave:
								// SaveWheelHeightData sets PublicData.heightVal_int, heightVal_dec
								// and heightVal_unit from the wheels. The branch below follows the
								// unit the user picked.
								wheelWindowHeight.SaveWheelHeightData();
								if(PublicData.heightVal_unit==0){     //如果是英制
									PublicData.heightVal_unit=0;
									height_textview.setText(PublicData.arrHeightFt_Int[PublicData.heightVal_int] +
															PublicData.heightVal_dec+"\" "+
															PublicData.arrHeightUnit[PublicData.heightVal_unit]);  //显示  3'0"  ft  in
									current_height_item=PublicData.heightVal_int;
									heightVal_s=PublicData.arrHeightFt_Int[current_height_item];
									// Total inches are the feet entry up to its apostrophe times
									// 12, plus the inch wheel. This is the format initView and the
									// pop-ups expect for imperial height.
									mHeight=String.valueOf((Integer.parseInt(heightVal_s.split("'")[0])*12)+PublicData.heightVal_dec);
									height_textview_tmp.setText(mHeight);
									mTmpUnit=0;
									
									// Height and weight always share a unit. Switching height to
									// imperial converts metric weight to lbs (×2.2046226), clamped
									// to 66..881.9 with one decimal. For example, 68.0 kg gives
									// 149.9.
									if (PublicData.weightVal_unit==1){ // 体重也换算成英制
										PublicData.weightVal_unit=0;
										String sv=weight_textview_tmp.getText().toString();
										float ifv=Float.valueOf(sv).floatValue();
										double dv=ifv*2.2046226;
										if(dv<66) dv=66; else if (dv>881.9) dv=881.9;
										String weightText=String.format(Locale.US,"%.1f",dv);
										weight_textview.setText(weightText+" "+PublicData.arrWeightUnit[PublicData.weightVal_unit]);
										weight_textview_tmp.setText(weightText);
									}
									PublicData.weightVal_unit=0;
								}
								
								
								
								else{    //如果是公制
									PublicData.heightVal_unit=1;
									height_textview.setText(PublicData.arrHeight_Int[PublicData.heightVal_int] +"."+ 
											PublicData.heightVal_dec+" "+
											PublicData.arrHeightUnit[PublicData.heightVal_unit]);  //显示  90.0  cm
									current_height_item=PublicData.heightVal_int;
									heightVal_s=PublicData.arrHeight_Int[current_height_item];
									// Metric height is kept as "int.dec", for example "175.5",
									// which the next height_clicked splits back into wheel
									// indices.
									mHeight=heightVal_s + "." + PublicData.heightVal_dec;
									height_textview_tmp.setText(mHeight);
									mTmpUnit=1;
									
									// Switching to metric converts lbs to kg (×0.4535924) with a
									// floor of 30. The value is cut after one decimal by taking
									// text up to the point plus one digit, so 150 lbs gives
									// 68.03886 and then "68.0".
									if (PublicData.weightVal_unit==0){// 体重也换算成公制
										PublicData.weightVal_unit=1;
										String sv=weight_textview_tmp.getText().toString();
										float ifv=Float.valueOf(sv).floatValue();
										double dv=ifv*0.4535924;
										if(dv<30) dv=30;  
										String weightText;
										String str = Double.toString(dv);
							
										int dotIndex = str.indexOf(".");
										String weightIntPart = "" + (int)dv;
							
										int endIndex = dotIndex + 2;
										try{
											weightText = str.substring(0, endIndex);		
										}catch(Exception e){
											// If the substring fails, the value falls back to
											// two-decimal formatting.
											weightText = String.format("%.2f", dv);
										}
										
										weight_textview.setText(weightText+" "+PublicData.arrWeightUnit[PublicData.weightVal_unit]);
										weight_textview_tmp.setText(weightText);
									}
									PublicData.weightVal_unit=1;
								}
								Log.d(TAG,"<<===onclick save /mTmpUnit:"+mTmpUnit);
								wheelWindowHeight.dismiss();
								
								break;
							default:
								wheelWindowHeight.dismiss();

								break;
							}

						}

					});
		}
		wheelWindowHeight.showAtLocation(
				(View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	int mCurrentItem;

	public void gender_clicked(View view) {
		// Resets the pending choice to the current gender, so saving without scrolling keeps it.
		mCurrentItem = Integer.parseInt(sex);
		edittext_hide_input();
		// The gender pop-up is created once and reused. Its scroll listener stores the wheel
		// position in mCurrentItem until Save or Cancel.
		if (genderwheel == null) {

			genderwheel = new SelectWheelPopupWindow2(this.getActivity(),
					PublicData.arrgender, 8, Integer.parseInt(sex),
					new OnWheelScrollListener() {

						@Override
						public void onScrollingStarted(WheelView wheel) {

						}

						@Override
						public void onScrollingFinished(WheelView wheel) {
							mCurrentItem = wheel.getCurrentItem();
						}
					},

					null, new OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.WheelCancel:
								// Cancel moves the wheel back to the saved gender, so the next
								// open starts there.
								genderwheel.setWheelCurrentItem(Integer.parseInt(sex));
								genderwheel.dismiss();
								break;
							case R.id.WheelSave:
								// Save copies the wheel index into sex and shows the matching
								// label from PublicData.arrgender.
								sex = Integer.toString(mCurrentItem);
								tv_gender.setText(PublicData.arrgender[Integer.parseInt(sex)]);
								genderwheel.dismiss();
								break;
							default:
								break;
							}
						}
					});
		}
		genderwheel.showAtLocation((View) getActivity().findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	public void weight_clicked(View view) {
		edittext_hide_input();
		cur_weight_unit = PublicData.weightVal_unit;

		Log.d(TAG,"<<===mTmpUnit:"+mTmpUnit);
		if (wheelWindowWeight != null) {
			wheelWindowWeight.dismiss();
			wheelWindowWeight = null;
		}
		
		String sheight = height_textview_tmp.getText().toString();
		String sweight = weight_textview_tmp.getText().toString();
	
		  int weight_index1=0;
	      int weight_index2=0;
	    
		  try{
			  // The weight text is split at the point. Imperial wheels start at 66 and metric ones
			  // at 30, so "150.3" lbs gives 84 and 3, and "68.0" kg gives 38 and 0.
			  String []weightParts=sweight.split("\\.");
			  if(weightParts!=null ){
				if ( weightParts.length==1){
					if(mTmpUnit==0){
						weight_index1=(Integer.parseInt(weightParts[0]))-66;
					}else{
						weight_index1=(Integer.parseInt(weightParts[0]))-30;
					}
					weight_index2=0;
				}else if(weightParts.length==2){
					if(mTmpUnit==0){
						weight_index1=(Integer.parseInt(weightParts[0]))-66;
					}else{
						weight_index1=(Integer.parseInt(weightParts[0]))-30;
					}
					weight_index2=(Integer.parseInt(weightParts[1].substring(0, 1)));
				}
			  }
	      }catch(Exception e){
	    	  
	      }
		  
		  // Weights below the wheel start would give negative indices, so they are clamped to the
		  // first item.
		  if(weight_index1<0){
				weight_index1=0;
			}
			if(weight_index2<0){
				weight_index2=0;
			}
		  
		if (wheelWindowWeight == null) {

			wheelWindowWeight = new NewWeightPop(this.getActivity(),
					PublicData.arrWeight_Int, weight_index1,
					null,weight_index2,null,
					mTmpUnit, 8,
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.WeightWheelSave:
								// SaveWheelWeightData sets PublicData.weightVal_int, weightVal_dec
								// and weightVal_unit. Each branch then shows the value and
								// converts height so both use the same unit.
								wheelWindowWeight.SaveWheelWeightData();
								if(PublicData.weightVal_unit==0){       // 如果改变weight单位为lbs-------------
									PublicData.weightVal_unit=0;
									weight_textview.setText(PublicData.arrWeightlbs_Int[PublicData.weightVal_int]+"."+
											PublicData.weightVal_dec+" "+PublicData.arrWeightUnit[PublicData.weightVal_unit]); //66.0 lbs
									current_weight_item=PublicData.weightVal_int;
									weightVal_s=PublicData.arrWeightlbs_Int[current_weight_item];
									
									mWeight = PublicData.arrWeightlbs_Int[PublicData.weightVal_int]+"."+
									PublicData.weightVal_dec;
									weight_textview_tmp.setText(mWeight);
									mTmpUnit=0;
									
									// Metric height becomes inches (×0.3937008, truncated) with a
									// 36-inch floor, and the feet are clamped to 3..7. For
									// example, 175 cm gives 175 → 68.89 → 68, which is 5'8".
									if (PublicData.heightVal_unit==1){ // 身高也换算成英制
										PublicData.heightVal_unit=0;
										String sv=height_textview_tmp.getText().toString();
										int ifv=(int)Float.valueOf(sv).floatValue();
										double dv=ifv*0.3937008;
										
										int itmp=(int)dv;
										if(itmp<36) itmp=36;
									    int itmpFt = (itmp / 12);
									    int itmpIn = (itmp % 12);
									    if(itmpFt>7) itmpFt=7;  
									    else if(itmpFt<3) itmpFt=3;
									    
									    itmp=itmpFt*12+itmpIn;
									    
										height_textview.setText(itmpFt+"'"+itmpIn+"\" "+PublicData.arrHeightUnit[PublicData.heightVal_unit]);
										height_textview_tmp.setText(""+itmp);
	
									}
									
									
									PublicData.heightVal_unit=0;
								}
								
								else{                // 如果改变weight单位为kgs--------------------
									PublicData.weightVal_unit=1;
									weight_textview.setText(PublicData.arrWeight_Int[PublicData.weightVal_int]+"."+
											PublicData.weightVal_dec+" "+PublicData.arrWeightUnit[PublicData.weightVal_unit]); //30.0 kg
									current_weight_item=PublicData.weightVal_int;
									weightVal_s=PublicData.arrWeight_Int[current_weight_item];
									
									mWeight=PublicData.arrWeight_Int[PublicData.weightVal_int]+"."+
											PublicData.weightVal_dec;
									weight_textview_tmp.setText(mWeight);
									mTmpUnit=1;
									
									// Imperial height becomes centimetres (×2.54, truncated),
									// clamped to 90..240. For example, 70 in gives 177.8 and then
									// 177.
									if (PublicData.heightVal_unit==0){ // 身高也换算成公制
										PublicData.heightVal_unit=1;
										String sv=height_textview_tmp.getText().toString();
										int ifv=(int)Float.valueOf(sv).floatValue();
										double dv=ifv*2.54;
										
										int itmp=(int)dv;
										if(itmp<90) itmp=90; else if (itmp>240) itmp=240;
										
										height_textview.setText(itmp+" "+PublicData.arrHeightUnit[PublicData.heightVal_unit]);
										height_textview_tmp.setText(""+itmp);
										
									}
									
									PublicData.heightVal_unit=1;
								}
								Log.d(TAG,"<<===onclick save /mTmpUnit:"+mTmpUnit);
								wheelWindowWeight.dismiss();
								break;
							default:
								wheelWindowWeight.dismiss();

								break;
							}
							wheelWindowWeight.dismiss();
						}
					});
		}
		wheelWindowWeight.showAtLocation(
				(View) getActivity().findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}




	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// There are three outcomes: a refused Bluetooth enable request shows a toast,
		// SynBaseInfoActivity finishing with RESULT_DATA_LOADED starts the upload, and result code
		// 1112 from any request posts message -5.
		Logger.i(TAG,"requestCode="+requestCode+" resultCode="+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
		} else if (requestCode ==  REQUEST_DATA_LOADED && resultCode == RESULT_DATA_LOADED) {
			// Runs the same upload path as a direct save. Without a network, message 4 shows the
			// no-network dialog.
			if (httpUtil.isNetworkConnected()) {// 网络可用
				String title = getActivity().getString(org.litepal.R.string.app_name);
				String message = getActivity().getString(R.string.loading);
				mProgressDialog = DialogUtil.comProDialog(getActivity(),
						title, message);
				mProgressDialog.show();
				mThread = new Thread(mRunnable);
				mThread.start();
				
			}else{
				mHandler.obtainMessage(4,"" + "Not NetworkConnected!").sendToTarget();
			}
	    }
		else if(resultCode==1112){
			mHandler.obtainMessage(-5,"" + "finish close").sendToTarget();
		}
		
		
	}
	
	 private void bindLeService() {	
		    // Binding with BIND_AUTO_CREATE starts the BLE service if needed. mServiceConnection
		    // then connects to mDeviceAddress, and the receiver forwards GATT events to
		    // parseBytesArray.
		    Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
		    getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		    getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
		}
	 private void sendOrder(){
		  // A connect is attempted only once the service is bound. The timeout below is queued in
		  // every case.
		  if (mBluetoothLeService != null ) {
				mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
			    final boolean result = mBluetoothLeService.connect(mDeviceAddress);
			    Log.d(TAG, "mBluetoothLeService.connect(mDeviceAddress)--》clicked--》" + result);
			}
		    Logger.i(TAG, "bindLeService()-sendOrder");
		    // After SCAN_PERIOD, PROGRESSBAR_HIDE dismisses the progress dialog and, if no frame
		    // has arrived, shows the no-device toast.
		    mHandler.sendEmptyMessageDelayed(PROGRESSBAR_HIDE, SCAN_PERIOD);
	 }
	 
	    private final ServiceConnection mServiceConnection = new ServiceConnection() {
		    @Override
		    public void onServiceConnected(ComponentName componentName, IBinder service) {
		      // Keeps the bound service for sendOrder and getGattServiceAndSendData, and connects
		      // at once to the address last read into mDeviceAddress.
		      mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
		    			mBluetoothLeService.connect(mDeviceAddress);
		   
		      Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
		    }

		  @Override
		  public void onServiceDisconnected(ComponentName componentName) {
		    // Clearing the reference makes sendOrder skip connecting until the service is bound
		    // again.
		    mBluetoothLeService = null;
		  }
		};
	 
	    private void parseBytesArray(byte[] byteArray) {
	    	Log.d(TAG,"<<==>>进入解析数据");
	    	// Any incoming frame counts as the device having answered, even one that matches
	    	// neither pattern below.
	    	isConnected = true;
	    	// Accepted replies are 6 bytes: fixed bytes at indices 0 to 2 and 5, a command byte at
	    	// index 3 and a status byte at index 4. Command 0x0C matches the third byte of the
	    	// profile frame built in getSynPerSonData, and 0x15 matches the third byte of the time
	    	// frame in test.
	    	if (byteArray.length == 6
					&& byteArray[0]==(byte)0x6E
	    			&& byteArray[1]==(byte)0x01
	    			&& byteArray[2]==(byte)0x01
	    			&& byteArray[3]==(byte)0x0C
                    && byteArray[5]==(byte)0x8F) {
				// Status 0 on a profile reply saves the edited profile values, where year, month,
				// day, height and weight are the zero-based wheel indices. Any other status only
				// closes the progress dialog.
				if (byteArray[4] == 0) {
					ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_NAME_ITEM", current_name);
				    ConfigHelper.setSharePref(getActivity(), "setting", "SEX_ITEM", Integer.parseInt(sex));
				    ConfigHelper.setSharePref(getActivity(), "setting", "YEAR_ITEM", current_year_item);
				    ConfigHelper.setSharePref(getActivity(), "setting", "MONTH_ITEM", current_month_item);
				    ConfigHelper.setSharePref(getActivity(), "setting", "DAY_ITEM", current_day_item);
				    ConfigHelper.setSharePref(getActivity(), "setting", "HEIGHT_ITEM", current_height_item);
					ConfigHelper.setSharePref(getActivity(), "setting", "WEIGHT_ITEM", current_weight_item);
				} else {
					mHandler.sendEmptyMessage(PROGRESSBAR_HIDE);
				}
			} else if (byteArray.length == 6
					&& byteArray[0]==(byte)0x6E
	    			&& byteArray[1]==(byte)0x01
	    			&& byteArray[2]==(byte)0x01
	    			&& byteArray[3]==(byte)0x15
                    && byteArray[5]==(byte)0x8F) {
				// 时间
				mHandler.sendEmptyMessage(PROGRESSBAR_HIDE);
				if (byteArray[4] == 0) {
				}
			} 
		}
	    
	    private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

					// 获取当前电量_电量值
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
							0);
					// 获取手机总电量_设备默认电量
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
							100);

					// Converts the raw level to a percentage of the scale. For example, level 45
					// and scale 100 give 45%. Missing extras default to 0 and 100.
					int percentage = level * 100 / scale;
					Log.d(TAG, "===电量：" + percentage + "%");
					top_title_battery.setText(percentage + "%");
					// 获取手机当前时间
					SimpleDateFormat sDateFormat = new SimpleDateFormat(
							"HH:mm");
					// The clock label is refreshed only when a battery broadcast arrives.
					String date = sDateFormat.format(new Date());
					top_title_time.setText(date);

				}

			}
		};

	    /**
	     * Runs on the thread that created the fragment, so worker threads and BLE callbacks reach
	     * the views only through messages to this handler.
	     */
	    private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive after the fragment has left its activity are dropped,
				// because every branch needs getActivity().
				if (getActivity() == null) {// 页面已离开
					return;
				}
				switch (msg.what) {
				// Upload success. The name, sex as a boolean, the birth date as real calendar
				// numbers (the array entry at each index), the image key, the face file copy, the
				// height and weight text and both unit flags are all saved here.
				case 0:
					Log.d(TAG, (String) msg.obj);
					DialogUtil.commonDialog(getActivity(),
							getActivity().getString(org.litepal.R.string.app_name),
							getActivity()
									.getString(R.string.revisedsuccessfully));
					
					//如果修改成功，保存姓名和性别
					
					ConfigHelper.setSharePref(getActivity(), "setting", "CURRENT_NAME_ITEM",
							edittext_name.getText().toString());
					boolean isMale = false;
					if("0".equals(sex)){
						isMale=true;
					}
					mBeforeHeight=mCurHeight;
					mBeforeWeight=mCurWeight;
				    ConfigHelper.setSharePref(getActivity(), "setting", "SEX_ITEM", isMale);
					// Saving calendar values such as 1982 rather than indices matches initView,
					// which subtracts 1900 and 1 again when loading.
					ConfigHelper.setSharePref(getActivity(), "setting", "YEAR_ITEM",
							Integer.parseInt(arrYear[current_year_item]));
					ConfigHelper.setSharePref(getActivity(), "setting", "MONTH_ITEM",
							Integer.parseInt(arrMonth[current_month_item]));
					ConfigHelper.setSharePref(getActivity(), "setting", "DAY_ITEM",
							Integer.parseInt(arrDay[current_day_item]));
					ConfigHelper.setSharePref(getActivity(), "setting",
							"img_face_key", regImgUrl);

					FileOpreateUtils.copyfile(new File(PublicData.SAVE_IMG_PATH,
							CROPED_FACE_IMG), new File(
							PublicData.SAVE_IMG_PATH, SAVED_FACE_IMG), true);   // 拷贝人脸图片
					
					// The saved values are read from the hidden tmp views, which the pop-ups keep
					// in step with the chosen unit.
					String height = height_textview_tmp.getText().toString();
					String weight = weight_textview_tmp.getText().toString();
					mHeight=height;
					mWeight=weight;	
					if(!"".equals(mHeight))
				    ConfigHelper.setSharePref(getActivity(), "setting","info_height",mHeight);
					if(!"".equals(mWeight))
					ConfigHelper.setSharePref(getActivity(), "setting","info_weight",mWeight);
					
					
					Log.d(TAG,"info_h:"+mHeight+" info_w: "+mWeight);
					if(!"".equals(mHeightUnit))
					   ConfigHelper.setSharePref(getActivity(), "setting","heightunit",mHeightUnit);
					if(!"".equals(mWeightUnit))
					   ConfigHelper.setSharePref(getActivity(), "setting","weightunit",mWeightUnit);
					
					Log.d("new-test","save height,weight,hu,wu"+mHeight+" ,"+mWeight+" ," +mHeightUnit+" ,"+mWeightUnit);
					
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				// Server-reported errors, and password results (including success) from
				// mRunnable2, arrive as what=1 with a ready-made message. Only the dialog is shown
				// and nothing is saved.
				case 1:
					Log.d(TAG, (String) msg.obj);
					DialogUtil.commonDialog(getActivity(),
							getActivity().getString(org.litepal.R.string.app_name),
							(String) msg.obj);
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				case 2:
					Log.d(TAG, (String) msg.obj);
					DialogUtil.commonDialog(getActivity(),
							getActivity().getString(org.litepal.R.string.app_name),
							"ERROR RESPOND INFO");
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				case 3:
					Log.d(TAG, (String) msg.obj);
					DialogUtil.commonDialog(getActivity(),
							getActivity().getString(org.litepal.R.string.app_name),
							"JSONException");
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				case 4:
					Log.d(TAG, (String) msg.obj);
					DialogUtil.commonDialog(getActivity(),
							getActivity().getString(org.litepal.R.string.app_name),
							getActivity().getString(R.string.not_network));
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				case -1:
					Log.d(TAG, (String) msg.obj);
					DialogUtil.commonDialog(getActivity(),
							getActivity().getString(org.litepal.R.string.app_name),
							getResources().getString(R.string.server_not_respond));
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				case -2:
					Log.d(TAG, (String) msg.obj);
					DialogUtil.commonDialog(getActivity(),
							getActivity().getString(org.litepal.R.string.app_name),
							"ClientProtocolException");
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				case -4:
					Log.d(TAG, (String) msg.obj);
					DialogUtil.commonDialog(getActivity(),
							getActivity().getString(org.litepal.R.string.app_name),
							getResources().getString(R.string.NetWorkError));
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				case -3:
					Log.d(TAG, (String) msg.obj);
					DialogUtil.commonDialog(getActivity(),
							getActivity().getString(org.litepal.R.string.app_name),
							"ParseException");
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					break;
				// Posted when an activity result of 1112 arrives. It only shows the "again" toast
				// and leaves any progress dialog as it is.
				case -5:
					Toast.makeText(getActivity(),
							getResources().getString(R.string.again),
							Toast.LENGTH_SHORT).show();					
					break;
				// Shared by the SCAN_PERIOD timeout and device replies. It closes the dialog if
				// open and complains only when no BLE frame has arrived.
				case PROGRESSBAR_HIDE:
					if(mProgressDialog != null && mProgressDialog.isShowing()) {
		                  mProgressDialog.dismiss();
		          	}
					if (!isConnected) {
						Toast.makeText(getActivity(), R.string.no_found_device, Toast.LENGTH_SHORT).show();
					}
			    	break;
				}
			}
		};
		
		 private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
			    @Override
			    public void onReceive(Context context, Intent intent) {
			      final String action = intent.getAction();
			      Logger.i(TAG, "BroadcastReceiver.action=" + action);
			      // The connection state follows the service's GATT broadcasts. Only data
			      // broadcasts carry a payload, which is handed to parseBytesArray.
			      if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action)) {
			        mConnected = true;
			      } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action)) {
			        mConnected = false;
			      } else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
			    	  Log.d(TAG, "<<==>>BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)");
			      } else if ("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action)) {
			    	  // 获取到的数据
			    	  byte[] bytes = intent.getByteArrayExtra("cn.l28t.selnorex.pedometer.service.EXTRA_DATA");
			    	  Logger.i(TAG, "获取到的数据："+NumberUtils.bytes2HexString(bytes));
			    	  parseBytesArray(bytes);
			      }
			    }
			  };
			  
		private byte[] getSynPerSonData() {
			// A 12-byte profile frame template. Its default bytes remain if reading preferences
			// throws, because the catch returns the template unchanged.
			byte[] bytes = { 0x6E, 0X01, 0X0C, 0X00, 0X07, (byte) 0xBA, 0X08,
					0X2, (byte) 0xAA, 0X58, 0X1b, (byte) 0x8F };
			try {

				boolean IsMal = (Boolean) ConfigHelper.getSharePref(getActivity(),
						"setting", "SEX_ITEM", ConfigHelper.DATA_BOOLEAN);
				int current_height = (Integer) ConfigHelper.getSharePref(getActivity(),
						"setting", "HEIGHT_ITEM", ConfigHelper.DATA_INT);
				int current_weight = (Integer) ConfigHelper.getSharePref(getActivity(),
						"setting", "WEIGHT_ITEM", ConfigHelper.DATA_INT);
				int current_year = (Integer) ConfigHelper.getSharePref(getActivity(),
						"setting", "YEAR_ITEM", ConfigHelper.DATA_INT);
				int current_month = (Integer) ConfigHelper.getSharePref(getActivity(),
						"setting", "MONTH_ITEM", ConfigHelper.DATA_INT);
				int current_day = (Integer) ConfigHelper.getSharePref(getActivity(),
						"setting", "DAY_ITEM", ConfigHelper.DATA_INT);

				// Byte 3 is 0 for male and 1 otherwise, matching the sex string convention.
				if (IsMal) {
					bytes[3] = 0;
				} else {
					bytes[3] = 1;
				}
				// Out-of-range stored values are replaced before encoding: height outside 50..280
				// becomes 170, weight outside 2000..40000 becomes 7500, a year before 1900 becomes
				// 2014, and an invalid month or day becomes 1.
				if (current_height < 50 || current_height > 280) {
					current_height = 170;
				}

				if (current_weight < 2000 || current_weight > 40000) {
					current_weight = 7500;
				}
				if (current_year < 1900) {
					current_year = 2014;
				}
				if (current_month < 1 || current_month > 12) {
					current_month = 1;
				}
				if (current_day < 1 || current_day > 31) {
					current_day = 1;
				}
				// The year is spread over two bytes, taking elements 3 and then 2 of
				// intToByteArray. The weight is multiplied by 100 and split the same way.
				bytes[4] = NumberUtils.intToByteArray(current_year)[3];
				bytes[5] = NumberUtils.intToByteArray(current_year)[2];
				bytes[6] = (byte) current_month;
				bytes[7] = (byte) current_day;
				bytes[8] = (byte) current_height;
				bytes[9] = NumberUtils.intToByteArray(current_weight*100)[3];
				bytes[10] = NumberUtils.intToByteArray(current_weight*100)[2];
				Log.d(TAG, NumberUtils.binaryToHexString(bytes));

			} catch (Exception e) {

			}

			return bytes;
		}
		
		private void getGattServiceAndSendData(){
			  // Fetches the pedometer GATT service. The frame is sent only when both
			  // characteristic fields are already non-null.
			  mGattPedometerService = mBluetoothLeService.getPedometerGattService();
		   	     Logger.i(TAG, "Characteristic_1=" + mGattPedometerCharacteristic_1 + " Characteristic_2=" + mGattPedometerCharacteristic_2);
		   	      if (mGattPedometerCharacteristic_1 != null && mGattPedometerCharacteristic_2 != null) {
		   	          byte[] bytes = new byte[12];
				      bytes[0] = 110;
				      bytes[1] = 1;
				      bytes[2] = 12;
				      if (Integer.parseInt(sex) == 0) {
				         bytes[3] = 0;
				      } else {
				         bytes[3] = 1;
				      }
				      // Builds the same layout as getSynPerSonData from the in-memory indices:
				      // year index+1900, month and day +1, height index+90, and weight
				      // (index+30)×100. For example, weight index 35 gives 65 kg and then 6500.
				      bytes[4] = NumberUtils.intToByteArray(current_year_item+1900)[3];
				      bytes[5] = NumberUtils.intToByteArray(current_year_item+1900)[2];
				      bytes[6] = NumberUtils.intToByteArray(current_month_item+1)[3];
				      bytes[7] = NumberUtils.intToByteArray(current_day_item+1)[3];
				      bytes[8] = NumberUtils.intToByteArray(current_height_item+90)[3];
				      bytes[9] = NumberUtils.intToByteArray((current_weight_item + 30)*100)[3];
				      bytes[10] = NumberUtils.intToByteArray(( current_weight_item + 30)*100)[2];
				      bytes[11] = (byte) 0x8F;
				      
				      Logger.i(TAG, "设置的bytes=" + NumberUtils.bytes2HexString(bytes));
					  mBluetoothLeService.sendDataToPedometer(bytes);
				  }
		    }
	 
	class ClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Routes every click on the form. The picker rows hide the keyboard first, and tv_save
			// and btn_save both lead to btn_save_clicked.
			switch (v.getId()) {
			case R.id.tv_save:
				btn_save_clicked(v);
				break;
			case R.id.modify_password:// 修改密码
				btn_changepwd_clicked(v);
				break;
			case R.id.layout_gender:
				hindSoftWindow();
				gender_clicked(v);
				break;
			case R.id.layout_height:
				hindSoftWindow();
				height_clicked(v);
				break;
			case R.id.layout_weight:
				hindSoftWindow();
				weight_clicked(v);
				break;
			case R.id.layout_birthdate:
				hindSoftWindow();
				birth_clicked(v);
				break;
			case R.id.btn_save:
				btn_save_clicked(v);
				break;
			case R.id.btn_modify_pwd:
				btn_modifypwd_clicked(v);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Placeholder created with the fragment. onCreateView replaces it with an activity-bound
	 * instance before any click can use it.
	 */
	private HttpUtil httpUtil = new HttpUtil();
	
	public void btn_save_clicked(View view) {
		Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>>");
		
		// Nothing happens unless check() passes. Without a network, message 4 reports it instead.
		if (check()) {
	        // A device sync is needed only when a pedometer id is stored and the height unit
	        // differs from the last uploaded one. Otherwise the profile is uploaded at once.
	        String pedometerMac=(String)ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);
	        int ver_minor=(Integer)(ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_VER_MINOR_ITEM",ConfigHelper.DATA_INT));
	        Log.d(TAG,"<<===ver_minor:"+ver_minor);
			if (httpUtil.isNetworkConnected()) {

				if(pedometerMac!=null&&!"".equals(pedometerMac)&&isUnitChanged()){
					BluetoothManager mBluetoothManager = (BluetoothManager) getActivity()
							.getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter mBluetoothAdapter = mBluetoothManager
							.getAdapter();
					// No adapter means Bluetooth is unsupported. A disabled adapter triggers the
					// system enable request, whose refusal onActivityResult reports under
					// REQUEST_ENABLE_BT.
					if(mBluetoothAdapter == null){
						Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
					}
					else if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					} else {
					
						//以当前修改后的单位为准
						String height = height_textview_tmp.getText().toString();
						String weight = weight_textview_tmp.getText().toString();
						// The device screen always receives metric values. For example, 70 inches
						// gives (int)177.8 = 177, passed as "177.0", and lbs are multiplied by
						// 0.4535924.
						if (PublicData.heightVal_unit == 0) {// 表示到时候以公制为准
							int tmp = (int) Float.parseFloat(height);
							height = Float.toString(((int)(tmp * 2.54)));
							
						}
						
						if (PublicData.weightVal_unit == 0) {
							weight = Double.toString((Double.parseDouble(weight) * 0.4535924));
						}
						mDeviceAddress=(String) ConfigHelper.getSharePref(getActivity(), "setting",
								"MAC_KEY", ConfigHelper.DATA_STRING);
						 
							Intent mIntent=new Intent(getActivity(),SynBaseInfoActivity.class);
							mIntent.putExtra("mac", mDeviceAddress);
							mIntent.putExtra("sex", sex);
							mIntent.putExtra("height", height);
							mIntent.putExtra("weight", weight);
							mIntent.putExtra("year", arrYear[current_year_item]);
							mIntent.putExtra("month", arrMonth[current_month_item]);
							mIntent.putExtra("day", arrDay[current_day_item]);
							mIntent.putExtra("unit",PublicData.heightVal_unit);
							// Waits for SynBaseInfoActivity. A RESULT_DATA_LOADED reply starts
							// mRunnable from onActivityResult.
							startActivityForResult(mIntent, REQUEST_DATA_LOADED);

					}
					
				}else{
					Log.d(TAG,"<<===直接上传");
					String title = getActivity().getString(org.litepal.R.string.app_name);
					String message = getActivity().getString(R.string.loading);
					mProgressDialog = DialogUtil.comProDialog(getActivity(),
							title, message);
					mProgressDialog.show();
					mThread = new Thread(mRunnable);
					mThread.start();
				}
			} else {

				mHandler.obtainMessage(
						4, ""
								+ "Not NetworkConnected!").sendToTarget();
			}
			

		}
	}

	private boolean isUnitChanged(){
		
		String tmpUnit=(String) ConfigHelper.getSharePref(getActivity(), "setting",
				"heightunit", ConfigHelper.DATA_STRING);
		// Reports a change when no height unit was ever saved or the saved flag differs from
		// PublicData.heightVal_unit. For example, a saved "1" with feet now chosen (0) returns
		// true. Only the height unit is compared, because the pop-ups keep weight in the same
		// unit.
		if(tmpUnit==null||tmpUnit.equals("")||(PublicData.heightVal_unit!=Integer.parseInt(tmpUnit))){
			return true;
		}
		return false;
	}
	// 下面是上传服务器的数据
	Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs on a worker thread. The application context is taken first and used for strings
			// after the request, and all UI work is posted to mHandler.
			Log.d(TAG,"---mRunnable---");
			Context context = getActivity().getApplicationContext();// 离开页面后getActivity()为null
			PropertiesUtil pu = new PropertiesUtil();
			// The request URL comes from the server.set.userinfo entry in the raw properties
			// resource, with a built-in default.
			pu.initResRawPropFile(getActivity(), R.raw.server);
			Properties props = pu.getPropsObj();
			String url = props.getProperty("server.set.userinfo",
					"http://app-server.example/sport/api/set_user_info");
			Log.d(TAG,"请求地址："+url);
			String method = "post";
			String userId = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting", "CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
			String mail=(String)ConfigHelper.getSharePref(getActivity(), "setting", "CURRENT_EMAIL_ITEM1", ConfigHelper.DATA_STRING);
			
			String height = height_textview_tmp.getText().toString();
			String weight = weight_textview_tmp.getText().toString();
			Log.d("new-test","cur_h_w "+height+" ,"+weight);
			
			String heightUnit ="0";
			Log.d(TAG,"<<==height>>:"+height);
			Log.d(TAG,"<<==mail>>:"+mail);
			
			// The uploaded unit flag is the reverse of the local one. Local 0 (imperial) is sent
			// as "1" and local 1 as "0", while mHeightUnit and mWeightUnit keep the local form for
			// saving.
			if (PublicData.heightVal_unit == 0) {
				heightUnit="1";
				mHeightUnit="0";    //上传的单位与本地保存的单位取值相反
			} else {
				mHeightUnit="1";
			}
			String  weightUnit = "0";
			if (PublicData.weightVal_unit == 0) {
				weightUnit = "1";
				mWeightUnit="0";
			} else {
				mWeightUnit="1";
			}
			
		    String year = textview_year.getText().toString();
			String monthandday = textview_month_day.getText().toString();
			// Only the name goes through JsonPrimitive, so it is quoted and escaped. Every other
			// value is wrapped in quotes as-is, and birthDay joins the two date labels, for
			// example "1982-1-1".
			String name = new JsonPrimitive(edittext_name.getText().toString()).toString();
			StringBuilder paramsBuilder = new StringBuilder();
			// 带数据类型的参数
			paramsBuilder.append("{\"userId\":").append(
					"\"" + userId + "\",").append("\"userName\":").append(
					name + ",").append(
					"\"gender\":").append("\"" + sex + "\",").append(
					"\"email\":").append("\"" + mail + "\",").append(
					"\"height\":").append("\"" + height + "\",").append(
					"\"heightUnit\":").append("\"" + heightUnit + "\",").append(
					"\"weight\":").append("\"" + weight + "\",").append(
					"\"weightUnit\":").append("\"" + weightUnit + "\",").append(
					"\"birthDay\":").append("\"" + year + monthandday + "\",").append(
					"\"nickName\":").append(
					name + ",").append(
					"\"telephone\":").append("\"" + "" + "\",").append(
					"\"city\":").append("\"" + "" + "\",").append(
					"\"imgUrl\":").append("\"" + "" + "\",").append(
					"\"QQ\":").append("\"" + "" + "\",").append(
					"\"weibo\":").append("\"" + "" + "\"").append("}");
			// The whole JSON object is percent-encoded and sent as the single form field userInfo.
			String loginParams="userInfo=" + Uri.encode(paramsBuilder.toString());
			Log.d(TAG, "update params: " + loginParams);
			int httpCode = httpUtil.httpReq(method, url, loginParams, true);// 获取请求响应码
			String responseStr = httpUtil.httpResponseResult;// 获取请求结果串
			HttpResDataService hrds = new HttpResDataService(context);
			// commonParse turns the HTTP code and body into one result code. Each case posts the
			// matching handler message, and 0 triggers saving the profile locally.
			int parseresult = hrds.commonParse(httpCode,responseStr,"3");// 解析JSON等格式的结果
			Log.i(TAG,"------------->>>:"+parseresult);
			switch (parseresult) {
			case 0:
				mHandler.obtainMessage(0,"" + "operation success!").sendToTarget();
				Intent intent = new Intent();
				break;
			case 1:
				String resultCode = hrds.getResultCode();
				String msg = "";
				// Known server codes map to localized messages. Any other code is shown as
				// "[code]ERROR!".
				if ("9999".equals(resultCode)) {
					msg = context.getString(R.string.program_exception);
				} else if ("4001".equals(resultCode)) {
					msg = context.getString(R.string.login_username_exist);
				}
				else if ("7794".equals(resultCode)) {
					msg = context.getString(R.string.nickname_exist);
				}
				
				if ("".equals(msg)) {
					msg = "[" + resultCode + "]ERROR!";
				}
				Log.e(TAG, "msg=>>" + msg);
				mHandler.obtainMessage(1, "" + msg)
						.sendToTarget();
				break;
			case 2:
				mHandler.obtainMessage(2,
						"" + "ERROR RESPOND INFO!").sendToTarget();
				break;
			case 3:
				mHandler.obtainMessage(3,
						"" + "JSONException!").sendToTarget();
				break;
			case -1:
				mHandler.obtainMessage(-1,
						"" + "SERVER IS NOT RESPOND!").sendToTarget();
				break;
			case -2:
				mHandler.obtainMessage(
						-2,
						"" + "ClientProtocolException!").sendToTarget();
				break;
			case -4:
				mHandler.obtainMessage(-4,
						"" + "IOException!").sendToTarget();
				break;
			case -3:
				mHandler.obtainMessage(-3,
						"" + "ParseException!").sendToTarget();
				break;
			}
		}
	};
	// 修改密码，提交到服务器
	Runnable mRunnable2 = new Runnable() {

		@Override
		public void run() {
			// Posts the password change on a worker thread, using the same URL lookup and result
			// handling as mRunnable.
			Log.d(TAG,"---mRunnable2---");
			Context context = getActivity().getApplicationContext();// 离开页面后getActivity()为null
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(getActivity(), R.raw.server);
			Properties props = pu.getPropsObj();
			String url = props.getProperty("server.modify.password",
					"http://app-server.example/sport/api/modify_password");
			Log.d(TAG,"请求地址："+url);
			String method = "post";
			String regId = (String) ConfigHelper.getSharePref(getActivity(), "setting",
					"CURRENT_REGID_ITEM", ConfigHelper.DATA_STRING);
			String oldPassword=oldpassword.getText().toString();			
			String newPassword=newpassword.getText().toString();
			StringBuilder paramsBuilder = new StringBuilder();
			// Form-encoded parameters, each value passed through Uri.encode, with the account id
			// read from CURRENT_REGID_ITEM.
			paramsBuilder.append("accountId=").append(
					Uri.encode(regId)).append("&oldPassword=").append(
					Uri.encode(oldPassword)).append("&newPassword=").append(
					Uri.encode(newPassword));
			String loginParams = paramsBuilder.toString();

			int httpCode = httpUtil.httpReq(method, url, loginParams, true);// 获取请求响应码
			String responseStr = httpUtil.httpResponseResult;// 获取请求结果串
			HttpResDataService hrds = new HttpResDataService(context);
			int parseresult = hrds.commonParse(httpCode,responseStr,"");// 解析JSON等格式的结果
			Log.i(TAG,"------------->>>:"+parseresult);
			switch (parseresult) {
			case 0:
				// Success is sent as what=1, so mHandler only shows the message and does not save
				// the profile.
				mHandler.obtainMessage(1, context.getString(R.string.revisedsuccessfully)).sendToTarget();// 只提示，不保存个人资料
				Intent intent = new Intent();
				break;
			case 1:
				String resultCode = hrds.getResultCode();
				String msg = "";
				// Code "1111" maps to the old-password-incorrect message. Anything else becomes
				// "[code]ERROR!".
				if ("1111".equals(resultCode)) {
					msg = context.getString(R.string.oldincorrect);
				}
				if ("".equals(msg)) {
					msg = "[" + resultCode + "]ERROR!";
				}
				Log.e(TAG, "msg=>>" + msg);
				mHandler.obtainMessage(1, "" + msg)
						.sendToTarget();
				break;
			case 2:
				mHandler.obtainMessage(2,
						"" + "ERROR RESPOND INFO!").sendToTarget();
				break;
			case 3:
				mHandler.obtainMessage(3,
						"" + "JSONException!").sendToTarget();
				break;
			case -1:
				mHandler.obtainMessage(-1,
						"" + "SERVER IS NOT RESPOND!").sendToTarget();
				break;
			case -2:
				mHandler.obtainMessage(
						-2,
						"" + "ClientProtocolException!").sendToTarget();
				break;
			case -4:
				mHandler.obtainMessage(-4,
						"" + "IOException!").sendToTarget();
				break;
			case -3:
				mHandler.obtainMessage(-3,
						"" + "ParseException!").sendToTarget();
				break;
			}
		}
	};
	public void btn_changepwd_clicked(View view) {
		// Swaps the main form for the password pane and shows its submit button. btn_return
		// reverses this when the password pane is visible.
		title.setText(R.string.newpassword);
		main.setVisibility(View.GONE);
		layout_modify_password.setVisibility(View.VISIBLE);
		btn_save.setVisibility(View.GONE);
		tv_save.setVisibility(View.GONE);
		btn_modify_pwd.setVisibility(View.VISIBLE);
	}

	public void btn_modifypwd_clicked(View view) {
		// Submits only after checkpwd passes and the network is up. Success or failure comes back
		// through mHandler, which closes the progress dialog.
		if (checkpwd()) {
			if (httpUtil.isNetworkConnected()) {
				String title = getActivity().getString(org.litepal.R.string.app_name);
				String message = getActivity().getString(R.string.loading);
				mProgressDialog = DialogUtil.comProDialog(getActivity(),
						title, message);
				mProgressDialog.show();
				mThread = new Thread(mRunnable2);
				mThread.start();

			} else {

				mHandler.obtainMessage(
						4, ""
								+ "Not NetworkConnected!").sendToTarget();
			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
