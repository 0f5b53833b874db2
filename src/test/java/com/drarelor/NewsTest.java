/*
 * Tests the information pages that load their content from a news server, here a local HTTP stub.
 * serve starts the stub on a free port over a data folder and publishes its address in the
 * drarelor.server system property; tearDown stops it and clears the property, so every test must
 * call serve before tearDown runs. Most tests use the stubs folder; one uses an empty temporary
 * folder, so the stub answers 404 to every request.
 */
package com.drarelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.drarelor.stubs.NewsServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	@Rule
	public TemporaryFolder mEmpty = new TemporaryFolder();
	private HttpServer mServer;

	/** Starts the news server stub on a free port and points the app at it. */
	private String serve(Path root) throws Exception {
		// AsyncTasks run inline, so each server request completes during the click that issued it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, so tests never clash over a fixed one.
		mServer = NewsServer.start(0, root);
		// The port actually bound is read back to build the address the page URLs are checked
		// against.
		String address = "http://127.0.0.1:" + mServer.getAddress().getPort();
		System.setProperty("drarelor.server", address);
		return address;
	}

	@After
	public void tearDown() {
		mServer.stop(0);
		System.clearProperty("drarelor.server");
	}

	private WebActivity page(int type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
		intent.putExtra(WebActivity.PARAM_URL_TYPE, type);
		return AppTest.start(WebActivity.class, intent);
	}

	@Test
	public void infoPagesLoadFromServer() throws Exception {
		String server = serve(Paths.get("stubs"));
		WebActivity sample = page(WebActivity.TYPE_SAMPLE);
		// The page URL is the server address plus /news/show with the page's type number as the
		// query.
		assertEquals(server + "/news/show?type=3", shadowOf((WebView) sample.findViewById(R.id.web)).getLastLoadedUrl());
		// The sample page hides the phone, map and video controls; the about page shows them.
		assertEquals(View.GONE, sample.findViewById(R.id.controller).getVisibility());

		WebActivity about = page(WebActivity.TYPE_ABOUT);
		assertEquals(server + "/news/show?type=8", shadowOf((WebView) about.findViewById(R.id.web)).getLastLoadedUrl());
		assertEquals(R.drawable.title_about, shadowOf(about.findViewById(R.id.title).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, about.findViewById(R.id.controller).getVisibility());
	}

	@Test
	public void phoneDialsCompany() throws Exception {
		serve(Paths.get("stubs"));
		Intent dial = AppTest.click(page(WebActivity.TYPE_ABOUT), R.id.btn_phone);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number comes from the stub's address data, not from the app.
		assertEquals("tel:02800000000", dial.getDataString());
	}

	@Test
	public void mapOpensServerAddress() throws Exception {
		serve(Paths.get("stubs"));
		Intent map = AppTest.click(page(WebActivity.TYPE_ABOUT), R.id.btn_map);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=30.657,104.066(DrareLor)&hl=zh&z=15", map.getDataString());
	}

	@Test
	public void videoLoadsServerAddress() throws Exception {
		serve(Paths.get("stubs"));
		Intent video = AppTest.click(page(WebActivity.TYPE_ABOUT), R.id.btn_vedio);
		WebContentActivity content = AppTest.start(WebContentActivity.class, video);
		// The video URL is whatever the stub's video file holds, so it keeps its fixed port rather
		// than the port chosen for this test.
		assertEquals("http://127.0.0.1:4888/news/play", shadowOf((WebView) content.findViewById(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void noAnswerOpensNoMapAndClosesVideo() throws Exception {
		// The empty folder makes the stub answer 404 to every request.
		serve(mEmpty.getRoot().toPath());
		WebActivity about = page(WebActivity.TYPE_ABOUT);
		// With no address from the server, no map intent is sent.
		assertNull(AppTest.click(about, R.id.btn_map));
		WebContentActivity content = AppTest.start(WebContentActivity.class, AppTest.click(about, R.id.btn_vedio));
		// With no video address, the video screen closes itself at once.
		assertTrue(content.isFinishing());
	}
}
