/*
 * Opens the camera once the preview surface exists, asks for a single preview frame, and decodes
 * that frame off the main thread with the shared MultiFormatReader. A frame with no code re-arms
 * the one-shot callback from onPostExecute, so frames are decoded one after another rather than in
 * parallel. A frame with a code is stored with a PNG thumbnail under the type taken from the
 * launching intent; the activity then opens the result screen for the new row id and finishes.
 * onPause releases the camera, and onResume reopens it itself while the surface is still alive.
 */
package com.drarelor.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.drarelor.R;
import com.drarelor.ResultDatabaseHelper;
import com.drarelor.ScanHistoryActivity;
import com.drarelor.ScanResultActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * Record type saved with every decoded code; QRCODE when the launching intent carries no type.
	 */
	private int mType;
	/**
	 * Shared by all decode tasks and reset after each decode, so state from one frame does not
	 * carry into the next.
	 */
	private MultiFormatReader mReader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		mType = getIntent().getIntExtra(ScanHistoryActivity.PARAM_TYPE, ResultDatabaseHelper.Type.QRCODE);
		SurfaceView preview = (SurfaceView) findViewById(R.id.preview_view);
		// The camera is opened only from surfaceCreated, once the holder reports a surface to draw
		// the preview on.
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A non-null holder means the surface survived the pause; onPause released the camera. The
		// holder will not call surfaceCreated again for that surface, so it is called here.
		if (mHolder != null && mCamera == null) surfaceCreated(mHolder);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			// Nulling the field lets onResume and onPostExecute tell that the camera is gone.
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		// Camera.open() returns null when the device has no back-facing camera, so the screen
		// shows a message and closes.
		mCamera = Camera.open();
		if (mCamera == null) {
			Toast.makeText(this, R.string.msg_camera_framework_bug, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		try {
			// A failure here is only logged; the preview is still started.
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mCamera.startPreview();
		// A one-shot callback delivers a single frame and then clears itself, so the next frame
		// arrives only after onPostExecute sets it again.
		mCamera.setOneShotPreviewCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder stops onResume from reopening the camera onto a surface that no
		// longer exists.
		mHolder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The preview size gives the dimensions needed to read the raw frame buffer.
		Camera.Size size = camera.getParameters().getPreviewSize();
		new DecodeTask(size.width, size.height).execute(data);
	}

	/** Decodes one preview frame; a code found is saved as a new record. */
	private final class DecodeTask extends AsyncTask<byte[], Void, Long> {
		private int mWidth, mHeight;

		public DecodeTask(int width, int height) {
			mWidth = width;
			mHeight = height;
		}

		@Override
		protected Long doInBackground(byte[]... params) {
			// Uses the first width×height bytes as the luminance plane and decodes the whole
			// frame, unmirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(params[0], mWidth, mHeight, 0, 0, mWidth, mHeight, false);
			Result result;
			try {
				result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (NotFoundException e) {
				// Null tells onPostExecute that no code was found and another frame is wanted.
				return null;
			} finally {
				// Runs on success and on failure alike.
				mReader.reset();
			}

			// The thumbnail is a scaled-down greyscale image of the frame, kept as PNG bytes in
			// the record.
			Bitmap bitmap = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
					source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

			ResultDatabaseHelper helper = new ResultDatabaseHelper(CaptureActivity.this);
			helper.open();
			long id = helper.insertRecord(mType, result.getText(), out.toByteArray());
			helper.close();
			return id;
		}

		@Override
		protected void onPostExecute(Long id) {
			if (id == null) {
				// If the activity was paused meanwhile, the camera is null and nothing is
				// re-armed; surfaceCreated sets a fresh callback on resume.
				if (mCamera != null) mCamera.setOneShotPreviewCallback(CaptureActivity.this);
				return;
			}
			Intent i = new Intent(CaptureActivity.this, ScanResultActivity.class);
			i.putExtra(ScanResultActivity.PARAM_ID, id.longValue());
			startActivity(i);
			// Finishing keeps Back from returning to the capture screen.
			finish();
		}
	}
}
