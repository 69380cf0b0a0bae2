package apps.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start-up permission gate and the "band bound" gate. */
@RunWith(RobolectricTestRunner.class)
public class PermissionAndBindingTest {

	private static final String[] PERMS = { Manifest.permission.READ_SMS, Manifest.permission.ACCESS_COARSE_LOCATION };

	@Test
	public void permissionCodes() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);

		assertEquals(1, PermissionManager.checkPermissionWithRequest(act, false, PERMS, 7, null));
		ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
		assertEquals(7, req.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.READ_SMS }, req.requestedPermissions);
		assertEquals(2, PermissionManager.checkPermissionWithRequest(act, true, PERMS, 7, null));

		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
		assertEquals(0, PermissionManager.checkPermissionWithRequest(act, true, PERMS, 7, null));

		int g = PackageManager.PERMISSION_GRANTED;
		assertTrue(PermissionManager.checkPermissionResult(new int[] { g, g }, null));
		assertFalse(PermissionManager.checkPermissionResult(new int[] { g, PackageManager.PERMISSION_DENIED }, null));
	}

	@Test
	public void unboundBandPromptsAndRemembersTheTab() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		PublicData.Is2ActivityIndex = 1;
		assertFalse(PublicData.isBindingPedometer(act, 3));
		assertEquals(3, PublicData.Is2ActivityIndex);
		assertNotNull(ShadowDialog.getLatestDialog());

		ShadowDialog.reset();
		ConfigHelper.setSharePref(act, "setting", "CURRENT_BIND_ID_ITEM", "SN0123456789ABCDEF01");
		assertTrue(PublicData.isBindingPedometer(act, 2));
		assertTrue(PublicData.isBindingPedometer(act, false));
		assertEquals(3, PublicData.Is2ActivityIndex);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void pickerListsFollowTheIndexRules() {
		PublicData.InitDragListData(RuntimeEnvironment.getApplication());
		// index + 90 cm, index + 3 ft, index + 30 kg, index + 66 lbs (BaseSettingActivity)
		assertEquals("170", PublicData.arrHeight_Int[80]);
		assertEquals("240", PublicData.arrHeight_Int[150]);
		assertEquals("5'", PublicData.arrHeightFt_Int[2]);
		assertEquals("66", PublicData.arrWeight_Int[36]);
		assertEquals("66", PublicData.arrWeightlbs_Int[0]);
		assertEquals("cm", PublicData.arrHeightUnit[1]);
		assertEquals("lbs", PublicData.arrWeightUnit[0]);
		assertEquals(2, PublicData.arrgender.length);
	}
}
