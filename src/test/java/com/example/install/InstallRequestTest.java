/*
 * Robolectric tests of the install-request form in PhotoFilterActivity. Photos come from a
 * FakeGallery content provider registered under the "gallery" authority, and the form's own upload
 * sends them to the test server. photo() writes a JPEG with an Exif orientation into that
 * provider's file for a uri. pick() presses the gallery button and hands the uri back as the
 * picker's result, so the form sees what a real pick would give it. The tests then check toasts,
 * the progress dialog, which views are visible, the "install_query" key in the "mypref" shared
 * preferences, and the request as the server's snapshot records it. The last test pauses and
 * resumes the screen around the camera and gallery pickers to see when the PIN prompt ends the
 * screen.
 */
package com.example.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.ServerTestBase;
import com.example.manage.DeviceManageActivity;
import com.evvoro.main.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import stubs.FakeGallery;

/**
 * The tests use the server, registerAccount, signIn and waitFor they inherit from ServerTestBase.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallRequestTest extends ServerTestBase {

	/** A photo as a camera stores it: a w x h JPEG whose Exif data holds orientation. */
	private static Uri photo(String name, int w, int h, int orientation) throws Exception {
		// The "gallery" authority only resolves after a test has called
		// Robolectric.setupContentProvider(FakeGallery.class, "gallery"), which every test here
		// does before its first pick.
		Uri uri = Uri.parse("content://gallery/" + name);
		File file = FakeGallery.file(RuntimeEnvironment.getApplication(), uri);
		// The image is all black because only its size matters: the assertions compare the width
		// and height of what reaches the server.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// The orientation tag is added after ImageIO has written the file, and saveAttributes
		// writes it back into that same JPEG. ORIENTATION_ROTATE_90 is what makes the screen turn
		// the second photo, which swaps its width and height on the server.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
		exif.saveAttributes();
		return uri;
	}

	/** Taps the gallery button and picks uri there. */
	private static void pick(PhotoFilterActivity screen, Uri uri) {
		// The gallery button starts an activity for a result. Reading it with
		// getNextStartedActivityForResult also removes it from the queue, so each pick answers its
		// own request.
		screen.findViewById(R.id.button_from_phone).performClick();
		ShadowActivity shadow = shadowOf(screen);
		// receiveResult passes back the very intent the screen started, so the request code
		// matches and the screen's onActivityResult accepts the RESULT_OK data uri as a chosen
		// photo.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, PhotoFilterActivity.RESULT_OK,
				new Intent().setData(uri));
	}

	@Test
	public void installRequestWithPhotosReachesServer() throws Exception {
		registerAccount("13800000201", "secret2", "安装");
		Robolectric.setupContentProvider(FakeGallery.class, "gallery");
		DeviceManageActivity main = Robolectric.buildActivity(DeviceManageActivity.class, signIn("13800000201", "secret2")).setup().get();
		((ListView) main.findViewById(R.id.activity_device_manage_listview)).performItemClick(null, 7, 7);
		// Menu position 7 of the main screen starts PhotoFilterActivity. Building the form from
		// that started intent gives it the same extras a real tap would.
		PhotoFilterActivity screen = Robolectric.buildActivity(PhotoFilterActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		// Both first photos are 1600x1200. The second differs only by its 90-degree Exif
		// orientation, so any difference on the server comes from how orientation is handled.
		pick(screen, photo("p1.jpg", 1600, 1200, ExifInterface.ORIENTATION_NORMAL));
		pick(screen, photo("p2.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90));
		((EditText) screen.findViewById(R.id.et_address)).setText("北京市朝阳区建国路1号");
		// With only two photos, upload is refused with a toast asking for at least three, and
		// nothing is sent yet.
		screen.findViewById(R.id.bt_upload_photo).performClick();
		assertEquals("请上传至少3张照片", ShadowToast.getTextOfLatestToast());
		// At 800x600 the third photo already fits inside 1000x1000, so it should reach the server
		// unscaled.
		pick(screen, photo("p3.jpg", 800, 600, ExifInterface.ORIENTATION_NORMAL));
		screen.findViewById(R.id.bt_upload_photo).performClick();

		SharedPreferences prefs = screen.getSharedPreferences("mypref", 0);
		// The upload finishes off the main thread. The test goes on only once the screen has
		// stored "pending" under "install_query", which is how it remembers a request was sent.
		waitFor(() -> "pending".equals(prefs.getString("install_query", "")));
		assertEquals("提交请求成功", ShadowToast.getTextOfLatestToast());
		// The progress dialog shown during upload must be dismissed once the request succeeds.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, screen.findViewById(R.id.table_install_photo).getVisibility());
		// A fresh screen built without any intent still hides the form and shows the submitted
		// notice, so this state has to come from the stored preference, not from the first
		// instance.
		PhotoFilterActivity again = Robolectric.buildActivity(PhotoFilterActivity.class).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.table_install_photo).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.tv_query_submitted).getVisibility());

		// The server keeps the address and three JPEGs: scaled to fit 1000x1000, the second one turned upright.
		JSONObject query = server.snapshot().getJSONObject("queries").getJSONObject("13800000201");
		assertEquals("北京市朝阳区建国路1号", query.getString("address"));
		JSONArray images = query.getJSONArray("images");
		// Worked sizes: 1600x1200 scaled by 1000/1600 gives 1000x750. The rotated photo becomes
		// 1200x1600 before scaling by 1000/1600, giving 750x1000. 800x600 is left as it is. The
		// order of the entries follows the order of the picks.
		int[][] sizes = { { 1000, 750 }, { 750, 1000 }, { 800, 600 } };
		for (int i = 0; i < 3; i++) {
			// Each image arrives as Base64 text. The MIME decoder ignores line breaks that a plain
			// decoder would reject.
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(images.getString(i))));
			// Comparing "WxH" strings makes a failure print both dimensions at once.
			assertEquals(sizes[i][0] + "x" + sizes[i][1], image.getWidth() + "x" + image.getHeight());
		}
	}

	@Test
	public void rejectedRequestClosesItsDialog() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0);
		// The sign-in details are written straight into the preferences for a user the server
		// never registered, so the server rejects the request.
		prefs.edit().putString("username", "13800000202").putString("password", "no-such-account").commit();
		Robolectric.setupContentProvider(FakeGallery.class, "gallery");
		// The form is built without an intent; it reads the user from the stored preferences.
		PhotoFilterActivity screen = Robolectric.buildActivity(PhotoFilterActivity.class).setup().get();
		for (int i = 1; i <= 3; i++) {
			// Three small photos meet the minimum count, so the request really is sent and fails
			// on the server, not at the local check.
			pick(screen, photo("r" + i + ".jpg", 300, 200, ExifInterface.ORIENTATION_NORMAL));
		}
		((EditText) screen.findViewById(R.id.et_address)).setText("上海市");
		screen.findViewById(R.id.bt_upload_photo).performClick();

		// The test waits for the failure toast because the rejection arrives asynchronously.
		waitFor(() -> "提交请求失败".equals(ShadowToast.getTextOfLatestToast()));
		// The progress dialog must be closed on failure as well as on success.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// After a failure the form stays visible and "install_query" stays unset, so the user can
		// try again.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.table_install_photo).getVisibility());
		assertEquals("", prefs.getString("install_query", ""));
	}

	@Test
	public void photoFromGalleryOrCameraKeepsTheForm() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0);
		prefs.edit().putString("passcode", "1234").commit();
		Robolectric.setupContentProvider(FakeGallery.class, "gallery");
		// The controller is kept so the test can pause and resume the same instance, the way
		// leaving for a picker would.
		ActivityController<PhotoFilterActivity> controller = Robolectric.buildActivity(PhotoFilterActivity.class).setup();
		PhotoFilterActivity screen = controller.get();
		ShadowActivity shadow = shadowOf(screen);
		((EditText) screen.findViewById(R.id.et_address)).setText("上海市");

		// the camera saved no photo: nothing is added and the screen stays
		screen.findViewById(R.id.button_camera).performClick();
		// The screen is paused while the camera covers it, and the result is delivered before it
		// resumes, the same order as on a device.
		controller.pause();
		// A RESULT_OK with an empty intent carries no photo. The image view must stay empty rather
		// than fail or show something stale.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, PhotoFilterActivity.RESULT_OK, new Intent());
		controller.resume();
		assertNull(((ImageView) screen.findViewById(R.id.iv_upload_photo)).getDrawable());

		// the gallery covers the screen while the user picks: no PIN on return, photo and address kept
		screen.findViewById(R.id.button_from_phone).performClick();
		// The gallery pick follows the same pause, result, resume order. A result from the
		// screen's own picker must not trigger the PIN.
		controller.pause();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, PhotoFilterActivity.RESULT_OK,
				new Intent().setData(photo("k1.jpg", 300, 200, ExifInterface.ORIENTATION_NORMAL)));
		controller.resume();
		// Not finishing means no PIN was asked, and the typed address and picked photo survive the
		// round trip.
		assertFalse(screen.isFinishing());
		assertNotNull(((ImageView) screen.findViewById(R.id.iv_upload_photo)).getDrawable());
		assertEquals("上海市", ((EditText) screen.findViewById(R.id.et_address)).getText().toString());

		// back from anywhere else the PIN is still asked
		controller.pause().resume();
		// A pause and resume with no picker in between finishes the screen, which is how it gives
		// way to the PIN prompt.
		assertTrue(screen.isFinishing());
	}
}
