/*
 * Drives the start, registration and login screens through host against host.cloud, then checks
 * where the app routes and what it keeps: the access token in NetConfig and the account details in
 * the setting prefs. The welcome test layers state step by step, so each launch sees the prefs and
 * token set by the lines before it. The register and login tests check that bad input raises a
 * toast and leaves the server and prefs empty before a valid attempt goes through.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import apps.utils.ConfigHelper;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.config.NetConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.CloudServer;

/** Start, registration and login through the app's own screens, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest extends ScreenTestBase {

    /**
     * Launched with no saved credentials or token, the welcome screen stays open and shows both
     * buttons.
     */
    @Test
    public void welcomeShowsButtonsOrRoutesByTokenAndCredentials() throws Exception {
        host.launch(host.launcherIntent());
        assertTrue(host.follow() instanceof WelcomeActivity);
        assertFalse(host.current.isFinishing());
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.btn_reg).getVisibility());
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.btn_login).getVisibility());

        // Saved credentials without a token: on to login, unless the intent says noautologin.
        ConfigHelper.setSharePref(host.app, "setting", "login_username_key", "a@b.c");
        ConfigHelper.setSharePref(host.app, "setting", "login_password_key", "wrong1");
        // The noautologin extra keeps the app on the welcome screen even though credentials are
        // saved.
        host.launch(host.launcherIntent().putExtra("noautologin", 1));
        assertTrue(host.follow() instanceof WelcomeActivity);
        host.launch(host.launcherIntent());
        assertTrue(host.follow() instanceof LoginActivity);

        // A token now routes past login: to device setup while no band is bound, and to
        // MainActivity once CURRENT_BIND_ID_ITEM holds one.
        NetConfig.setAccessToken("tok");
        host.launch(host.launcherIntent());
        assertTrue(host.follow() instanceof SetUpDeviceActivity);
        ConfigHelper.setSharePref(host.app, "setting", "CURRENT_BIND_ID_ITEM", BAND);
        host.launch(host.launcherIntent());
        assertTrue(host.follow() instanceof MainActivity);
    }

    /**
     * Compares the latest toast's text with the given string resource.
     */
    private void assertToast(int id) {
        assertEquals(host.app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registerChecksFieldsThenOpensDeviceSetup() throws Exception {
        host.launch(new Intent(host.app, RegActivity.class));
        // Fields are checked in order: empty name first, then email format, then a password
        // shorter than six characters.
        host.click(R.id.reg_submit);
        assertToast(R.string.reg_username_null);
        host.type(R.id.reg_name, "Bob");
        ((RadioButton) host.current.findViewById(R.id.reg_male)).setChecked(true);
        host.type(R.id.reg_email, "bob@example");
        host.click(R.id.reg_submit);
        assertToast(R.string.reg_email_wrong);
        host.type(R.id.reg_email, "bob@example.com");
        host.type(R.id.reg_password, "12345");
        host.click(R.id.reg_submit);
        assertToast(R.string.password_length);
        // None of the rejected submits reached the cloud, so no account exists yet.
        assertTrue(host.cloud.accounts.isEmpty());

        host.type(R.id.reg_password, "123456");
        host.type(R.id.reg_password_again, "123456");
        host.click(R.id.reg_submit);
        assertTrue(host.followWhenStarted(10000) instanceof SetUpDeviceActivity);
        // The result extra tells device setup that it follows a registration.
        assertEquals("REG", host.current.getIntent().getStringExtra("result"));
        CloudServer.Account a = host.cloud.accounts.values().iterator().next();
        assertEquals("bob@example.com", a.userName);
        assertEquals("Bob", a.profile.get("nickName"));
        // The new account's token and user id are kept locally once registration succeeds.
        assertEquals(a.token, NetConfig.getAccessToken());
        assertEquals(a.userId, pref("CURRENT_USERID_ITEM"));
    }

    @Test
    public void loginKeepsTokenAndProfileAndWrongPasswordKeepsNothing() throws Exception {
        CloudServer.Account a = account(host.cloud, "20001", "carol@example.com", "secret1");
        host.launch(new Intent(host.app, LoginActivity.class));
        host.type(R.id.login_username, "carol@example.com");
        host.type(R.id.login_password, "secret2");
        host.click(R.id.btn_login);
        // Waits for the failure toast because login only answers after the cloud call returns.
        host.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertToast(R.string.login_failed);
        // A failed login leaves the token, the username pref and the user id pref empty.
        assertEquals("", NetConfig.getAccessToken());
        assertEquals("", pref("login_username_key"));
        assertEquals("", pref("CURRENT_USERID_ITEM"));

        host.type(R.id.login_password, "secret1");
        host.click(R.id.btn_login);
        assertTrue(host.followWhenStarted(10000) instanceof SetUpDeviceActivity);
        // A good login keeps the token and copies account and profile fields into prefs, including
        // height 170 in HEIGHT_ITEM and SEX_ITEM false.
        assertEquals(a.token, NetConfig.getAccessToken());
        assertEquals("carol@example.com", pref("login_username_key"));
        assertEquals("secret1", pref("login_password_key"));
        assertEquals("20001", pref("CURRENT_USERID_ITEM"));
        assertEquals("20001", pref("CURRENT_REGID_ITEM"));
        assertEquals("carol@example.com", pref("CURRENT_EMAIL_ITEM1"));
        assertEquals("Carol", pref("CURRENT_NAME_ITEM"));
        assertEquals("1", pref("heightunit"));
        assertEquals(170, ConfigHelper.getSharePref(host.app, "setting", "HEIGHT_ITEM", ConfigHelper.DATA_INT));
        assertEquals(false, ConfigHelper.getSharePref(host.app, "setting", "SEX_ITEM", ConfigHelper.DATA_BOOLEAN));
    }
}
