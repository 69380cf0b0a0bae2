package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import apps.utils.ConfigHelper;
import apps.utils.DialogUtil;
import apps.utils.HttpUtil;
import apps.utils.PropertiesUtil;
import apps.utils.PublicData;

import cn.selnorex.pedometer.config.NetConfig;
import cn.selnorex.pedometer.netbean.GetToken;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * 登录界面
 * <p>
 * Logs in on the server (server.login), fetches the token (server.get_token), keeps the account
 * and profile preferences the other screens read, then goes on like WelcomeActivity.startInto.
 * Started by WelcomeActivity with saved credentials, it logs in with them at once.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText etUserName, etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_view);
        etUserName = (EditText) findViewById(R.id.login_username);
        etPassword = (EditText) findViewById(R.id.login_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.login_to_reg).setOnClickListener(this);
        String userName = (String) ConfigHelper.getSharePref(this, "setting", "login_username_key", ConfigHelper.DATA_STRING);
        String password = (String) ConfigHelper.getSharePref(this, "setting", "login_password_key", ConfigHelper.DATA_STRING);
        etUserName.setText(userName);
        etPassword.setText(password);
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            submit();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_to_reg) {
            startActivity(new Intent(this, RegActivity.class));
        } else {
            submit();
        }
    }

    private void submit() {
        final String userName = etUserName.getText().toString().trim();
        final String password = etPassword.getText().toString();
        if (userName.length() == 0) {
            Toast.makeText(this, R.string.reg_email_null, Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.length() == 0) {
            Toast.makeText(this, R.string.password_length, Toast.LENGTH_SHORT).show();
            return;
        }
        sendWithProgress(this, R.string.login_loading, new Request() {
            @Override
            public int send() {
                int[] code = new int[1];
                JSONObject reply = post(LoginActivity.this, "server.login", "http://app-server.example/sport/api/login",
                        "userName=" + userName + "&password=" + password, code);
                return reply == null ? errorText(code[0]) : saveAccount(LoginActivity.this, reply.optJSONObject("data"), userName, password);
            }
        }, new Runnable() {
            @Override
            public void run() {
                startInto(LoginActivity.this);
            }
        });
    }

    /**
     * The server part of a submit, run off the main thread: 0, or the string id of the error.
     */
    interface Request {
        int send();
    }

    /**
     * Sends the request under a progress dialog; on the main thread then, 0 goes on with done and
     * an error is shown.
     */
    static void sendWithProgress(final Activity activity, int loading, final Request request, final Runnable done) {
        final ProgressDialog dialog = DialogUtil.comProDialog(activity, activity.getString(R.string.app_name), activity.getString(loading));
        dialog.show();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int error = request.send();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (error == 0) {
                            done.run();
                        } else {
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Posts params to the URL kept under key in R.raw.server. Returns the reply when its result is
     * 0; otherwise null, with code[0] holding the server's result, or the HttpUtil code (below 0)
     * when no reply came.
     */
    static JSONObject post(Context ctx, String key, String defUrl, String params, int[] code) {
        PropertiesUtil propUtil = new PropertiesUtil();
        propUtil.initResRawPropFile(ctx, R.raw.server);
        String url = propUtil.getPropsObj().getProperty(key, defUrl);
        HttpUtil httpUtil = new HttpUtil(ctx);
        int status = httpUtil.httpReq("post", url, params);
        code[0] = status < 0 ? status : -1;
        if (status != 200) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(httpUtil.httpResponseResult);
            code[0] = json.getInt("result");
            return code[0] == 0 ? json : null;
        } catch (Exception e) {
            code[0] = -3;
            return null;
        }
    }

    /**
     * The message for a failed login: no answer from the server, or refused credentials.
     */
    private static int errorText(int code) {
        if (code == -1) {
            return R.string.server_not_respond;
        }
        return code < 0 ? R.string.NetWorkError : R.string.login_failed;
    }

    /**
     * Fetches the token for the account in data (a login or registration reply), then keeps the
     * token, the credentials and the profile. Nothing is kept when the token cannot be had.
     * Returns 0, or the string id of the error.
     */
    static int saveAccount(Context ctx, JSONObject data, String userName, String password) {
        if (data == null) {
            return R.string.server_not_respond;
        }
        String userId = data.optString("userId");
        int[] code = new int[1];
        JSONObject reply = post(ctx, "server.get_token", "http://app-server.example/sport/api/get_token", "userId=" + userId, code);
        GetToken token = reply == null ? null : new Gson().fromJson(reply.toString(), GetToken.class);
        if (token == null || TextUtils.isEmpty(token.getData())) {
            return errorText(code[0] == 0 ? -1 : code[0]);
        }
        String email = data.optString("email", userName);
        ConfigHelper.setSharePref(ctx, "setting", "login_username_key", userName);
        ConfigHelper.setSharePref(ctx, "setting", "login_password_key", password);
        ConfigHelper.setCommonSharePref(ctx, "setting", "CURRENT_USERID_ITEM", userId);
        ConfigHelper.setSharePref(ctx, "setting", "CURRENT_REGID_ITEM", data.optString("accountId", userId));
        ConfigHelper.setSharePref(ctx, "setting", "CURRENT_EMAIL_ITEM", email);
        ConfigHelper.setSharePref(ctx, "setting", "CURRENT_EMAIL_ITEM1", email);
        ConfigHelper.setSharePref(ctx, "setting", "CURRENT_NAME_ITEM", data.optString("nickName"));
        // The server sends gender "0" for male; SEX_ITEM is read as a boolean, true for male.
        ConfigHelper.setSharePref(ctx, "setting", "SEX_ITEM", !"1".equals(data.optString("gender")));
        String[] birth = data.optString("birthDay").split("-");
        if (birth.length == 3) {
            try {
                ConfigHelper.setSharePref(ctx, "setting", "YEAR_ITEM", Integer.parseInt(birth[0].trim()));
                ConfigHelper.setSharePref(ctx, "setting", "MONTH_ITEM", Integer.parseInt(birth[1].trim()));
                ConfigHelper.setSharePref(ctx, "setting", "DAY_ITEM", Integer.parseInt(birth[2].trim()));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // The server's unit values are the inverse of the local ones ("1" there is imperial,
        // "0" here). Heights come in cm or inches, weights in kg or pounds.
        try {
            String height = data.optString("height");
            if (height.length() > 0) {
                boolean imperial = "1".equals(data.optString("heightUnit"));
                float h = Float.parseFloat(height);
                ConfigHelper.setSharePref(ctx, "setting", "info_height", height);
                ConfigHelper.setSharePref(ctx, "setting", "heightunit", imperial ? "0" : "1");
                ConfigHelper.setSharePref(ctx, "setting", "HEIGHT_ITEM", (int) (imperial ? h * 2.54f : h));
            }
            String weight = data.optString("weight");
            if (weight.length() > 0) {
                boolean imperial = "1".equals(data.optString("weightUnit"));
                double w = Double.parseDouble(weight);
                ConfigHelper.setSharePref(ctx, "setting", "info_weight", weight);
                ConfigHelper.setSharePref(ctx, "setting", "weightunit", imperial ? "0" : "1");
                ConfigHelper.setSharePref(ctx, "setting", "WEIGHT_ITEM", (int) Math.round(imperial ? w * 0.4535924 : w));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String[] goals = {"stepsTarget", "distanceTarget", "activeTimeTarget", "caloriesTarget", "sleepTarget"};
        String[] keys = {"total_target_steps_key", "total_target_distance_key", "total_target_active_minutes_key",
                "total_target_calories_key", "total_target_sleep_key"};
        for (int i = 0; i < goals.length; i++) {
            if (data.optInt(goals[i]) > 0) {
                ConfigHelper.setSharePref(ctx, "setting", keys[i], data.optInt(goals[i]));
            }
        }
        // A band bound to the account on the server is taken over.
        if (data.optString("watchId").length() == 20) {
            ConfigHelper.setSharePref(ctx, "setting", "CURRENT_BIND_ID_ITEM", data.optString("watchId"));
        }
        NetConfig.setAccessToken(token.getData());
        return 0;
    }

    /**
     * Same routing as WelcomeActivity.startInto: a bound band of exactly 20 characters opens the
     * main screen, otherwise device setup.
     */
    static void startInto(Activity activity) {
        String bindDeviceId = (String) ConfigHelper.getSharePref(activity, "setting", "CURRENT_BIND_ID_ITEM", ConfigHelper.DATA_STRING);
        Intent intent;
        if (bindDeviceId != null && bindDeviceId.length() == 20) {
            intent = new Intent(activity, MainActivity.class);
        } else {
            intent = new Intent(activity, SetUpDeviceActivity.class);
            PublicData.Is2ActivityIndex = 1;
            TabSportsNewFragment.firstEnter = false;
        }
        activity.startActivity(intent);
        activity.finish();
    }
}
