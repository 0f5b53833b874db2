/*
 * Lists the saved scans of a single type, newest first, with a non-selectable footer showing the
 * count. The database helper stays open from onCreate until onDestroy. Each onResume and each
 * confirmed delete reruns the query in an AsyncTask and swaps the resulting cursor into the
 * adapter, which closes the previous one. Tapping a row opens its detail by _id. A long press
 * offers delete through a confirmation dialog, and the shot button starts capture for the same
 * type.
 */
package com.drarelor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarelor.zxing.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScanHistoryActivity extends ListActivity {
	private ResultAdapter mAdapter;
	private ResultDatabaseHelper mResultDatabaseHelper;
	/**
	 * Holds 0 (Type.QRCODE) when the intent carries no PARAM_TYPE.
	 */
	private int mType;
	private Handler mHandler = new Handler();
	/**
	 * Set on every context-menu selection so that the dialog, which is built once and then reused,
	 * deletes the row chosen most recently.
	 */
	private long mDeleteId;
	private TextView mTextCount;
	
	public final static String PARAM_TYPE = "param_type";
	/**
	 * Stored as each row view's tag in newView, so bindView reuses the child views without
	 * searching for them again.
	 */
	public static final class ViewHolder {
		public ImageView image;
		public TextView content;
		public TextView time;
		public TextView remark;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_history);
		mType = getIntent().getIntExtra(PARAM_TYPE, 0);
		setupTitle();
		mResultDatabaseHelper = new ResultDatabaseHelper(this);
		mResultDatabaseHelper.open();
		
		ListView list = getListView();
		registerForContextMenu(list);
		
		//footer
		mTextCount = (TextView) getLayoutInflater().inflate(R.layout.text_result_count, list, false);
		// Added before setListAdapter, as older list views require. isSelectable is false, so the
		// count row ignores clicks.
		list.addFooterView(mTextCount, null, false);
		// Starts with no cursor. Rows appear once the query started in onResume finishes.
		mAdapter = new ResultAdapter(this, null);
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.operate_title);
		// Item id 0 is the id that onContextItemSelected maps to the delete dialog.
		menu.add(0, 0, 0, R.string.delete);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
			.setTitle(R.string.sure_to_delete)
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mResultDatabaseHelper.delete(mDeleteId);
					// Reloads so that both the list and the footer count drop the deleted row.
					startQuery();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// info.id comes from getItemId, which is the row's _id.
		mDeleteId = info.id;
		boolean b = false;
		switch (item.getItemId()) {
		case 0:
			showDialog(0);
			b = true;
			break;
		default:
			b= super.onContextItemSelected(item);
			break;
		}
		
		return b;
	}
	
	private void setupTitle() {
		if (mType == ResultDatabaseHelper.Type.BARCODE) {
			findViewById(R.id.title).setBackgroundResource(R.drawable.title_barcode);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, ScanResultActivity.class);
		// id is the _id that getItemId read from the cursor.
		i.putExtra(ScanResultActivity.PARAM_ID, id);
		i.putExtra(PARAM_TYPE, mType);
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Running the query on each resume picks up records added by capture or remarks edited on
		// the detail screens.
		startQuery();
	}
	
	private void startQuery() {
		LoadResultTask task = new LoadResultTask();
		task.execute();
	}
	
	public void onShot(View v) {
		Intent i = new Intent(this, CaptureActivity.class);
		i.putExtra(PARAM_TYPE, mType);
		startActivity(i);
	}
	
	public void onBack(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Detaching the cursor closes it before the helper closes the database it reads from.
		mAdapter.changeCursor(null);
		mResultDatabaseHelper.close();
	}

	private final class LoadResultTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			return mResultDatabaseHelper.queryRecord(mType);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			// changeCursor closes the old cursor and notifies observers, which in turn refreshes
			// the footer count.
			mAdapter.changeCursor(cursor);
		}
	}
	
	private final class ResultAdapter extends CursorAdapter {
		private LayoutInflater mInflater;
		private SimpleDateFormat mFormatter;

		public ResultAdapter(Context context, Cursor c) {
			super(context, c ,false);
			mInflater = getLayoutInflater();
			mFormatter = new SimpleDateFormat("yyyy-MM-dd hh:mm");
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Every data change updates the footer, so the count always tracks the current cursor.
			mTextCount.setText(String.format(getString(R.string.record_count), getCount()));
		}

		@Override
		public Object getItem(int position) {
			// Returns whether the move succeeded rather than row data, and leaves the cursor at
			// that position.
			return getCursor().moveToPosition(position);
		}

		@Override
		public long getItemId(int position) {
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			// In this projection COLUMN_ID (0) is _id.
			return cursor.getLong(ResultDatabaseHelper.COLUMN_ID);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			String content = cursor.getString(ResultDatabaseHelper.COLUMN_CONTENT);
			long time = cursor.getLong(ResultDatabaseHelper.COLUMN_TIME);
			
			holder.content.setText(content);
			holder.time.setText(getPrettyTime(time));
			
			byte[] data = cursor.getBlob(ResultDatabaseHelper.COLUMN_BITMAP);
			// The stored image bytes are decoded again on every bind. decodeByteArray yields null
			// for bytes it cannot decode.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			holder.image.setImageBitmap(bitmap);
			
			holder.remark.setText(cursor.getString(ResultDatabaseHelper.COLUMN_REMARK));
		}

		private String getPrettyTime(long time) {
			return mFormatter.format(new Date(time));
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.list_item_result, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.image_content);
			holder.content = (TextView) view.findViewById(R.id.text_content);
			holder.time = (TextView) view.findViewById(R.id.text_time);
			holder.remark = (TextView) view.findViewById(R.id.text_remark);
			view.setTag(holder);
			
			return view;
		}
	}
}
