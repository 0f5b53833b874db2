/*
 * Shows one saved scan — image, text and remark — read by id once in onCreate. The result label
 * and action button depend on the record type and content. For a QR http(s) link the button opens
 * the link; for a barcode it opens a web search for the content; for other QR content it is
 * hidden. Remark edits go through SetDetailActivity and come back in onActivityResult, which
 * updates the shown remark without re-reading the database.
 */
package com.drarelor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ScanResultActivity extends Activity {
	public final static String PARAM_ID = "PARAM_ID";
	private int mType;
	private String mContent;
	private TextView mRemarkTextView;
	private String mRemark;
	private long mRecordId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_result);
		// The id is the record _id passed from the history list.
		long id = getIntent().getExtras().getLong(PARAM_ID);
		mRecordId = id;
		
		ResultDatabaseHelper helper = new ResultDatabaseHelper(this);
		helper.open();
		Cursor cursor = helper.queryRecord(id);
		cursor.moveToFirst();
		String content = cursor.getString(ResultDatabaseHelper.COLUMN_CONTENT);
		mContent = content;
		byte[] data = cursor.getBlob(ResultDatabaseHelper.COLUMN_BITMAP);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// In the queryRecord(long) projection, column 0 is type, while columns 1..4 sit at the
		// same positions as in the list query.
		mType = cursor.getInt(ResultDatabaseHelper.COLUMN_TYPE);
		mRemark = cursor.getString(ResultDatabaseHelper.COLUMN_REMARK);
		// All needed values are copied out first, so the cursor and database can be closed
		// immediately.
		cursor.close();
		helper.close();
		
		setupTitle();
		
		ImageView img = (ImageView) findViewById(R.id.image_result);
		img.setImageBitmap(bitmap);
		
		TextView textContent = (TextView) findViewById(R.id.text_result);
		textContent.setText(content);
		TextView type = (TextView) findViewById(R.id.text_type);
		Button actionBtn = (Button) findViewById(R.id.btn_action);
		TextView result = (TextView) findViewById(R.id.text_success);
		mRemarkTextView = (TextView) findViewById(R.id.text_remark);
		mRemarkTextView.setText(mRemark);
		if (mType == ResultDatabaseHelper.Type.QRCODE) {
			result.setText(R.string.qr_scan_success);
			if (content.startsWith("http://") || content.startsWith("https://")) {
				type.setText(R.string.website);
				actionBtn.setVisibility(View.VISIBLE);
				actionBtn.setText(R.string.goto_web);
			} else {
				type.setText(R.string.content);
				actionBtn.setVisibility(View.GONE);
			}
		} else {
			result.setText(R.string.barcode_scan_success);
			type.setText(R.string.content);
			actionBtn.setVisibility(View.VISIBLE);
			actionBtn.setText(R.string.search_result);
		}
	}
	
	private void setupTitle() {
		if (mType == ResultDatabaseHelper.Type.BARCODE) {
			findViewById(R.id.title).setBackgroundResource(R.drawable.title_barcode);
		}
	}
	
	public void onBack(View v) {
		finish();
	}
	
	public void onAction(View v) {
		try {
			String url;
			if (mType == ResultDatabaseHelper.Type.BARCODE) {
				// URLEncoder applies UTF-8 form encoding, so "a b" becomes "a+b" in the search
				// query.
				url = String.format("http://www.baidu.com/s?wd=%s",URLEncoder.encode(mContent, "utf-8"));
			} else {
				url = mContent;
			}
			
			Intent i = new Intent(this, WebContentActivity.class);
			i.putExtra(WebContentActivity.PARAM_TYPE, WebContentActivity.TYPE_URL);
			i.putExtra(WebContentActivity.PARAM_URL, url);
			startActivity(i);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
	}
	
	public void onSetupDetail(View v) {
		Intent i = new Intent(this, SetDetailActivity.class);
		i.putExtra(SetDetailActivity.PARAM_RECORD_ID, mRecordId);
		i.putExtra(SetDetailActivity.PARAM_RECORD_REMARK, mRemark);
		// onActivityResult ignores the request code, because this is the only activity started for
		// a result here.
		startActivityForResult(i, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Back or cancel yields RESULT_CANCELED, which keeps the current remark.
		if (resultCode == RESULT_OK) {
			mRemark = data.getExtras().getString(SetDetailActivity.PARAM_RECORD_REMARK);
			mRemarkTextView.setText(mRemark);
		}
	}
}
