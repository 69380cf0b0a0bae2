package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.Logger;
import apps.utils.MTimer;
import apps.utils.NumberUtils;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.UI.SelectWheelPopupWindow;
import cn.selnorex.pedometer.application.GlobalApp;
import cn.selnorex.pedometer.model.RemindNotesData;
import cn.selnorex.pedometer.service.BluetoothLeService;
import cn.selnorex.pedometer.service.DBService;
import cn.selnorex.pedometer.service.HttpResDataService;
import cn.selnorex.pedometer.service.RemindNotesAdapter;
import cn.selnorex.pedometer.service.SynBlueToothDataService;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class TabRemindsFragment extends Fragment
{
	private static final String			TAG						= "TabRemindsFragment";
	/**
	 * Handler message codes. They must not collide with SYNREMIN_TIMEOUT (6601), and REMIND_MSG_*
	 * values travel in arg1, not in what.
	 */
	private static final int			PROGRESSBAR_HIDE		= 0x1997;
	private static final int			SYNREMIN_OK				= PROGRESSBAR_HIDE + 1;
	private static final int			SYNREMIN_ERROR			= SYNREMIN_OK + 1;
	private static final long			SCAN_PERIOD				= 15000;
	private View						rootView;
	private ImageButton					btn_steps_commit, btn_add;
	private TextView					btn_notes_edit, btn_notes_edit_ok;
	private Button						btn_addReminder;
	private LinearLayout				linelayout_remind_notes, linelayout_no_remind_notes;
	private ListView					listview_remind_notes;
	private RadioGroup					radiogroup;
	private LinearLayout				linelayout_steps_remind, ll_add_note;
	private FrameLayout					framelayout_top_right;
	private RemindNotesAdapter			mRemindNotesAdapter;
	private RemindNotesData				mRemindNotesData;
	private List<RemindNotesData>		mRemindNotesDataList;
	private DBService					dbService;
	private int							dbBookmarkCount;
	private ProgressDialog				mProgressDialog;
	private SelectWheelPopupWindow		wheelWindow;
	private TextView textview_steps1, textview_steps2, textview_steps3, textview_steps4;
	private int							current_textview_steps	= 0;
	private Integer						current_textview_steps_item1, current_textview_steps_item2;
	private Integer						current_textview_steps_item3, current_textview_steps_item4;
	private ToggleButton				togglebutton_time1, togglebutton_time2;
	private ToggleButton				togglebutton_time3, togglebutton_time4;
	private Boolean						current_togglebutton_time1, current_togglebutton_time2;
	private Boolean						current_togglebutton_time3, current_togglebutton_time4;
	private String[]					arr;
	private TextView					textview_target_steps;
	private TextView					top_title_time, top_title_battery;
	private int							total_target_steps		= 0;

	private final int					REQUEST_ENABLE_BT_T1	= 0x371;
	private boolean						Needresponse			= false;
	private int							mCurListIndex			= 0;
	private int mCurHandleType = 0;
	private boolean						IsShowingProgress		= false;
	private BluetoothLeService			mBluetoothLeService		= null;
	private boolean						isConnected;
	private boolean						mConnected				= false;
	private boolean						AlreadyReturn			= false;
	private boolean						mIsBind					= false;
	private String						mDeviceAddress;
	private final int SYNREMIN_TIMEOUT			= 6601;
	private boolean						IsSynsuccessed			= false;
	private boolean						IsTimeOut				= false;

	private int							orderType				= 0;
	private int							currentRemindAction		= 0;
	private final int DEL_REMIND = 11;
	private final int DEL_MODIFY = 22;
	private final int REMIND_ACTIVITY_FINISH	= 0x1a0a;
	private final String REMIND_EXTRA					= "REMIND_EXTRA";
	private final int REMIND_ACTIVITY_NOTHING	= REMIND_ACTIVITY_FINISH + 1;
	private final int REMIND_ACTIVITY_ADDNEW	= REMIND_ACTIVITY_FINISH + 2;
	private final int REMIND_ACTIVITY_MODIFIY	= REMIND_ACTIVITY_FINISH + 0x21;

	private Intent						mIntent;

	private RemindNotesData				mOldRemindData;

	/**
	 * A fixed seed gives the same sequence of sync codes for every fragment instance.
	 */
	private Random rand	= new Random(25);
	private int							RandCode				= 0;

	private final int REMIND_MSG_ADD = 0x1a2c;
	private final int REMIND_MSG_DEL = REMIND_MSG_ADD + 1;
	private final int REMIND_MSG_MODIFY = REMIND_MSG_ADD + 2;

	private int							retValue				= 0;

	private HttpUtil					mhttpUtil;

	private boolean						isNeedConnect			= false;

	boolean								isModify				= false;

	private TimerTask					task;

	private Timer						timer					= new Timer();

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		GlobalApp.bleConnect = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated view is kept across view recreation, so initView and the HttpUtil setup run
		// only once per fragment instance.
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.reminds_view, container, false);
			initView();
			mhttpUtil = new HttpUtil(getActivity());
		}
		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Drops a pending timeout so it cannot show a dialog after the view is gone. Other queued
		// messages stay.
		mHandler.removeMessages(SYNREMIN_TIMEOUT);
	}

	private void ShowProgressDiag()
	{
		if (!IsShowingProgress)
		{
			if (mProgressDialog == null)
			{
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.syndata), true, true);
			} else
			{
				mProgressDialog.show();
			}
			// The dialog can still be cancelled with the back key, because show was called with
			// cancelable true, but not by touching outside it.
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	private void CloseProgressDiag()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Prepends pad until the length reaches len, and returns longer input unchanged. For example,
	 * "101" padded with "0" to 8 gives "00000101". A pad longer than one character can overshoot
	 * len.
	 */
	public String padStr(String val, String pad, int len)
	{
		String str = val;
		while (str.length() < len)
		{
			str = pad + str;
		}
		return str;
	}

	@SuppressWarnings("all")
	private void initView()
	{
		TextView topTitle = (TextView) rootView.findViewById(R.id.title);
		topTitle.setText(R.string.reminds_title);
		top_title_time = (TextView) rootView.findViewById(R.id.top_title_time);
		top_title_battery = (TextView) rootView.findViewById(R.id.top_title_battery);
		togglebutton_time1 = (ToggleButton) rootView.findViewById(R.id.togglebutton_time1);
		togglebutton_time2 = (ToggleButton) rootView.findViewById(R.id.togglebutton_time2);
		togglebutton_time3 = (ToggleButton) rootView.findViewById(R.id.togglebutton_time3);
		togglebutton_time4 = (ToggleButton) rootView.findViewById(R.id.togglebutton_time4);
		togglebutton_time1.setOnCheckedChangeListener(listenerValuechanged);
		togglebutton_time2.setOnCheckedChangeListener(listenerValuechanged);
		togglebutton_time3.setOnCheckedChangeListener(listenerValuechanged);
		togglebutton_time4.setOnCheckedChangeListener(listenerValuechanged);
		textview_steps1 = (TextView) rootView.findViewById(R.id.textview_steps1);
		textview_steps2 = (TextView) rootView.findViewById(R.id.textview_steps2);
		textview_steps3 = (TextView) rootView.findViewById(R.id.textview_steps3);
		textview_steps4 = (TextView) rootView.findViewById(R.id.textview_steps4);
		textview_target_steps = (TextView) rootView.findViewById(R.id.textview_target_steps);
		// Index i stands for (i + 1) * 1000 steps, giving 1000 to 100000. totalTargetSteps and
		// setStepsTargetOrder use the same formula, so the array and both methods have to change
		// together. An item of -1 means no value has been chosen yet.
		arr = new String[100];
		for (int i = 0; i < arr.length; i++)
		{
			arr[i] = String.valueOf((i + 1) * 1000);
		}
		current_textview_steps_item1 = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "steps_item1", ConfigHelper.DATA_INT);
		current_textview_steps_item2 = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "steps_item2", ConfigHelper.DATA_INT);
		current_textview_steps_item3 = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "steps_item3", ConfigHelper.DATA_INT);
		current_textview_steps_item4 = (Integer) ConfigHelper.getSharePref(getActivity(), "setting", "steps_item4", ConfigHelper.DATA_INT);
		// An item of -1 leaves the text unset. Any other value has to lie within 0..99 to index
		// arr.
		if (current_textview_steps_item1 != -1)
			textview_steps1.setText(arr[current_textview_steps_item1]);
		if (current_textview_steps_item2 != -1)
			textview_steps2.setText(arr[current_textview_steps_item2]);
		if (current_textview_steps_item3 != -1)
			textview_steps3.setText(arr[current_textview_steps_item3]);
		if (current_textview_steps_item4 != -1)
			textview_steps4.setText(arr[current_textview_steps_item4]);
		current_togglebutton_time1 = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "current_togglebutton_time1", ConfigHelper.DATA_BOOLEAN);
		current_togglebutton_time2 = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "current_togglebutton_time2", ConfigHelper.DATA_BOOLEAN);
		current_togglebutton_time3 = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "current_togglebutton_time3", ConfigHelper.DATA_BOOLEAN);
		current_togglebutton_time4 = (Boolean) ConfigHelper.getSharePref(getActivity(), "setting", "current_togglebutton_time4", ConfigHelper.DATA_BOOLEAN);
		if (current_togglebutton_time1)
			togglebutton_time1.setChecked(true);
		if (current_togglebutton_time2)
			togglebutton_time2.setChecked(true);
		if (current_togglebutton_time3)
			togglebutton_time3.setChecked(true);
		if (current_togglebutton_time4)
			togglebutton_time4.setChecked(true);
		textview_target_steps.setText(String.valueOf(this.totalTargetSteps()));
		textview_steps1.setOnClickListener(clickListener);
		textview_steps2.setOnClickListener(clickListener);
		textview_steps3.setOnClickListener(clickListener);
		textview_steps4.setOnClickListener(clickListener);
		btn_add = (ImageButton) rootView.findViewById(R.id.btn_add);
		framelayout_top_right = (FrameLayout) rootView.findViewById(R.id.framelayout_top_right);
		btn_notes_edit = (TextView) rootView.findViewById(R.id.btn_notes_edit);
		btn_notes_edit_ok = (TextView) rootView.findViewById(R.id.btn_notes_edit_ok);
		btn_steps_commit = (ImageButton) rootView.findViewById(R.id.btn_steps_commit);
		btn_add.setOnClickListener(clickListener);
		btn_notes_edit.setOnClickListener(clickListener);
		btn_notes_edit_ok.setOnClickListener(clickListener);
		btn_steps_commit.setOnClickListener(clickListener);
		radiogroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
		linelayout_remind_notes = (LinearLayout) rootView.findViewById(R.id.linelayout_remind_notes);
		linelayout_no_remind_notes = (LinearLayout) rootView.findViewById(R.id.linelayout_no_remind_notes);
		listview_remind_notes = (ListView) rootView.findViewById(R.id.listview_remind_notes);
		mRemindNotesDataList = new ArrayList<>();
		mRemindNotesAdapter = new RemindNotesAdapter(getActivity(), mRemindNotesDataList, delItemClicke, itemToggleButtonClicked, false);
		listview_remind_notes.setAdapter(mRemindNotesAdapter);
		linelayout_steps_remind = (LinearLayout) rootView.findViewById(R.id.linelayout_steps_remind);
		radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				switch (checkedId)
				{
					case R.id.radiobutton_remind_notes:
						framelayout_top_right.setVisibility(View.VISIBLE);
						btn_add.setVisibility(View.VISIBLE);
						btn_steps_commit.setVisibility(View.GONE);
						linelayout_remind_notes.setVisibility(View.VISIBLE);
						linelayout_steps_remind.setVisibility(View.GONE);
						break;
					case R.id.radiobutton_steps_remind:
						framelayout_top_right.setVisibility(View.GONE);
						btn_add.setVisibility(View.GONE);
						btn_steps_commit.setVisibility(View.VISIBLE);
						linelayout_remind_notes.setVisibility(View.GONE);
						linelayout_steps_remind.setVisibility(View.VISIBLE);
						break;
					default:
						break;
				}
			}
		});
		dbService = new DBService(getActivity());
	}

	OnWheelScrollListener	scrollListener	= new OnWheelScrollListener()
													{
														@Override
														public void onScrollingStarted(WheelView wheel)
														{
														}

														@Override
														public void onScrollingFinished(WheelView wheel)
														{
															// current_textview_steps tells which of the four
															// fields opened the wheel. clickListener sets it
															// before showing the popup.
															switch (current_textview_steps)
															{
																case 1:
																	current_textview_steps_item1 = wheel.getCurrentItem();
																	textview_steps1.setText(arr[current_textview_steps_item1]);
																	break;
																case 2:
																	current_textview_steps_item2 = wheel.getCurrentItem();
																	textview_steps2.setText(arr[current_textview_steps_item2]);
																	break;
																case 3:
																	current_textview_steps_item3 = wheel.getCurrentItem();
																	textview_steps3.setText(arr[current_textview_steps_item3]);
																	break;
																case 4:
																	current_textview_steps_item4 = wheel.getCurrentItem();
																	textview_steps4.setText(arr[current_textview_steps_item4]);
																	break;
																default:
																	break;
															}
															textview_target_steps.setText(String.valueOf(totalTargetSteps()));
														}
													};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (id > -1)
			{
				RemindNotesData mData = (RemindNotesData) mRemindNotesAdapter.getItem(position);
				Logger.i(TAG, "id=" + id + " position=" + position);

				Intent intent = new Intent(getActivity(), RemindActivity.class);
				intent.putExtra("remindNotesData", mData);
				// Passes isModify, which is true in edit mode, under the key "mCurHandleType".
				intent.putExtra("mCurHandleType", isModify);
				startActivityForResult(intent, REMIND_ACTIVITY_FINISH);
			}
		}
	};

	private View.OnClickListener delItemClicke = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{

			// Without a network nothing happens, because deletion finishes on the server in
			// DelRemindRunnable.
			if (!mhttpUtil.isNetworkConnected())
			{
				android.app.AlertDialog.Builder errorBuilder = new android.app.AlertDialog.Builder(getContext());

				errorBuilder.setTitle(R.string.app_name);
				errorBuilder.setMessage(R.string.NetWorkError);
				errorBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{

					}
				});
				errorBuilder.setCancelable(false);
				errorBuilder.show();
			} else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						HandleDelBT(v);
					}});
				builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
				builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
				builder.create().show();
			}

		}
	};

	MTimer.OnTaskEventListener listener = new MTimer.OnTaskEventListener()
	{
		@Override
		public void onPreEvent()
		{
			// a random code marks this sync so that stale timeout messages are ignored
			RandCode = rand.nextInt(13000);
			Message msg = Message.obtain();
			msg.arg2 = RandCode;
			msg.what = SYNREMIN_TIMEOUT;
			// Cleared here so an error arriving for this sync is handled. The timeout fires
			// SCAN_PERIOD (15000 ms) after this call.
			IsTimeOut = false;
			mHandler.sendMessageDelayed(msg, SCAN_PERIOD);
		}

		@Override
		public void onStartEvent()
		{
			SynRemindsToDevice();
		}
	};

	CompoundButton.OnCheckedChangeListener listenerValuechanged = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			textview_target_steps.setText(String.valueOf(totalTargetSteps()));
		}
	};

	void SynRemindsToDevice()
	{
		Needresponse = true;
		Log.d(TAG, "now SYn REminds.. connect:" + mDeviceAddress);
		// Handle types 0 (enable or add), 2 (delete) and 3 (switch off) all start with the single
		// clear order 4. The device's reply then picks the next step in parseBytesArray. Type 1
		// maps to order 3.
		if (mCurHandleType == 0)
		{
			orderType = 4;
		} else if (mCurHandleType == 1)
		{
			orderType = 3;
		} else if (mCurHandleType == 2)
		{
			orderType = 4;
		} else if (mCurHandleType == 3)
		{
			orderType = 4;
		}
		retValue = 0;
		connectBluetooth();
	}

	/**
	 * Handles two requests: the Bluetooth-enable prompt and the return from RemindActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		isModify = false;

		if ((requestCode == REQUEST_ENABLE_BT_T1) && (resultCode == Activity.RESULT_CANCELED))
		{//打开蓝牙设备
			Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
			return;
		} else if ((requestCode == REQUEST_ENABLE_BT_T1) && (resultCode == Activity.RESULT_OK))
		{//打开蓝牙设备
			// Bluetooth was just turned on, so the sync starts with whatever mCurHandleType and
			// mCurListIndex were set before the prompt.
			MTimer.startTask(listener);
		}

		try
		{
			// data is null for the Bluetooth-enable result. The exception is caught and mOldRemindData
			// keeps its earlier value.
			mOldRemindData = (RemindNotesData) data.getSerializableExtra("OLDDATA");
		} catch (Exception e)
		{

		}

		if (requestCode == REMIND_ACTIVITY_FINISH)
		{
			GlobalApp.bleConnect = true;
			int activityResult = REMIND_ACTIVITY_NOTHING;
			try
			{
				// A missing extra gives 0, not REMIND_ACTIVITY_NOTHING. Only null data returns
				// early.
				activityResult = data.getIntExtra(REMIND_EXTRA, 0);
			} catch (Exception e)
			{
				return;
			}
			if (mOldRemindData != null)
			{
				bindLeService();
				if (mOldRemindData.remind_set_ok == 1)
				{
					// Finds the edited note by remind_id. If no entry matches, index stays 0 and
					// the first note is synced.
					int index = 0;
					for (int j = 0; j < mRemindNotesDataList.size(); j++)
					{
						if (mOldRemindData.remind_id == mRemindNotesDataList.get(j).remind_id)
						{
							index = j;
							break;
						}
					}
					Log.d("test-data", "remind data is " + mOldRemindData.remind_set_ok + " index:" + index);

					mCurHandleType = 0;
					mCurListIndex = index;

					// The progress dialog and the sync start 200 ms later rather than right away.
					mHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							ShowProgressDiag();
							MTimer.startTask(listener);
						}
					}, 200);

				} else
				{
					DialogUtil.commonDialog(getActivity(), getString(R.string.app_name), getString(R.string.setting_success));
				}
			}
			// A newly added note is synced only after the user confirms. mCurListIndex is set to 0
			// below.
			if (activityResult == REMIND_ACTIVITY_ADDNEW)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 2);
						if (PublicData.BindingPedometer)
						{
							BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
							BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
							if (mBluetoothAdapter == null)
							{
								Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
							} else if (!mBluetoothAdapter.isEnabled())
							{//打开蓝牙设备
								mCurHandleType = 0;
								mCurListIndex = 0;
								Intent enableBtIntent;
								enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_T1);
							} else
							{
								mCurHandleType = 0;
								mCurListIndex = 0;
								ShowProgressDiag();
								MTimer.startTask(listener);
							}
						}
					}});
				builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
				builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
				builder.create().show();
			}
		}
	}

	private void HandleDelBT(View v)
	{
		// The adapter stores the note in the view's tag. indexOf returns -1 when the note is not
		// in the current list.
		mRemindNotesData = (RemindNotesData) v.getTag();
		isConnected = false;
		PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 2);
		if (PublicData.BindingPedometer)
		{
			mCurListIndex = mRemindNotesDataList.indexOf(mRemindNotesData);
			mCurHandleType = 2;
			PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 2);
			if (PublicData.BindingPedometer)
			{
				BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
				if (!mBluetoothAdapter.isEnabled())
				{//打开蓝牙设备
					Intent enableBtIntent;
					enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_T1);
				} else
				{
					ShowProgressDiag();
					MTimer.startTask(listener);
				}
			}
		}
	}

	View.OnClickListener itemToggleButtonClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (!mhttpUtil.isNetworkConnected())
			{
				android.app.AlertDialog.Builder errorBuilder = new android.app.AlertDialog.Builder(getContext());

				errorBuilder.setTitle(R.string.app_name);
				errorBuilder.setMessage(R.string.NetWorkError);
				errorBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						// Reverts the flip the click already made, because nothing was sent.
						ToggleButton tb = (ToggleButton) v;
						tb.setChecked(!tb.isChecked());
					}
				});
				errorBuilder.setCancelable(false);
				errorBuilder.show();
			} else if (dialog != null && dialog.isShowing())
			{
				// A second click while the confirm dialog is open is reverted and not queued.
				ToggleButton tb = (ToggleButton) v;
				tb.setChecked(!tb.isChecked());
			} else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						HandleToggleBT(v);
					}
				});
				builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Declining also reverts the toggle, so it matches the stored state again.
						ToggleButton tb = (ToggleButton) v;
						tb.setChecked(!tb.isChecked());
					}
				});
				builder.setMessage(getString(R.string.synPedometer)).setTitle(getString(R.string.tips));
				dialog = builder.create();
				dialog.show();
			}

		}
	};

	private AlertDialog dialog;

	private void HandleToggleBT(View v)
	{
		Log.d(TAG, "Toggle..........................click...........................");
		mRemindNotesData = (RemindNotesData) v.getTag();
		ToggleButton tb = (ToggleButton) v;
		isConnected = false;
		mCurListIndex = mRemindNotesDataList.indexOf(mRemindNotesData);
		// The toggle has already flipped by the time the click arrives: checked means enable (type
		// 0) and unchecked means switch off (type 3).
		if (tb.isChecked())
		{
			mCurHandleType = 0;
		} else
		{
			mCurHandleType = 3;
		}
		PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 2);
		if (PublicData.BindingPedometer)
		{
			BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
			if (mBluetoothAdapter == null)
			{
				Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			} else if (!mBluetoothAdapter.isEnabled())
			{//打开蓝牙设备
				Intent enableBtIntent;
				enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_T1);
			} else
			{
				ShowProgressDiag();
				MTimer.startTask(listener);
			}
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Cleared on every click; only the edit button sets it again.
			isModify = false;
			if (wheelWindow == null)
			{
				wheelWindow = new SelectWheelPopupWindow(getActivity(), arr, 8, 0, scrollListener);
			}
			switch (v.getId())
			{
				case R.id.btn_notes_edit:
					isModify = true;
					btn_notes_edit.setVisibility(View.GONE);
					btn_notes_edit_ok.setVisibility(View.VISIBLE);
					mRemindNotesAdapter.setRemindNotesAdapterDelButton(true);  //是否有删除按钮标记
					mRemindNotesAdapter.notifyDataSetChanged();
					listview_remind_notes.setOnItemClickListener(itemClickListener);
					break;
				case R.id.btn_notes_edit_ok:
					btn_notes_edit.setVisibility(View.VISIBLE);
					btn_notes_edit_ok.setVisibility(View.GONE);
					mRemindNotesAdapter.setRemindNotesAdapterDelButton(false);
					mRemindNotesAdapter.notifyDataSetChanged();
					listview_remind_notes.setOnItemClickListener(null);
					break;
				case R.id.btn_add:
					// The limit is checked against the database count, not the list shown on
					// screen.
					if (dbService.getRemindNotesCount() >= 10 && getActivity() != null)
					{ //限定数量10个
						Toast.makeText(getActivity(), R.string.notes_max_10, Toast.LENGTH_SHORT).show();
						break;
					}
					mIntent = new Intent(getActivity(), RemindActivity.class);
					startActivityForResult(mIntent, REMIND_ACTIVITY_FINISH);
					break;
				case R.id.btn_steps_commit:
					isConnected = false;
					PublicData.BindingPedometer = PublicData.isBindingPedometer(getActivity(), 2);
					if (PublicData.BindingPedometer)
					{
						BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
						BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
						if (!mBluetoothAdapter.isEnabled())
						{//打开蓝牙设备
							Toast.makeText(getActivity(), R.string.open_bluetooth_device, Toast.LENGTH_SHORT).show();
						} else
						{
							// Order 1 sends the step targets. A new progress dialog is created
							// each time, replacing mProgressDialog.
							mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_setting), true, true);
							mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
							orderType = 1;
							Needresponse = true;
							connectBluetooth();
						}
					}
					break;
				case R.id.textview_steps1:
					TabRemindsFragment.this.current_textview_steps = 1;
					// Replaces an unset item with 0 (1000 steps) so the wheel opens on a valid
					// position and the total includes it.
					if (current_textview_steps_item1 == -1)
					{
						current_textview_steps_item1 = 0;
						textview_steps1.setText(arr[current_textview_steps_item1]);
						textview_target_steps.setText(String.valueOf(TabRemindsFragment.this.totalTargetSteps()));
					}
					TabRemindsFragment.this.wheelWindow.setWheelCurrentItem(current_textview_steps_item1);
					TabRemindsFragment.this.wheelWindow.showAtLocation((View) rootView.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.textview_steps2:
					TabRemindsFragment.this.current_textview_steps = 2;
					if (current_textview_steps_item2 == -1)
					{
						current_textview_steps_item2 = 0;
						textview_steps2.setText(arr[current_textview_steps_item2]);
						textview_target_steps.setText(String.valueOf(TabRemindsFragment.this.totalTargetSteps()));
					}
					TabRemindsFragment.this.wheelWindow.setWheelCurrentItem(current_textview_steps_item2);
					TabRemindsFragment.this.wheelWindow.showAtLocation((View) rootView.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.textview_steps3:
					TabRemindsFragment.this.current_textview_steps = 3;
					if (current_textview_steps_item3 == -1)
					{
						current_textview_steps_item3 = 0;
						textview_steps3.setText(arr[current_textview_steps_item3]);
						textview_target_steps.setText(String.valueOf(TabRemindsFragment.this.totalTargetSteps()));
					}
					TabRemindsFragment.this.wheelWindow.setWheelCurrentItem(current_textview_steps_item3);
					TabRemindsFragment.this.wheelWindow.showAtLocation((View) rootView.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				case R.id.textview_steps4:
					TabRemindsFragment.this.current_textview_steps = 4;
					if (current_textview_steps_item4 == -1)
					{
						current_textview_steps_item4 = 0;
						textview_steps4.setText(arr[current_textview_steps_item4]);
						textview_target_steps.setText(String.valueOf(TabRemindsFragment.this.totalTargetSteps()));
					}
					TabRemindsFragment.this.wheelWindow.setWheelCurrentItem(current_textview_steps_item4);
					TabRemindsFragment.this.wheelWindow.showAtLocation((View) rootView.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Sums only the slots whose toggle is checked. For example, items 1 and 4 checked at 2000 and
	 * 1000 give 3000, and an unchecked slot adds nothing even if its item is set.
	 */
	private int totalTargetSteps()
	{
		total_target_steps = 0;
		if (togglebutton_time1.isChecked())
		{
			total_target_steps = total_target_steps + ((current_textview_steps_item1 + 1) * 1000);
		}
		if (togglebutton_time2.isChecked())
		{
			total_target_steps = total_target_steps + ((current_textview_steps_item2 + 1) * 1000);
		}
		if (togglebutton_time3.isChecked())
		{
			total_target_steps = total_target_steps + ((current_textview_steps_item3 + 1) * 1000);
		}
		if (togglebutton_time4.isChecked())
		{
			total_target_steps = total_target_steps + ((current_textview_steps_item4 + 1) * 1000);
		}
		return total_target_steps;
	}

	@Override
	public void onResume()
	{
		Logger.w(TAG, "onResume()-->");
		// Each return to the screen leaves edit mode and reloads the notes from the database.
		bindLeService();
		btn_notes_edit.setVisibility(View.VISIBLE);
		btn_notes_edit_ok.setVisibility(View.GONE);
		mRemindNotesAdapter.setRemindNotesAdapterDelButton(false);
		mRemindNotesAdapter.notifyDataSetChanged();
		listview_remind_notes.setOnItemClickListener(null);
		readDB();
		mDeviceAddress = (String) ConfigHelper.getSharePref(getActivity(), "setting", "MAC_KEY", ConfigHelper.DATA_STRING);
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// After this, GATT broadcasts are ignored until a new sync sets the flag again.
		Needresponse = false;
		Logger.w(TAG, "onPause()-->");
		super.onPause();
	}

	@Override
	public void onStop()
	{
		Logger.w(TAG, "onStop-->");
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		Logger.w(TAG, "onDestroy()-->");
		// The receiver and service are released only if bindLeService registered them.
		if (mIsBind)
		{
			getActivity().unbindService(mServiceConnection);
			getActivity().unregisterReceiver(mGattUpdateReceiver);
			if (mBluetoothLeService != null)
			{
				mBluetoothLeService.close();
			}
			mBluetoothLeService = null;
			mIsBind = false;
		}
		timer.cancel();
		super.onDestroy();
	}

	private Handler		mHandler		= new Handler()
										{
											@Override
											public void handleMessage(Message msg)
											{
												// All messages, including the progress hide and the
												// timeout, are dropped while the service is not
												// bound.
												if (mIsBind)
												{
													Log.d(TAG, "MSG is " + msg.what);
													switch (msg.what)
													{
														case PROGRESSBAR_HIDE:
															if (mProgressDialog != null && mProgressDialog.isShowing())
															{
																mProgressDialog.dismiss();
															}
															if (!isConnected)
															{
																Toast.makeText(getActivity(), R.string.no_found_device, Toast.LENGTH_SHORT)
																		.show();
															}
															break;
														case SYNREMIN_OK:
															if (mBluetoothLeService != null)
															{
																mBluetoothLeService.close();
															}
															IsSynsuccessed = true;
															AlreadyReturn = true;
															CloseProgressDiag();
															if (msg.arg1 == REMIND_MSG_ADD)
															{
																RemindNotesData note =
																		mRemindNotesDataList.get(mCurListIndex);
																note.remind_set_ok = 1;
																dbService.saveRemindNotesData(note);
																mRemindNotesAdapter.notifyDataSetChanged();
															} else if (msg.arg1 == REMIND_MSG_DEL)
															{
																// REMIND_MSG_DEL covers both deletion (type 2) and
																// switching off (type 3). mCurHandleType decides
																// which one, and the note is found through
																// mCurListIndex.
																if (mCurHandleType == 2)
																{
																	dbService.deleteRemindNoteByID(mRemindNotesDataList.get(mCurListIndex).remind_id);
																	mRemindNotesDataList.remove(mCurListIndex);
																	mRemindNotesAdapter.notifyDataSetChanged();
																	if (mRemindNotesDataList.size() == 0)
																	{
																		linelayout_no_remind_notes.setVisibility(View.VISIBLE);
																		listview_remind_notes.setVisibility(View.GONE);
																		btn_notes_edit.setVisibility(View.GONE);
																		btn_notes_edit_ok.setVisibility(View.GONE);
																	}
																}
																else if (mCurHandleType == 3)
																{
																	// remind_set_ok 2 marks a note as switched off.
																	// Enabling sets it to 1, and only notes at 1 are
																	// resent to the device.
																	RemindNotesData note =
																			mRemindNotesDataList.get(mCurListIndex);
																	note.remind_set_ok = 2;
																	dbService.saveRemindNotesData(note);
																	mRemindNotesAdapter.notifyDataSetChanged();
																}
															}
															DialogUtil.commonDialog(getActivity(), getString(R.string
																	.app_name), getString
																			(R.string.setting_success));
															break;
														case SYNREMIN_ERROR:
															// Skipped when the timeout has already closed the
															// link and shown the failure dialog.
															if (!IsTimeOut)
															{
																if (mBluetoothLeService != null)
																{
																	mBluetoothLeService.close();
																}
																AlreadyReturn = true;
																IsSynsuccessed = false;
																// Reloads the list from the database and discards
																// any in-memory change made for this sync.
																readDB();
																if (!IsSynsuccessed)
																{
																	CloseProgressDiag();
																	DialogUtil.commonDialog(getActivity(), getString(R.string
																					.app_name),
																			getString(R.string.setting_failed));
																}
															}
															break;
														case SYNREMIN_TIMEOUT:
															// Only the timeout tagged with the latest RandCode
															// acts. Each new sync draws a new code, so delayed
															// timeouts left over from earlier syncs do nothing.
															if (RandCode == msg.arg2)
															{
																Log.d(TAG, "timout.............");
																// A sync counts as pending only while neither
																// SYNREMIN_OK nor SYNREMIN_ERROR has set these
																// flags. connectBluetooth clears both flags at the
																// start of each attempt.
																if (!(IsSynsuccessed || AlreadyReturn))
																{
																	// Once a timeout has been reported, IsTimeOut makes
																	// a late SYNREMIN_ERROR a no-op, so the user never
																	// sees two failure dialogs.
																	IsTimeOut = true;
																	if (mBluetoothLeService != null)
																	{
																		mBluetoothLeService.close();
																	}
																	readDB();
																}
																if (!(IsSynsuccessed || AlreadyReturn))
																{
																	CloseProgressDiag();
																	DialogUtil.commonDialog(getActivity(), getString(R.string
																					.app_name),
																			getString(R.string.setting_failed));
																}
															}
															break;
														default:
															break;
													}
												}
											}
										};

	private void readDB()
	{
		dbBookmarkCount = dbService.getRemindNotesCount();
		Logger.i(TAG, "dbBookmarkCount=" + dbBookmarkCount);
		if (dbBookmarkCount > 0)
		{
			linelayout_no_remind_notes.setVisibility(View.GONE);
			listview_remind_notes.setVisibility(View.VISIBLE);
			btn_notes_edit.setVisibility(View.VISIBLE);
			btn_notes_edit_ok.setVisibility(View.GONE);
			// Replaces the list object. After this, mCurListIndex and the adapter refer to the
			// fresh copy from the database.
			mRemindNotesDataList = dbService.getRemindNotesList();
			mRemindNotesAdapter.setRemindNotesDataList(mRemindNotesDataList);
			mRemindNotesAdapter.notifyDataSetChanged();
		} else
		{
			linelayout_no_remind_notes.setVisibility(View.VISIBLE);
			listview_remind_notes.setVisibility(View.GONE);
			btn_notes_edit.setVisibility(View.GONE);
		}
	}

	private void bindLeService()
	{
		if (!mIsBind)
		{
			// The flag is set before binding, and the receiver is registered together with the
			// binding. onDestroy undoes both only while the flag is true, so each is registered
			// and removed once.
			mIsBind = true;
			Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
			getActivity().bindService(gattServiceIntent, mServiceConnection, getActivity().BIND_AUTO_CREATE);
			getActivity().registerReceiver(mGattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
		}
	}

	private void connectBluetooth()
	{
		// Nothing is sent while the service is not yet connected. No error is raised; the pending
		// timeout later reports the failure.
		if (mBluetoothLeService != null)
		{
			IsSynsuccessed = false;
			AlreadyReturn = false;
			isNeedConnect = true;
			mBluetoothLeService.NeedSynTime = false;
			sendOrderToDevice(orderType, null);
		}
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection	mServiceConnection	= new ServiceConnection()
														{
															@Override
															public void onServiceConnected(ComponentName componentName, IBinder service)
															{
																mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
																// The link is opened as soon as the service arrives,
																// but only when a device address has been stored
																// under MAC_KEY.
																if (!TextUtils.isEmpty(mDeviceAddress))
																{
																	mBluetoothLeService.connect(mDeviceAddress);
																}
																Log.i(TAG, "onServiceConnected()-->mBluetoothLeService=" + mBluetoothLeService);
															}

															@Override
															public void onServiceDisconnected(ComponentName componentName)
															{
																mBluetoothLeService = null;
															}
														};

	public BroadcastReceiver		mBatteryInfoReceiver	= new BroadcastReceiver()
														{
															@Override
															public void onReceive(Context context, Intent intent)
															{
																String action = intent.getAction();
																if (Intent.ACTION_BATTERY_CHANGED.equals(action))
																{
																	int level = intent.getIntExtra("level", 0);
																	int scale = intent.getIntExtra("scale", 100);
																	// Converts the raw level to a percentage. For
																	// example, level 45 on scale 50 gives 90. A scale of
																	// 0 would throw ArithmeticException.
																	int percent = (level * 100) / scale;
																	Log.d(TAG, "===电量：" + percent + "%");
																	top_title_battery.setText(String.valueOf(percent) + "%");
																	SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm");
																	String date = sDateFormat.format(new java.util.Date());
																	top_title_time.setText(date);
																}
															}
														};

	private final BroadcastReceiver	mGattUpdateReceiver	= new BroadcastReceiver()
														{
															@Override
															public void onReceive(Context context, Intent intent)
															{
																// Broadcasts are ignored unless this fragment
																// started a reminder or step-target sync (Needresponse) and no
																// automatic sync is running. onPause clears the
																// flag.
																if (!Needresponse || SynBlueToothDataService.isInAutoSynMode)
																	return;
																final String action = intent.getAction();
																Logger.i(TAG, "BroadcastReceiver.action=" + action);
																if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_CONNECTED".equals(action))
																{
																	mConnected = true;
																} else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_DISCONNECTED".equals(action))
																{
																	mConnected = false;
																} else if ("cn.l28t.selnorex.pedometer.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
																{//GATT所有的服务以及包含的GATT字符已经读取完毕

																	// Only clears the request flag; no order is sent
																	// from here.
																	if (isNeedConnect)
																	{
																		isNeedConnect = false;
																	}

																} else if ("cn.l28t.selnorex.pedometer.service.ACTION_DATA_AVAILABLE".equals(action))
																{
																	final byte[] byteArray = intent.getByteArrayExtra("cn.l28t.selnorex.pedometer.service.EXTRA_DATA");
																	Logger.w(TAG, "获取到的数据=" + NumberUtils.bytes2HexString(byteArray));
																	parseBytesArray(byteArray);
																}
															}
														};

	/**
	 * Runs on a worker thread, and its result reaches the UI only through mHandler. The request
	 * body ends with a JSON array holding one id.
	 */
	Runnable DelRemindRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d(TAG, "--DelRemindRunable---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(getActivity(), R.raw.server);
			String url = pu.getPropsObj().getProperty("server.remind.del", "http://remind-server.example/sport/api/delete_remind_info");
			Log.d(TAG, "请求地址：" + url);
			//get user id
			String uid = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting",
					"CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);
			//get device id
			String watchId = ConfigHelper.GetBind_DN(getActivity());
			String params = "userId=" + uid + "&watchId=" + watchId + "&id=";

			// The note is read when the thread runs, so mCurListIndex must not change while the
			// request is in flight.
			String strId = "[{\"id\":\"" + mRemindNotesDataList.get(mCurListIndex).remind_id + "\"}]";

			Log.d(TAG, "请求地址：" + url + params + strId);
			int respondStatus = mhttpUtil.httpReq("post", url, params + strId);
			String respondBody = mhttpUtil.httpResponseResult;
			HttpResDataService httpResDataService = new HttpResDataService(getActivity());
			int parseResult = httpResDataService.commonParse(respondStatus, respondBody, "11");
			Log.i(TAG, "------------->>>:" + parseResult);
            Message msg = Message.obtain();
			switch (parseResult)
			{
				case 0://succesful
					msg.arg1 = REMIND_MSG_DEL;
					msg.arg2 = mCurListIndex;
					msg.what = SYNREMIN_OK;
					mHandler.sendMessage(msg);
					break;
				default:
					msg.arg1 = REMIND_MSG_DEL;
					msg.arg2 = mCurListIndex;
					msg.what = SYNREMIN_ERROR;
					mHandler.sendMessage(msg);
					break;
			}
		}
	};

	Runnable EnableRemindRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d(TAG, "--EnableRemindRunable---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(getActivity(), R.raw.server);
			String url = pu.getPropsObj().getProperty("server.remind.mod", "http://remind-server.example/sport/api/modify_remind_status");
			Log.d(TAG, "请求地址：" + url);

			RemindNotesData note = mRemindNotesDataList.get(mCurListIndex);
			Log.d(TAG, "mCurListIndex is  " + mCurListIndex);
			// Status 1 turns the note on at the server. DisableRemindRunnable sends 0 for the same
			// id.
			String params = "id=" + note.remind_id + "&status=1";
			Log.d(TAG, "请求地址：" + url + "params" + params);
			//request
			int respondStatus = mhttpUtil.httpReq("post", url, params);
			String respondBody = mhttpUtil.httpResponseResult;
			//parse
			HttpResDataService httpResDataService = new HttpResDataService(getActivity());
			int parseResult = httpResDataService.commonParse(respondStatus, respondBody, "11");
			Log.i(TAG, "------------->>>:" + parseResult);
			if (parseResult == 0)
			{
				Message msg = Message.obtain();
				msg.arg1 = REMIND_MSG_ADD;
				msg.arg2 = mCurListIndex;
				msg.what = SYNREMIN_OK;
				mHandler.sendMessage(msg);
			} else
			{
				Message msg = Message.obtain();
				msg.arg1 = REMIND_MSG_ADD;
				msg.arg2 = mCurListIndex;
				msg.what = SYNREMIN_ERROR;
				mHandler.sendMessage(msg);
			}
		}

	};

	Runnable DisableRemindRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d(TAG, "--DisableRemindRunable---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(getActivity(), R.raw.server);
			String url = pu.getPropsObj().getProperty("server.remind.mod", "http://remind-server.example/sport/api/modify_remind_status");
			Log.d(TAG, "请求地址：" + url);
			RemindNotesData note = mRemindNotesDataList.get(mCurListIndex);
			String params = "id=" + note.remind_id + "&status=0";
			Log.d(TAG, "请求地址：" + url + "params" + params);
			//request
			int respondStatus = mhttpUtil.httpReq("post", url, params);
			String respondBody = mhttpUtil.httpResponseResult;
			//parse
			HttpResDataService httpResDataService = new HttpResDataService(getActivity());
			int parseResult = httpResDataService.commonParse(respondStatus, respondBody, "11");
			Log.i(TAG, "------------->>>:" + parseResult);
			if (parseResult == 0)
			{
				Message msg = Message.obtain();
				msg.arg1 = REMIND_MSG_DEL;
				msg.arg2 = mCurListIndex;
				msg.what = SYNREMIN_OK;
				mHandler.sendMessage(msg);
			} else
			{
				Message msg = Message.obtain();
				msg.arg1 = REMIND_MSG_DEL;
				msg.arg2 = mCurListIndex;
				msg.what = SYNREMIN_ERROR;
				mHandler.sendMessage(msg);
			}
		}

	};

	Runnable AddRemindRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d(TAG, "--GetAddRemindRunable---");
			PropertiesUtil pu = new PropertiesUtil();
			pu.initResRawPropFile(getActivity(), R.raw.server);
			Properties props = pu.getPropsObj();
			String url = props.getProperty("server.remind.add", "http://remind-server.example/sport/api/add_remind_info");
			Log.d(TAG, "请求地址：" + url);
			//user id
			String uid = (String) ConfigHelper.getCommonSharePref(getActivity(), "setting",
					"CURRENT_USERID_ITEM", ConfigHelper.DATA_STRING);

			//device id
			String watchId = ConfigHelper.GetBind_DN(getActivity());

			//notes
			RemindNotesData note = mRemindNotesDataList.get(mCurListIndex);

			// Reverses the weekday string before upload. For example, "0000011" becomes "1100000".
			String repeat = new StringBuffer(note.remind_week).reverse().toString();
			// Minutes are padded to two digits and hours are not. For example, 7 and 5 give
			// "7:05".
			String time = note.remind_time_hours + ":" + String.format("%02d", note.remind_time_minutes);

			String type = null;
			if (note.remind_type == 6)
			{
				type = "11111111";
			} else
			{
				// Type 1 maps to 2, whose binary "10" is padded to "00000010". Type 6 skips the
				// mapping and sends "11111111".
				type = padStr(Integer.toBinaryString(CoverOldRemindToCloudRemind(note.remind_type)), "0", 8);
			}
			String re_text = note.remind_text;
			String detail = re_text;
			String status = "1";
			String doType = "1";
			String re_id = "0";

			String params = "userId=" + uid + "&watchId=" + watchId + "&repeat=" + repeat + "&time=" + time + "&type=" + type
					+ "&text=" + Uri.encode(re_text) + "&detail=" + Uri.encode(detail) + "&status=" + status + "&doType=" + doType + "&id=" +
					re_id;

			Log.d(TAG, "请求地址：" + url + "params" + params);
			//request
			int respondStatus = mhttpUtil.httpReq("post", url, params, true);
			String respondBody = mhttpUtil.httpResponseResult;
			//parse
			HttpResDataService httpResDataService = new HttpResDataService(getActivity());
			int parseResult = httpResDataService.commonParse(respondStatus, respondBody, "9");
			Log.i(TAG, "------------->>>:" + parseResult);
			// For this parse with code "9", a result from 90000 up counts as success. The other
			// runnables use code "11" and accept only 0.
			if (parseResult >= 90000)
			{
				Message msg = Message.obtain();
				msg.arg1 = REMIND_MSG_ADD;
				msg.arg2 = mCurListIndex;
				msg.what = SYNREMIN_OK;
				mHandler.sendMessage(msg);
			} else
			{
				Message msg = Message.obtain();
				msg.arg1 = REMIND_MSG_ADD;
				msg.arg2 = mCurListIndex;
				msg.what = SYNREMIN_ERROR;
				mHandler.sendMessage(msg);
			}
		}
	};

	private void parseBytesArray(byte[] byteArray)
	{
		// Any frame from the device sets isConnected, so PROGRESSBAR_HIDE skips its "device not
		// found" toast. Every reply handled below is 6 bytes, opens with 0x6E, ends with 0x8F and
		// carries a command byte at index 3 and a status at index 4, where 0x00 counts as success.
		// The blocks are separate ifs, but their command bytes differ, so one frame matches at
		// most one of them.
		isConnected = true;

		//清除本地和设备的闹钟命令返回值
		if (byteArray.length == 6 && byteArray[0] == 0x6E && byteArray[1] == 0x01 &&
				byteArray[3] == (byte) 0x21 && byteArray[5] == (byte) 0x8F)
		{
			// Clearing succeeded or failed; either way the progress dialog is closed by
			// PROGRESSBAR_HIDE below.
			Logger.i(TAG, "清除提醒指令已经执行-->");
			int delay = 0;
			if (byteArray[4] == (byte) 0x00)
			{//清除提醒指令执行成功
				if (currentRemindAction == DEL_REMIND)
				{
					dbService.deleteRemindNoteByID(mRemindNotesData.remind_id);
					mRemindNotesDataList = dbService.getRemindNotesList();
					mRemindNotesAdapter.setRemindNotesDataList(mRemindNotesDataList);
					mRemindNotesAdapter.notifyDataSetChanged();
				} else if (currentRemindAction == DEL_MODIFY)
				{
					if (mRemindNotesData.remind_set_ok == 1)
					{
						mRemindNotesData.remind_set_ok = 2;
						dbService.saveRemindNotesData(mRemindNotesData);
					} else
					{
						mRemindNotesData.remind_set_ok = 1;
						dbService.saveRemindNotesData(mRemindNotesData);
					}
				}
				// Walks the reloaded list and resends only notes whose remind_set_ok is 1, each
				// posted to mHandler so the UI thread never waits. The 2000 ms step runs once per
				// note, whether or not the note is sent, so 10 notes take about 20 s, and the
				// progress dialog closes after the last step.
				for (final RemindNotesData mData : mRemindNotesDataList)
				{//命令已经执行，延时逐个发送提醒命令到设备
					orderType = 2;
					if (mData.remind_set_ok == 1)
					{
						mHandler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								sendOrderToDevice(2, mData);
							}
						}, delay);
					}
					delay += 2000;
				}
			} else
			{
				Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
			}
			mHandler.sendEmptyMessageDelayed(PROGRESSBAR_HIDE, delay);
		}
		// Reply to the add order. On success the server is told the note is on, and that result
		// reaches the handler as SYNREMIN_OK or SYNREMIN_ERROR with arg1 REMIND_MSG_ADD.
		if (byteArray.length == 6 && byteArray[0] == 0x6E && byteArray[1] == 0x01 && byteArray[3] == (byte) 0x40 && byteArray[5] == (byte) 0x8F)
		{//提醒
			Message msg = Message.obtain();
			if (byteArray[4] == (byte) 0x00)
			{
				new Thread(EnableRemindRunnable).start();
			} else
			{
				msg.arg1 = REMIND_MSG_ADD;
				msg.arg2 = mCurListIndex;
				msg.what = SYNREMIN_ERROR;
				mHandler.sendMessage(msg);
			}
		}

		// Reply to the single clear order (4). What happens next depends on mCurHandleType: 2
		// deletes the note on the server, 3 switches it off on the server, and 0 sends the add
		// order (2) for the note at mCurListIndex. The add reply then leads to
		// EnableRemindRunnable.
		if (byteArray.length == 6 && byteArray[0] == 0x6E && byteArray[1] == 0x01 && byteArray[3] == 0x09 && byteArray[5] == (byte) 0x8F)
		{
			Message msg = Message.obtain();
			Log.d(TAG, "mcruHandelType" + mCurHandleType);
			if (mCurHandleType == 2)
			{
				new Thread(DelRemindRunnable).start();
			} else if (mCurHandleType == 3)
			{
				new Thread(DisableRemindRunnable).start();
			} else if (mCurHandleType == 0)
			{//设置提醒
				orderType = 2;
				sendOrderToDevice(orderType, null);
			}
		}

		if (byteArray.length == 6 && byteArray[0] == 0x6E && byteArray[2] == 0x01 && byteArray[3] == 0x17 && byteArray[5] == (byte) 0x8F
			   )
		{//设置计步器目标、步数
			mHandler.sendEmptyMessage(PROGRESSBAR_HIDE);
			if (byteArray[4] == (byte) 0x00)
			{
				Toast.makeText(getActivity(), R.string.setting_success, Toast.LENGTH_SHORT).show();
				// Settings are saved only after the device confirms with status 0. A failed write
				// leaves the previously saved values, while the screen keeps the unsaved choices.
				ConfigHelper.setSharePref(getActivity(), "setting", "current_togglebutton_time1", togglebutton_time1.isChecked());
				ConfigHelper.setSharePref(getActivity(), "setting", "current_togglebutton_time2", togglebutton_time2.isChecked());
				ConfigHelper.setSharePref(getActivity(), "setting", "current_togglebutton_time3", togglebutton_time3.isChecked());
				ConfigHelper.setSharePref(getActivity(), "setting", "current_togglebutton_time4", togglebutton_time4.isChecked());
				ConfigHelper.setSharePref(getActivity(), "setting", "steps_item1", current_textview_steps_item1);
				ConfigHelper.setSharePref(getActivity(), "setting", "steps_item2", current_textview_steps_item2);
				ConfigHelper.setSharePref(getActivity(), "setting", "steps_item3", current_textview_steps_item3);
				ConfigHelper.setSharePref(getActivity(), "setting", "steps_item4", current_textview_steps_item4);
			} else
			{
				Toast.makeText(getActivity(), R.string.setting_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Uses the same mapping as byte 3 of the device orders: 1→2, 2→3, 3→0, 4→1, 5→4, 6→6. Any
	 * other type gives 0 here, where the device orders use 0xFF.
	 */
	private int CoverOldRemindToCloudRemind(int oldRemindType)
	{
		int ret = 0;
		switch (oldRemindType)
		{
			case 1:
				ret = 2;
				break;
			case 2:
				ret = 3;
				break;
			case 3:
				ret = 0;
				break;
			case 4:
				ret = 1;
				break;
			case 5:
				ret = 4;
				break;
			case 6://所有
				ret = 6;
				break;
		}
		return ret;
	}

	private void getGattServiceAndSendData()
	{
		Log.d(TAG, "SERVICE IS RUNING  SEND ordertype is." + orderType);
		sendOrderToDevice(orderType, null);
	}

	/**
	 * param orderType: what kind of order to send
	 */
	private void sendOrderToDevice(int orderType, RemindNotesData mData)
	{
		if (mBluetoothLeService != null)
		{

			byte[] bytes = null;
			// Order 2 builds its frame from mData, or without one from the list entry at
			// mCurListIndex.
			switch (orderType)
			{
				case 1:
					bytes = setStepsTargetOrder();
					break;
				case 2:
					bytes = addRemindNoteOrder(mData != null ? mData : mRemindNotesDataList.get(mCurListIndex));
					break;
				case 3:
					bytes = modifyRemindNoteOrder();
					break;
				case 4:
					bytes = clearARemindNoteOrder();
					break;
			}
			if (mBluetoothLeService != null)
			{
				mBluetoothLeService.sendDataToPedometer(bytes);
			}
			Logger.w(TAG, "要发送的命令是=" + NumberUtils.bytes2HexString(bytes));
		} else
		{
			Log.d(TAG, "BLUETOOLS is null.............");
		}
	}

	/**
	 * Builds the 20-byte step-target frame. Each slot's step value is (item + 1) * 1000, and item
	 * -1 gives 0. Bytes 3-10 hold cumulative percentages of the total for slots 1-4, bytes 11-14
	 * hold the total, bytes 15-18 hold 1 for each enabled slot, and byte 19 is 0x8F.
	 */
	private byte[] setStepsTargetOrder()
	{
		byte[] bytes                  = new byte[20];
		bytes[0] = 0x6E;
		bytes[1] = 0x01;
		bytes[2] = 0x17;

		int    totalTargetSteps = totalTargetSteps();
		int current_steps1 = ((current_textview_steps_item1 + 1) * 1000);
		int current_steps2 = ((current_textview_steps_item2 + 1) * 1000);
		int current_steps3 = ((current_textview_steps_item3 + 1) * 1000);
		int current_steps4 = ((current_textview_steps_item4 + 1) * 1000);
		// With no slot on, the whole body stays zero and only the header and the trailing 0x8F are
		// set.
		if (totalTargetSteps == 0)
		{
			bytes[3] = (byte) 0x00;
			bytes[4] = (byte) 0x00;
			bytes[5] = (byte) 0x00;
			bytes[6] = (byte) 0x00;
			bytes[7] = (byte) 0x00;
			bytes[8] = (byte) 0x00;
			bytes[9] = (byte) 0x00;
			bytes[10] = (byte) 0x00;
			bytes[11] = (byte) 0x00;
			bytes[12] = (byte) 0x00;
			bytes[13] = (byte) 0x00;
			bytes[14] = (byte) 0x00;
			bytes[15] = (byte) 0x00;
			bytes[16] = (byte) 0x00;
			bytes[17] = (byte) 0x00;
			bytes[18] = (byte) 0x00;
		} else
		{
			// Example: all four slots on with 2000, 3000, 4000 and 1000 steps, total 10000. Slot 1
			// gets 2000*100/10000 = 20, slot 2 gets 50, slot 3 gets 90, and slot 4 gets 100.
			if (togglebutton_time1.isChecked() && current_steps1 != 0)
			{
				bytes[3] = NumberUtils.intToByteArray(current_steps1 * 100 / totalTargetSteps)[3];
				bytes[4] = NumberUtils.intToByteArray(current_steps1 * 100 / totalTargetSteps)[2];
				bytes[15] = (byte) 0x01;
			} else
			{
				// A slot that is off is zeroed here, so it adds nothing to the cumulative sums of
				// the slots after it.
				current_steps1 = 0;
				bytes[3] = (byte) 0x00;
				bytes[4] = (byte) 0x00;
				bytes[15] = (byte) 0x00;
			}
			if (togglebutton_time2.isChecked() && current_steps2 != 0)
			{
				bytes[5] = NumberUtils.intToByteArray((current_steps1 + current_steps2) * 100 / totalTargetSteps)[3];
				bytes[6] = NumberUtils.intToByteArray((current_steps1 + current_steps2) * 100 / totalTargetSteps)[2];
				bytes[16] = (byte) 0x01;
			} else
			{
				current_steps2 = 0;
				bytes[5] = (byte) 0x00;
				bytes[6] = (byte) 0x00;
				bytes[16] = (byte) 0x00;
			}
			if (togglebutton_time3.isChecked() && current_steps3 != 0)
			{
				bytes[7] = NumberUtils.intToByteArray((current_steps1 + current_steps2 + current_steps3) * 100 / totalTargetSteps)[3];
				bytes[8] = NumberUtils.intToByteArray((current_steps1 + current_steps2 + current_steps3) * 100 / totalTargetSteps)[2];
				bytes[17] = (byte) 0x01;
			} else
			{
				current_steps3 = 0;
				bytes[7] = (byte) 0x00;
				bytes[8] = (byte) 0x00;
				bytes[17] = (byte) 0x00;
			}
			if (togglebutton_time4.isChecked() && current_steps4 != 0)
			{
				// Slot 4 is the last one summed, so when it is on its cumulative share always
				// equals the total, which is 100.
				bytes[9] = NumberUtils.intToByteArray(100)[3];
				bytes[10] = NumberUtils.intToByteArray(100)[2];
				bytes[18] = (byte) 0x01;
			} else
			{
				current_steps4 = 0;
				bytes[9] = (byte) 0x00;
				bytes[10] = (byte) 0x00;
				bytes[18] = (byte) 0x00;
			}
			// The total goes out as indices 3, 2, 1, 0 of NumberUtils.intToByteArray, the same
			// index order the percentages use (3 then 2).
			bytes[11] = NumberUtils.intToByteArray(totalTargetSteps)[3];
			bytes[12] = NumberUtils.intToByteArray(totalTargetSteps)[2];
			bytes[13] = NumberUtils.intToByteArray(totalTargetSteps)[1];
			bytes[14] = NumberUtils.intToByteArray(totalTargetSteps)[0];
			}
		bytes[19] = (byte) 0x8F;
		Logger.d(TAG, "设置的current_steps1=" + current_steps1 + " current_steps2=" + current_steps2 + " current_steps3=" + current_steps3 + " current_steps4=" + current_steps4);
		return bytes;
	}

	/**
	 * An 8-byte frame: type code, hour, minute, then the first byte of the weekday bits. With a
	 * null note, only the header and the trailing 0x8F are set.
	 */
	private byte[] addRemindNoteOrder(RemindNotesData mData)
	{
		byte[] bytes                  = new byte[8];
		bytes[0] = 0x6E;
		bytes[1] = 0x01;
		bytes[2] = 0x40;

		if (mData != null)
		{
			if (mData.remind_type == 1)
				bytes[3] = (byte) 0x02;
			else if (mData.remind_type == 2)
				bytes[3] = (byte) 0x03;
			else if (mData.remind_type == 3)
				bytes[3] = (byte) 0x00;
			else if (mData.remind_type == 4)
				bytes[3] = (byte) 0x01;
			else if (mData.remind_type == 5)
				bytes[3] = (byte) 0x04;
			else
				bytes[3] = (byte) 0xFF;

			bytes[4] = NumberUtils.intToByteArray(mData.remind_time_hours)[3];
			bytes[5] = NumberUtils.intToByteArray(mData.remind_time_minutes)[3];
			bytes[6] = NumberUtils.binaryStr2Bytes(mData.remind_week)[0];
		}
		bytes[7] = (byte) 0x8F;
		return bytes;
	}

	private byte[] modifyRemindNoteOrder()
	{
		byte[] bytes                  = new byte[11];
		bytes[0] = 0x6E;
		bytes[1] = 0x01;
		bytes[2] = 0x41;

		if (mRemindNotesData != null)
		{
			if (mRemindNotesData.remind_type == 1)
				bytes[3] = (byte) 0x02;
			else if (mRemindNotesData.remind_type == 2)
				bytes[3] = (byte) 0x03;
			else if (mRemindNotesData.remind_type == 3)
				bytes[3] = (byte) 0x00;
			else if (mRemindNotesData.remind_type == 4)
				bytes[3] = (byte) 0x01;
			else if (mRemindNotesData.remind_type == 5)
				bytes[3] = (byte) 0x04;
			else
				bytes[3] = (byte) 0xFF;

			bytes[4] = NumberUtils.intToByteArray(mRemindNotesData.remind_time_hours)[3];
			bytes[5] = NumberUtils.intToByteArray(mRemindNotesData.remind_time_minutes)[3];
			bytes[6] = NumberUtils.binaryStr2Bytes(mRemindNotesData.remind_week)[0];
		}
		bytes[7] = (byte) 0x8F;
		return bytes;
	}

	private byte[] clearARemindNoteOrder()
	{
		// The device identifies the note to clear only by its hour and minute. mCurListIndex has
		// to point inside the list, or get throws.
		RemindNotesData note = mRemindNotesDataList.get(mCurListIndex);
		// A note edited while on is cleared, once, at the time it had before the edit (OLDDATA).
		if (this.mOldRemindData != null && this.mOldRemindData.remind_id == note.remind_id && this.mOldRemindData.remind_set_ok == 1)
			note = this.mOldRemindData;
		this.mOldRemindData = null;
		byte[] bytes = {(byte) 0x6E, (byte) 0x01,
				(byte) 0x09, NumberUtils.intToByteArray(note.remind_time_hours)[3],
				NumberUtils.intToByteArray(note.remind_time_minutes)[3], (byte) 0x8F};
		return bytes;
	}

	private byte[] clearALLRemindNotesOrder()
	{
		byte[] bytes = {(byte) 0x6E, (byte) 0x01,
				(byte) 0x21, 0x01, (byte) 0x8F};
		return bytes;
	}
}
