/*
 * Validates the registration form and, once every field passes, posts it through LoginActivity's
 * shared helpers. check returns the first failing rule as a message id, and submit shows that
 * message and stops. Otherwise submit hands LoginActivity.sendWithProgress two callbacks. The
 * Request posts the form and turns the reply or status code into a message id. The Runnable moves
 * on to device setup and closes this screen.
 */
package cn.selnorex.pedometer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import apps.utils.CommonUtil;
import apps.utils.PublicData;

import cn.l28t.portronics.selnorex.pedometer.activity.R;

import org.json.JSONObject;

/**
 * 注册界面
 * <p>
 * Registers the account on the server (server.reg), keeps it as a login does, then opens device
 * setup with result "REG", which always shows the bind button.
 */
public class RegActivity extends Activity {

    /**
     * These are read only in submit and check; the second password field is compared, never sent.
     */
    private EditText etName, etEmail, etPassword, etPasswordAgain;
    private RadioGroup rgGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_view);
        etName = (EditText) findViewById(R.id.reg_name);
        etEmail = (EditText) findViewById(R.id.reg_email);
        etPassword = (EditText) findViewById(R.id.reg_password);
        etPasswordAgain = (EditText) findViewById(R.id.reg_password_again);
        rgGender = (RadioGroup) findViewById(R.id.reg_gender);
        findViewById(R.id.reg_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * The string id of the first field that is not acceptable, or 0.
     */
    private int check(String name, String email, String password) {
        // Rules run in a fixed order and the first failure wins. With an empty name and an empty
        // email, only reg_username_null is shown.
        if (name.length() == 0) {
            return R.string.reg_username_null;
        } else if (name.length() > 30) {
            return R.string.reg_username_too_long;
        } else if (rgGender.getCheckedRadioButtonId() == -1) {
            return R.string.reg_gender_null;
        } else if (email.length() == 0) {
            return R.string.reg_email_null;
        } else if (!CommonUtil.emailFormat(email)) {
            return R.string.reg_email_wrong;
        } else if (password.length() < 6 || password.length() > 16) {
            return R.string.password_length;
        } else if (!password.equals(etPasswordAgain.getText().toString())) {
            return R.string.notconformity;
        }
        return 0;
    }

    private void submit() {
        final String name = etName.getText().toString().trim();
        final String email = etEmail.getText().toString().trim();
        // The password is not trimmed, unlike the name and email. Surrounding spaces count toward
        // its 6 to 16 length and must match the repeat field exactly.
        final String password = etPassword.getText().toString();
        int error = check(name, email, password);
        if (error != 0) {
            // The int overload treats error as a string resource id, which is why check returns
            // ids and uses 0 for none.
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }
        // check has already made sure some gender button is checked, so anything other than the
        // female button means the other choice, "0".
        final String gender = rgGender.getCheckedRadioButtonId() == R.id.reg_female ? "1" : "0";
        LoginActivity.sendWithProgress(this, R.string.loading, new LoginActivity.Request() {
            @Override
            public int send() {
                // A one-element array lets post report a status code beside its return value; the
                // branches below read it only when reply is null.
                int[] code = new int[1];
                JSONObject reply = LoginActivity.post(RegActivity.this, "server.reg", "http://app-server.example/sport/api/register",
                        "userName=" + email + "&password=" + password + "&nickName=" + name + "&gender=" + gender, code);
                // With a reply, the message id comes from saveAccount, which is given the reply's
                // "data" object together with the email and password just sent.
                if (reply != null) {
                    return LoginActivity.saveAccount(RegActivity.this, reply.optJSONObject("data"), email, password);
                } else if (code[0] == 4001) {
                    return R.string.login_username_exist;
                } else if (code[0] == 7794) {
                    return R.string.nickname_exist;
                } else if (code[0] == -1) {
                    return R.string.server_not_respond;
                }
                return code[0] < 0 ? R.string.NetWorkError : R.string.program_exception;
            }
        }, new Runnable() {
            @Override
            public void run() {
                // The "REG" extra tells SetUpDeviceActivity it was reached from registration.
                Intent intent = new Intent(RegActivity.this, SetUpDeviceActivity.class);
                intent.putExtra("result", "REG");
                PublicData.Is2ActivityIndex = 1;
                TabSportsNewFragment.firstEnter = false;
                startActivity(intent);
                // Finishing removes the form from the back stack, so leaving device setup cannot
                // return to it.
                finish();
            }
        });
    }
}
