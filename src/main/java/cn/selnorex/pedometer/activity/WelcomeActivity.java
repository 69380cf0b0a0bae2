/*
 * Launch screen that runs a batch runtime-permission check and then sends the user on. Once
 * permissions clear, jump calls startInto when an access token exists, and startInto picks
 * MainActivity or SetUpDeviceActivity from the saved bound device ID. Without a token, a saved
 * username and password forward to LoginActivity, and failing that the register and login buttons
 * stay on screen. A permission outcome reaches jump directly from checkPermissions, from
 * onRequestPermissionsResult, or through a recheck in onActivityResult when the app settings
 * screen returns. onCreate registers the instance in AppManager.activityStack and onDestroy
 * removes it, and every route onward except registration finishes this screen.
 */
package cn.selnorex.pedometer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import apps.utils.AESEncrypty;
import apps.utils.AppManager;
import apps.utils.ConfigHelper;
import apps.utils.PermissionManager;
import apps.utils.PublicData;

import cn.selnorex.pedometer.config.NetConfig;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends Activity {

    private static final int REQUEST_FINE_LOCATION = 0;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_CONTACTS = 2;
    private static final int MY_PERMISSIONS_REQUEST_READ_SMS = 3;
    private static final int MY_PERMISSIONS_REQUEST_READ_CALL_LOG = 4;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_CALL_LOG = 5;
    private static final int MY_PERMISSIONS_REQUEST_RPHONE_STATE = 6;
    private Button btn_reg, btn_login;
    private static String KEY_HEX = "AES_KEY_HEX_PLACEHOLDER";
    private Intent mIntent;
    private Dialog dialog;
    /**
     * Read from the optional "noautologin" intent extra; when it equals 1, jump does not forward
     * saved credentials to the login screen, so the user has to press a button.
     */
    private int noautoLogin = 0;
    private static final String TAG = "WelcomeActivity";

    /**
     * 权限管理类相关
     */
    public static final int REQUEST_PERMISSION = 1001;
    /**
     * Filled by initPermissions and handed to PermissionManager as one batch under
     * REQUEST_PERMISSION; it must be set before checkPermissions runs or the request has nothing
     * to ask for.
     */
    private String[] permissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the system brings an existing task to the front, this new instance is redundant. It
        // closes at once and skips setup, registration in activityStack and the permission check.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            // Paired with the removal in onDestroy, so the shared stack does not keep a reference
            // after this screen is destroyed.
            AppManager.activityStack.add(this);
            // getExtras() returns null when the intent carries no extras; the catch absorbs the
            // resulting exception and leaves noautoLogin at its default of 0.
            try {
                if (getIntent() != null)
                    noautoLogin = getIntent().getExtras().getInt("noautologin", 0);
            } catch (Exception e) {

            }
            // Must run before checkPermissions, which reads the permissions array.
            initPermissions();
            PublicData.setCurrentLang(this);
            PublicData.InitDragListData(getApplicationContext());
            // The layout has to be set before initView, because findViewById returns null until it
            // is.
            setContentView(R.layout.welcome);
            initView();
            // Screen height, width and density are only logged; nothing below uses them.
            DisplayMetrics metric = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metric);

            int h = metric.heightPixels;
            int w = metric.widthPixels;

            Log.d(TAG, "h=" + h + "  width=" + w + " density:" + metric.density
                    + " densty dpi:"
                    + metric.densityDpi + " densty scale :"
                    + metric.scaledDensity);

            // false marks this as the first check, before any request has been answered;
            // onActivityResult passes true when it rechecks.
            checkPermissions(false);
        }
    }

    /**
     * 初始化申请的Permission
     */
    private void initPermissions() {
        //. 在这个数组里添加了需要向用户申请的Permission
        permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
    }

    /**
     * 已绑定设备则进入主界面，否则进入设备设置界面
     */
    private void startInto() {
        // The saved ID counts only when it is exactly 20 characters long; null, or any other
        // length such as 12, sends the user to device setup instead of the main screen.
        String bindDeviceId = (String) ConfigHelper.getSharePref(this, "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);
        if (bindDeviceId != null && bindDeviceId.length() == 20) {
            mIntent = new Intent(this, MainActivity.class);
            startActivity(mIntent);
        } else {
            mIntent = new Intent(this, SetUpDeviceActivity.class);
            // Only the setup path sets PublicData.Is2ActivityIndex to 1 and clears
            // TabSportsNewFragment.firstEnter; the main-screen path leaves both static values as
            // they were.
            PublicData.Is2ActivityIndex = 1;
            TabSportsNewFragment.firstEnter = false;
            startActivity(mIntent);
        }
        // The welcome screen closes on both paths, so Back from the next screen does not return
        // here.
        finish();
    }

    /**
     * 检查权限
     *
     * @param needCheckFlag 是否已经请求过权限
     */
    private void checkPermissions(boolean needCheckFlag) {
        // Only three results are acted on: 0 continues to jump and 2 closes the screen. 1, or any
        // other value, leaves the screen open, so progress then depends on
        // onRequestPermissionsResult or onActivityResult calling back.
        int result = PermissionManager.checkPermissionWithRequest(this, needCheckFlag, permissions, REQUEST_PERMISSION, null);

        Log.w("H_TAG", "当前权限状态: " + result);

        if (result == 0) {
            jump();
        } else if (result == 1) {

        } else if (result == 2) {
            finish();
        }

    }

    /**
     * 请求权限
     */
    private void mayRequestLocation() {
        //android 6.0开始需要定位权限，且需要打开GPS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermission = ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(WelcomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(WelcomeActivity.this, "获取蓝牙权限", Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions(WelcomeActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_FINE_LOCATION);
            }
            if (!openGPSSettings()) {
                showDialog();
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_RPHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CONTACTS}, MY_PERMISSIONS_REQUEST_WRITE_CONTACTS);
        }


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, MY_PERMISSIONS_REQUEST_READ_SMS);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALL_LOG}, MY_PERMISSIONS_REQUEST_READ_CALL_LOG);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALL_LOG}, MY_PERMISSIONS_REQUEST_WRITE_CALL_LOG);
        }


    }

    /**
     * 检查GPS
     *
     * @return GPS是否打开
     */
    private boolean openGPSSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            LocationManager alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (alm != null && alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    private void initView() {
        AESEncrypty aese = new AESEncrypty(KEY_HEX);
        Log.d(TAG, "AES:" + aese.encrypt("123456"));

        Log.d(TAG, "AES:" + aese.encrypt("654321"));

        btn_reg = (Button) findViewById(R.id.btn_reg);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_reg.setOnClickListener(new ClickListener());
        btn_login.setOnClickListener(new ClickListener());
        // Label size shrinks as the text grows: over 16 characters gives 14, 13 to 16 gives 17,
        // and 12 or fewer gives 20. For example, a 14-character label gets size 17.
        if (btn_reg.length() > 16) {
            btn_reg.setTextSize(14);
        } else if (btn_reg.length() > 12) {
            btn_reg.setTextSize(17);
        } else {
            btn_reg.setTextSize(20);
        }

        // The same thresholds are applied to each button on its own, so the two buttons can end up
        // at different sizes.
        if (btn_login.length() > 16) {
            btn_login.setTextSize(14);
        } else if (btn_login.length() > 12) {
            btn_login.setTextSize(17);
        } else {
            btn_login.setTextSize(20);
        }
    }

    /**
     * An inner class rather than a static one, so it can reuse the outer mIntent field and start
     * activities from WelcomeActivity.this.
     */
    class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_reg:
                    mIntent = new Intent(WelcomeActivity.this,
                            RegActivity.class);
                    // Registration opens without finish, so Back from the registration screen
                    // returns here.
                    startActivity(mIntent);
                    break;
                case R.id.btn_login:
                    mIntent = new Intent(WelcomeActivity.this,
                            LoginActivity.class);
                    startActivity(mIntent);
                    // Login replaces this screen instead, so Back from login leaves this screen
                    // behind.
                    finish();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 显示弹窗
     */
    private void showDialog() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.OpenGps)).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 5);
            }
        }).setNegativeButton(getString(R.string.btn_cancle), null).show();
    }

    /**
     * 跳转界面
     */
    private void jump() {
        // A non-empty access token skips the login screen and goes straight to the device check in
        // startInto.
        if (!TextUtils.isEmpty(NetConfig.getAccessToken())) {
            startInto();
        } else {
            // Without a token, the saved username and password forward to LoginActivity unless
            // noautologin is 1. If either value is empty, nothing happens and the register and
            // login buttons stay on screen.
            String userName = (String) ConfigHelper.getSharePref(this, "setting", "login_username_key", ConfigHelper.DATA_STRING);
            String psd = (String) ConfigHelper.getSharePref(this, "setting", "login_password_key", ConfigHelper.DATA_STRING);
            if (!"".equals(userName) && !"".equals(psd) && noautoLogin != 1) {
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    public void btn_return_clicked(View view) {
        finish();
    }


    protected void onDestroy() {
        // Removes the entry added in onCreate before the framework teardown runs.
        AppManager.activityStack.remove(this);
        super.onDestroy();
    }

    /**
     * 从应用设置界面返回后重新检查权限
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only returns from a launch with REQUEST_PERMISSION are handled. Any tip dialog still
        // showing is closed, then the recheck passes true to show that a request was already made.
        if (requestCode == REQUEST_PERMISSION) {
            if (dialog != null) {
                dialog.dismiss();
                dialog.cancel();
            }
            checkPermissions(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("H_TAG", "onRequestPermissionsResult: " + "被调用了 ");
        // Answers to the batch request go on to jump when PermissionManager accepts grantResults,
        // and otherwise close the screen; other request codes are ignored.
        switch (requestCode) {
            case REQUEST_PERMISSION:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog.cancel();
                }
                if (PermissionManager.checkPermissionResult(grantResults, null)) {
                    Log.d(TAG, "onRequestPermissionsResult OK");
                    jump();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * 显示dialog（告诉用户要去设置界面）
     */
    private void showDialogTipUserGoToAppSettting() {

        dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.s_public_open_gps_tip)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 跳转到应用设置界面
                        goToAppSetting();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * 跳转到当前应用的设置界面
     */
    private void goToAppSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // REQUEST_PERMISSION routes the return into onActivityResult's recheck.
        startActivityForResult(intent, REQUEST_PERMISSION);
    }
}
