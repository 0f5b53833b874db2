/*
 * Robolectric tests that drive the app's screens through the intents they send and check the
 * database rows behind them. setUp makes AsyncTasks run inline, so database work is done before
 * each assertion. insert writes a record the way a scan does, advancing the shadow clock one
 * minute per record, so stored times differ and newest-first order is fixed. start builds an
 * activity and drains the main looper; click performs a click, drains the looper and returns the
 * next intent the activity started, or null if it started none; menu reaches a screen from the
 * launcher activity.
 */
package com.drarelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// With an inline executor, doInBackground runs at once; onPostExecute still waits for the
		// main looper, which idle drains.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Inserts a record as a scan makes it, a minute after the one before. */
	static long insert(Context context, int type, String content) {
		// Without the advance, records inserted in one test could share a timestamp and their
		// newest-first order would not be fixed.
		ShadowSystemClock.advanceBy(1, TimeUnit.MINUTES);
		// A 2×2 bitmap is enough to give each record a valid PNG thumbnail.
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		ResultDatabaseHelper helper = new ResultDatabaseHelper(context);
		helper.open();
		long id = helper.insertRecord(type, content, out.toByteArray());
		helper.close();
		return id;
	}

	static void idle() {
		// Runs every task queued on the paused main looper, such as posted clicks and
		// onPostExecute calls.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
		// Robolectric records started intents instead of launching them, so callers start the
		// target screen themselves from this intent.
		return shadowOf(activity).getNextStartedActivity();
	}

	private Intent menu(int id) {
		// The launch intent is resolved from the manifest, as the home screen would resolve it.
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage("com.drarelor");
		return click(start(DrareLorActivity.class, launch), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void mainMenu() {
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage("com.drarelor");
		assertEquals(DrareLorActivity.class.getName(), launch.getComponent().getClassName());
		DrareLorActivity main = start(DrareLorActivity.class, launch);

		Intent qr = click(main, R.id.image_qrcode);
		assertEquals(ScanHistoryActivity.class.getName(), qr.getComponent().getClassName());
		assertEquals(ResultDatabaseHelper.Type.QRCODE, qr.getIntExtra(ScanHistoryActivity.PARAM_TYPE, 0));
		Intent barcode = click(main, R.id.image_barcode);
		assertEquals(ScanHistoryActivity.class.getName(), barcode.getComponent().getClassName());
		assertEquals(ResultDatabaseHelper.Type.BARCODE, barcode.getIntExtra(ScanHistoryActivity.PARAM_TYPE, -1));

		int[] pages = {R.id.image_case, R.id.image_center, R.id.image_partner, R.id.image_service,
				R.id.image_join_us, R.id.image_about};
		for (int i = 0; i < pages.length; i++) {
			Intent page = click(main, pages[i]);
			assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
			// Page types are expected to run on from TYPE_SAMPLE in button order; for example
			// image_service, at i = 3, must send TYPE_SAMPLE + 3.
			assertEquals(WebActivity.TYPE_SAMPLE + i, page.getIntExtra(WebActivity.PARAM_URL_TYPE, -1));
		}
	}

	@Test
	public void historyListsRecordsOfItsTypeNewestFirstAndOpensOne() {
		long older = insert(mContext, ResultDatabaseHelper.Type.BARCODE, "6901234567892");
		long newer = insert(mContext, ResultDatabaseHelper.Type.BARCODE, "9787111213826");
		// A record of the other type, which must not appear in the barcode list.
		insert(mContext, ResultDatabaseHelper.Type.QRCODE, "not a barcode");

		ScanHistoryActivity history = start(ScanHistoryActivity.class, menu(R.id.image_barcode));
		assertEquals(R.drawable.title_barcode, shadowOf(history.findViewById(R.id.title).getBackground()).getCreatedFromResId());
		ListView list = history.getListView();
		ListAdapter adapter = list.getAdapter();
		// Three rows: the two barcode records plus a footer row with the count.
		assertEquals(3, adapter.getCount());
		View first = adapter.getView(0, null, list);
		// The second barcode was inserted a minute later, so it comes first.
		assertEquals("9787111213826", text(first, R.id.text_content));
		assertEquals(newer, adapter.getItemId(0));
		assertEquals(older, adapter.getItemId(1));
		// The footer is a plain TextView, not a record row.
		assertEquals("2 records", ((TextView) adapter.getView(2, null, list)).getText().toString());

		// Passes the row id as the list would, which the history screen forwards as PARAM_ID.
		list.performItemClick(first, 0, newer);
		Intent result = shadowOf(history).getNextStartedActivity();
		assertEquals(ScanResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals(newer, result.getLongExtra(ScanResultActivity.PARAM_ID, 0));
	}

	@Test
	public void deleteFromContextMenuAfterConfirmOnly() {
		insert(mContext, ResultDatabaseHelper.Type.QRCODE, "keep");
		insert(mContext, ResultDatabaseHelper.Type.QRCODE, "delete me");
		ScanHistoryActivity history = start(ScanHistoryActivity.class, menu(R.id.image_qrcode));
		ListView list = history.getListView();

		// The first pass cancels, which must leave the row in place; the second confirms and
		// deletes it.
		for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
			// Row 0 is "delete me", the newer of the two records.
			list.getChildAt(0).performLongClick();
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Delete", shadowOf(menu).getAdapter().getItem(0).toString());
			// Picking Delete opens a confirmation dialog, which becomes the latest dialog.
			shadowOf(menu).clickOnItem(0);
			idle();
			ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
			idle();
		}
		// Two rows remain: "keep" and the footer.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("keep", text(list.getAdapter().getView(0, null, list), R.id.text_content));
		assertEquals("1 records", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
	}

	@Test
	public void resultActionsFollowTypeAndContent() {
		Intent intent = new Intent(mContext, ScanResultActivity.class);
		// Content starting with a URL scheme is expected to be shown as a website and opened
		// inside the app.
		intent.putExtra(ScanResultActivity.PARAM_ID, insert(mContext, ResultDatabaseHelper.Type.QRCODE, "https://drarelor.com/a"));
		ScanResultActivity web = start(ScanResultActivity.class, intent);
		assertEquals("QR code scan success", text(web.getWindow().getDecorView(), R.id.text_success));
		assertEquals("Website", text(web.getWindow().getDecorView(), R.id.text_type));
		Intent open = click(web, R.id.btn_action);
		assertEquals(WebContentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(WebContentActivity.TYPE_URL, open.getIntExtra(WebContentActivity.PARAM_TYPE, -1));
		assertEquals("https://drarelor.com/a", open.getStringExtra(WebContentActivity.PARAM_URL));

		// The same intent is reused with its record id replaced.
		intent.putExtra(ScanResultActivity.PARAM_ID, insert(mContext, ResultDatabaseHelper.Type.QRCODE, "plain text"));
		ScanResultActivity plain = start(ScanResultActivity.class, intent);
		assertEquals("plain text", text(plain.getWindow().getDecorView(), R.id.text_result));
		// Plain text offers no action, so the button is hidden.
		assertEquals(View.GONE, plain.findViewById(R.id.btn_action).getVisibility());

		// Barcode content becomes a search query; the space in "69 01" is expected as "+" in the
		// URL.
		intent.putExtra(ScanResultActivity.PARAM_ID, insert(mContext, ResultDatabaseHelper.Type.BARCODE, "69 01"));
		ScanResultActivity barcode = start(ScanResultActivity.class, intent);
		assertEquals("Barcode scan success", text(barcode.getWindow().getDecorView(), R.id.text_success));
		assertEquals("Search", text(barcode.getWindow().getDecorView(), R.id.btn_action));
		assertEquals("http://www.baidu.com/s?wd=69+01",
				click(barcode, R.id.btn_action).getStringExtra(WebContentActivity.PARAM_URL));
	}

	@Test
	public void remarkIsSavedAndShown() {
		long id = insert(mContext, ResultDatabaseHelper.Type.QRCODE, "remarked");
		Intent intent = new Intent(mContext, ScanResultActivity.class);
		intent.putExtra(ScanResultActivity.PARAM_ID, id);
		ScanResultActivity result = start(ScanResultActivity.class, intent);

		// The returned intent is started by hand, since clicks only record intents.
		Intent setup = click(result, R.id.btn_setup);
		SetDetailActivity detail = start(SetDetailActivity.class, setup);
		((TextView) detail.findViewById(R.id.edit_content)).setText("my note");
		ArrayList<View> save = new ArrayList<View>();
		// The save button is found by its label.
		detail.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
		save.get(0).performClick();
		assertTrue(detail.isFinishing());

		// Hands the detail screen's result to the result screen as the system would on return.
		shadowOf(result).receiveResult(setup,
				shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals("my note", text(result.getWindow().getDecorView(), R.id.text_remark));
		ResultDatabaseHelper helper = new ResultDatabaseHelper(mContext);
		helper.open();
		Cursor cursor = helper.queryRecord(id);
		cursor.moveToFirst();
		// Checks that the remark reached the database, not only the screen.
		assertEquals("my note", cursor.getString(ResultDatabaseHelper.COLUMN_REMARK));
		cursor.close();
		helper.close();
	}

	@Test
	public void remarkWithoutRecordCloses() {
		// No record id in the intent, so the screen has nothing to annotate.
		SetDetailActivity detail = start(SetDetailActivity.class, new Intent(mContext, SetDetailActivity.class));
		assertEquals("the record is NULL", ShadowToast.getTextOfLatestToast());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void webBrowsing() {
		Intent intent = new Intent(mContext, WebContentActivity.class);
		intent.putExtra(WebContentActivity.PARAM_TYPE, WebContentActivity.TYPE_URL);
		intent.putExtra(WebContentActivity.PARAM_URL, "https://drarelor.com/b");
		WebContentActivity content = start(WebContentActivity.class, intent);
		WebView web = (WebView) content.findViewById(R.id.web);
		assertEquals("https://drarelor.com/b", shadowOf(web).getLastLoadedUrl());

		// Two history entries give the WebView somewhere to go back and forward to.
		shadowOf(web).pushEntryToHistory("https://drarelor.com/b");
		shadowOf(web).pushEntryToHistory("https://drarelor.com/c");
		// Back and forward move within the WebView and start no activity, so no intent is
		// expected.
		assertNull(click(content, R.id.btn_prev));
		assertNull(click(content, R.id.btn_next));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		Intent browser = click(content, R.id.btn_browser);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://drarelor.com/b", browser.getDataString());
		// The back button leaves the screen, unlike btn_prev.
		click(content, R.id.btn_back);
		assertTrue(content.isFinishing());
	}

	@Test
	public void upgradeFromVersionOneKeepsRecordsAndAddsRemark() {
		// Builds the version-1 schema by hand, without a remark column; opening the helper
		// afterwards triggers its upgrade.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(mContext.getDatabasePath("drarelor.db"), null);
		old.execSQL("CREATE TABLE record (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, content TEXT, time INTEGER, bitmap BLOB)");
		old.execSQL("INSERT INTO record (type, content, time, bitmap) VALUES (0, 'old scan', 1, x'00')");
		old.setVersion(1);
		old.close();

		ResultDatabaseHelper helper = new ResultDatabaseHelper(mContext);
		helper.open();
		// Row id 1 is the first AUTOINCREMENT row, the one inserted above; a remark can be stored
		// only if the upgrade added the column.
		helper.updateRecordRemark(1, "after upgrade");
		Cursor cursor = helper.queryRecord(ResultDatabaseHelper.Type.QRCODE);
		assertEquals(1, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("old scan", cursor.getString(ResultDatabaseHelper.COLUMN_CONTENT));
		assertEquals("after upgrade", cursor.getString(ResultDatabaseHelper.COLUMN_REMARK));
		cursor.close();
		helper.close();
	}
}
