package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import apps.utils.ConfigHelper;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.config.NetConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.cloud.CloudServer;
import stubs.start.AppHost;

/** Binding the stand-in band from device setup, and unbinding it again. */
@RunWith(RobolectricTestRunner.class)
public class BandBindingTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(StartAndAccountTest.BAND, "00:11:22:AA:BB:CC");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String pref(String key) {
        return (String) ConfigHelper.getSharePref(host.app, "setting", key, ConfigHelper.DATA_STRING);
    }

    @Test
    public void bindFindsTheBandRecordsItAndUnbindClearsIt() throws Exception {
        CloudServer.Account a = StartAndAccountTest.account(host.cloud, "dave@example.com", "secret1");
        ConfigHelper.setCommonSharePref(host.app, "setting", "CURRENT_USERID_ITEM", a.userId);
        NetConfig.setAccessToken("tok");

        host.launch(new Intent(host.app, SetUpDeviceActivity.class));
        host.click(R.id.bt_bind);
        assertTrue(host.follow() instanceof TurnOnBluetoothActivity);
        host.type(R.id.bind_device_id, "L28T000000000001234");
        host.click(R.id.bind_start);
        assertEquals("", pref("CURRENT_BIND_ID_ITEM"));
        host.type(R.id.bind_device_id, StartAndAccountTest.BAND);
        host.click(R.id.bind_start);
        assertTrue(host.followWhenStarted(30000) instanceof MainActivity);
        assertEquals(StartAndAccountTest.BAND, pref("CURRENT_BIND_ID_ITEM"));
        assertEquals(host.band.address, pref("MAC_KEY"));
        assertEquals(a.userId, host.cloud.bindings.get(StartAndAccountTest.BAND));
        assertTrue(host.band.isConnected());

        host.launch(new Intent(host.app, SetUpDeviceActivity.class));
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.bt_remove).getVisibility());
        host.click(R.id.bt_remove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> "".equals(pref("CURRENT_BIND_ID_ITEM")), 10000));
        assertEquals("", pref("MAC_KEY"));
        assertFalse(host.cloud.bindings.containsKey(StartAndAccountTest.BAND));
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.bt_bind).getVisibility());
    }
}
