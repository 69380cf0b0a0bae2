/*
 * Under Robolectric, grants location and denies SMS, then checks the three result codes of
 * PermissionManager.checkPermissionWithRequest and the result of checkPermissionResult for an
 * all-granted and a partly denied grant array.
 */
package apps.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** The start-up permission gate: the result codes WelcomeActivity acts on. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

	private static final String[] PERMS = { Manifest.permission.READ_SMS, Manifest.permission.ACCESS_COARSE_LOCATION };

	@Test
	public void permissionCodes() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app).denyPermissions(Manifest.permission.READ_SMS);

		// With the flag false and one permission missing, the result is 1 and a request is made.
		assertEquals(1, PermissionManager.checkPermissionWithRequest(act, false, PERMS, 7, null));
		ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
		assertEquals(7, req.requestCode);
		// Only the missing permission is requested, with the caller's request code 7 passed
		// through.
		assertArrayEquals(new String[] { Manifest.permission.READ_SMS }, req.requestedPermissions);
		// In the same state, passing true gives 2 instead of 1.
		assertEquals(2, PermissionManager.checkPermissionWithRequest(act, true, PERMS, 7, null));

		shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
		// Once every listed permission is granted the result is 0.
		assertEquals(0, PermissionManager.checkPermissionWithRequest(act, true, PERMS, 7, null));

		int g = PackageManager.PERMISSION_GRANTED;
		assertTrue(PermissionManager.checkPermissionResult(new int[] { g, g }, null));
		// A single denied entry is enough to make the result false.
		assertFalse(PermissionManager.checkPermissionResult(new int[] { g, PackageManager.PERMISSION_DENIED }, null));
	}
}
