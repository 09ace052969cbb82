/*
 * Checks ImagePicker from the start of a pick, through the activity result Robolectric delivers,
 * to the scaled image bytes it keeps. Images are real bitmaps under native graphics, so the
 * encoded bytes decode back to checkable sizes. The camera feature and permission are granted
 * before every test, and only the refusal test takes the permission away.
 */
package com.pelsaro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 15: an image from the library or the camera, scaled, as PNG or JPEG bytes. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest extends GameTest {
	/**
	 * Holds the source image files, which are removed after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ImagePicker picker = new ImagePicker();

	@Before
	public void grantCamera() {
		// Granted for every test, so a test that needs the permission missing has to deny it
		// itself.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	@Test
	public void libraryPickGivesScaledPng() throws Exception {
		// Library only with size 200; a true return means the pick was started.
		assertTrue(picker.startPick(true, false, 200, false, false));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		assertEquals(ImagePicker.IntentRequestPhotoLibrary, request.requestCode);

		// The result carries the file's Uri, as a gallery pick would.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(imageFile(400, 300)));
		assertEquals(Arrays.asList(GameEvent.IMAGE_PICKER_DONE), events());
		// 400×300 with size 200: the longer side becomes 200 and the ratio is kept, so 200×150.
		assertSize(200, 150, picker.getImageData());
	}

	@Test
	public void noUpscalingAboveTheSquareSize() throws Exception {
		// With the last argument true the output is JPEG; 300×400 already fits under 1000, so it
		// keeps its size.
		assertTrue(picker.startPick(true, false, 1000, false, true));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(imageFile(300, 400)));
		byte[] data = picker.getImageData();
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, data[0]);
		assertEquals((byte) 0xD8, data[1]);
		assertSize(300, 400, data);
	}

	@Test
	public void cameraThumbnailIsCroppedToTheSquare() throws Exception {
		assertTrue(picker.startPick(false, true, 100, false, false));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		// No EXTRA_OUTPUT is set, so the camera returns only a thumbnail bitmap under the "data"
		// extra.
		assertFalse(request.intent.hasExtra(MediaStore.EXTRA_OUTPUT));

		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
		assertEquals(Arrays.asList(GameEvent.IMAGE_PICKER_DONE), events());
		// The 300×200 thumbnail is cropped to a square and scaled to 100, giving 100×100.
		assertSize(100, 100, picker.getImageData());
	}

	@Test
	public void bothSourcesAskInADialog() throws Exception {
		assertTrue(picker.startPick(true, true, 200, false, false));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("Choose an image", shadow.getTitle().toString());
		assertEquals(Arrays.asList("Photo library", "Camera", "Cancel"), Arrays.asList(shadow.getItems()));
		// Item 0 is the photo library, so a pick intent follows.
		shadow.clickOnItem(0);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());

		// A cancelled result with no data sends the canceled event.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(GameEvent.IMAGE_PICKER_CANCELED), events());
	}

	@Test
	public void refusesWithoutCameraPermissionOrWithTooSmallASize() {
		// A size of 7 is refused while -1 is accepted.
		assertFalse(picker.startPick(true, false, 7, false, false));
		assertTrue(picker.startPick(true, false, -1, false, false));
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		// Without the camera permission the pick is refused and storage read, storage write and
		// camera are requested under PERMISSIONS_REQUEST_CAMERA.
		assertFalse(picker.startPick(true, false, 200, false, false));
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(ConstantRequestCode.PERMISSIONS_REQUEST_CAMERA, request.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
	}

	private Uri imageFile(int width, int height) throws IOException {
		// newFile fails if the name already exists, so each test can call this only once.
		File file = folder.newFile("image.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	private static void assertSize(int width, int height, byte[] data) {
		// decodeByteArray gives null for bytes it cannot read, which makes the size checks fail
		// with an exception.
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}
}
