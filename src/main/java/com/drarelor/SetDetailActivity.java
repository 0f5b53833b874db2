/*
 * Edits the remark of one record: the field is prefilled from the intent, and onSave writes the
 * text to the database, returns it as a RESULT_OK extra and closes the screen.
 */
package com.drarelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class SetDetailActivity extends Activity {
	public final static String PARAM_RECORD_ID = "PARAM_RECORD_ID";
	public final static String PARAM_RECORD_REMARK = "PARAM_RECORD_REMARK";
	private long mRecordId;
	private EditText mEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_detail);
		
		mEdit = (EditText) findViewById(R.id.edit_content);
		
		mRecordId = getIntent().getLongExtra(PARAM_RECORD_ID, 0);
		// An id of 0 counts as missing, since AUTOINCREMENT ids start at 1. finish() does not
		// return from onCreate, so the steps below still run.
		if (mRecordId == 0) {
			Toast.makeText(this, "the record is NULL", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		String text = getIntent().getStringExtra(PARAM_RECORD_REMARK);
		mEdit.setText(text);
	}

	public void onSave(View v) {
		String remark = mEdit.getText().toString();
		ResultDatabaseHelper helper = new ResultDatabaseHelper(this);
		helper.open();
		helper.updateRecordRemark(mRecordId, remark);
		helper.close();
		
		Intent intent = new Intent();
		intent.putExtra(PARAM_RECORD_REMARK, remark);
		// Returning the text lets the caller show the new remark without querying the database
		// again.
		setResult(RESULT_OK, intent);
		finish();
	}

}
