/*
 * Robolectric screen tests on ScreenTestBase's host. One binds from SetUpDeviceActivity through
 * TurnOnBluetoothActivity, checks the stored bind id and MAC, the cloud binding and the band
 * connection, then unbinds and checks each is cleared. The other holds the cloud's replies back
 * while leaving setup during an unbind.
 */
package cn.selnorex.pedometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import apps.utils.ConfigHelper;

import cn.l28t.portronics.selnorex.pedometer.activity.R;
import cn.selnorex.pedometer.config.NetConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.cloud.CloudServer;

/** Binding the stand-in band from device setup, and unbinding it again. */
@RunWith(RobolectricTestRunner.class)
public class BandBindingTest extends ScreenTestBase {

    @Test
    public void bindFindsTheBandRecordsItAndUnbindClearsIt() throws Exception {
        CloudServer.Account a = account(host.cloud, "20001", "dave@example.com", "secret1");
        ConfigHelper.setCommonSharePref(host.app, "setting", "CURRENT_USERID_ITEM", a.userId);
        NetConfig.setAccessToken("tok");

        host.launch(new Intent(host.app, SetUpDeviceActivity.class));
        host.click(R.id.bt_bind);
        assertTrue(host.follow() instanceof TurnOnBluetoothActivity);
        host.type(R.id.bind_device_id, "L28T000000000001234");
        // An id that does not match the band leaves the bind id preference empty, so the flow
        // stays on this screen.
        host.click(R.id.bind_start);
        assertEquals("", pref("CURRENT_BIND_ID_ITEM"));
        host.type(R.id.bind_device_id, BAND);
        host.click(R.id.bind_start);
        // Binding only ends once MainActivity starts, which may take up to 30 s of the band search
        // and cloud request.
        assertTrue(host.followWhenStarted(30000) instanceof MainActivity);
        assertEquals(BAND, pref("CURRENT_BIND_ID_ITEM"));
        assertEquals(host.band.address, pref("MAC_KEY"));
        assertEquals(a.userId, host.cloud.bindings.get(BAND));
        assertTrue(host.band.isConnected());

        host.launch(new Intent(host.app, SetUpDeviceActivity.class));
        // Once a band is bound, setup offers removal.
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.bt_remove).getVisibility());
        host.click(R.id.bt_remove);
        yes();
        // The unbind completes asynchronously, so the test polls for the bind id preference to
        // clear before checking the other stores.
        assertTrue(host.waitFor(() -> "".equals(pref("CURRENT_BIND_ID_ITEM")), 10000));
        assertEquals("", pref("MAC_KEY"));
        assertFalse(host.cloud.bindings.containsKey(BAND));
        assertEquals(View.VISIBLE, host.current.findViewById(R.id.bt_bind).getVisibility());
    }

    @Test
    public void leavingWhileTheUnbindRunsDoesNotCrash() throws Exception {
        CloudServer.Account a = account(host.cloud, "20001", "dave@example.com", "secret1");
        ConfigHelper.setCommonSharePref(host.app, "setting", "CURRENT_USERID_ITEM", a.userId);
        signedInWithBand();
        host.cloud.bindings.put(BAND, a.userId);
        assertNull(crashDuring(() -> {
            SetUpDeviceActivity setup = (SetUpDeviceActivity) host.launch(new Intent(host.app, SetUpDeviceActivity.class));
            // While the test holds host.cloud's lock the server cannot answer, so the unbind
            // request is still pending when setup is closed and destroyed.
            synchronized (host.cloud) {
                host.click(R.id.bt_remove);
                yes();
                setup.btn_return_clicked(null);
                assertTrue(host.follow() instanceof MainActivity);
                assertTrue(setup.isDestroyed());
            }
            // After the lock is released the pending request completes and removes the binding;
            // crashDuring returning null shows that the late reply reached no destroyed view.
            assertTrue(host.waitFor(() -> !host.cloud.bindings.containsKey(BAND), 10000));
        }));
    }
}
