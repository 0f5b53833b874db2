/*
 * Drives the capture screen with Robolectric's camera and surface shadows. The first test opens it
 * from the barcode history screen, survives a pause and resume, then feeds a blank frame that must
 * yield nothing and a frame with a generated QR code that must be saved and opened. The second
 * swaps in a camera shadow whose open returns null, and checks that the screen closes with a
 * message.
 */
package com.drarelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drarelor.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/** A device without a back-facing camera. */
	@Implements(Camera.class)
	public static class ShadowNoBackCamera extends ShadowCamera {
		/**
		 * Replaces Camera.open for tests marked with this shadow, so opening a camera yields null.
		 */
		@Implementation
		protected static Camera open() {
			return null;
		}
	}

	/**
	 * Robolectric creates no surface by itself, so each registered callback is told a surface was
	 * created on the fake holder.
	 */
	private static void createSurface(CaptureActivity capture) {
		ShadowSurfaceView.FakeSurfaceHolder holder =
				((ShadowSurfaceView) shadowOf((SurfaceView) capture.findViewById(R.id.preview_view))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	@Test
	public void scanFromHistorySavesRecordAndShowsResult() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent history = new Intent(context, ScanHistoryActivity.class);
		history.putExtra(ScanHistoryActivity.PARAM_TYPE, ResultDatabaseHelper.Type.BARCODE);
		Intent shot = AppTest.click(AppTest.start(ScanHistoryActivity.class, history), R.id.btn_shot);
		assertEquals(CaptureActivity.class.getName(), shot.getComponent().getClassName());

		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, shot).setup();
		CaptureActivity capture = controller.get();
		createSurface(capture);
		// covered by another screen for a while: the surface stays
		controller.pause().resume();
		// Read after the resume, so this is the reopened camera, not the released one.
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");

		// A 4:2:0 YUV frame of 640×480: 307,200 luminance bytes plus 153,600 chroma bytes, 460,800
		// in all.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// An all-white frame holds no code, so the decode must fail.
		Arrays.fill(frame, (byte) 255);
		// A copy is passed so that drawing the code into frame later cannot change the bytes
		// already delivered.
		shadowOf(camera).invokePreviewCallback(frame.clone());
		// a one-shot callback is spent once its frame is delivered
		camera.setOneShotPreviewCallback(null);
		// Idling runs onPostExecute, which re-arms the callback cleared just above.
		AppTest.idle();
		// No code was found, so no result screen was started and the capture screen stays open.
		assertNull(shadowOf(capture).getNextStartedActivity());
		assertFalse(capture.isFinishing());

		BitMatrix code = new QRCodeWriter().encode("scanned by test", BarcodeFormat.QR_CODE, 400, 400);
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 400; x++) {
				// Writes dark modules as 0 and light as 255 into the top-left of the luminance
				// plane, row y starting at y·640; module (10, 2) lands at byte 1,290.
				frame[y * 640 + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		// This frame is delivered only because the failed blank frame re-armed the callback.
		shadowOf(camera).invokePreviewCallback(frame);
		AppTest.idle();

		Intent result = shadowOf(capture).getNextStartedActivity();
		assertEquals(ScanResultActivity.class.getName(), result.getComponent().getClassName());
		ResultDatabaseHelper helper = new ResultDatabaseHelper(context);
		helper.open();
		Cursor cursor = helper.queryRecord(result.getLongExtra(ScanResultActivity.PARAM_ID, 0));
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		// The stored type comes from the history screen's intent, not from the code's format, so a
		// QR code is saved as BARCODE here.
		assertEquals(ResultDatabaseHelper.Type.BARCODE, cursor.getInt(ResultDatabaseHelper.COLUMN_TYPE));
		assertEquals("scanned by test", cursor.getString(ResultDatabaseHelper.COLUMN_CONTENT));
		cursor.close();
		helper.close();
		// The saved record must open on the result screen without error.
		AppTest.start(ScanResultActivity.class, result);
	}

	@Test
	@Config(shadows = ShadowNoBackCamera.class)
	public void noBackCameraClosesCaptureScreen() {
		CaptureActivity capture = AppTest.start(CaptureActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class));
		createSurface(capture);
		// The camera is opened in surfaceCreated, so the screen closes only once the surface is
		// created.
		assertTrue(capture.isFinishing());
		assertEquals(capture.getString(R.string.msg_camera_framework_bug), ShadowToast.getTextOfLatestToast());
	}
}
