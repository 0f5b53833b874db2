/*
 * Shows a web page in a WebView with JavaScript, plugins and zoom enabled. The page is either a
 * URL passed in the intent or, by default, a video page whose address LoadUrlTask first fetches
 * from the news server. Page start and finish callbacks toggle the progress bar and re-enable the
 * prev and next buttons from the WebView history, and those buttons step through that history.
 * mUrl starts as the intent's URL and is replaced by the fetched address; the browser button opens
 * it.
 */
package com.drarelor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebContentActivity extends Activity {
    public static final int TYPE_VEDIO = 0;
    public static final int TYPE_URL = 1;
    
    public static final String PARAM_TYPE = "PARAM_TYPE";
    public static final String PARAM_URL = "PARAM_URL";
    
    private LoadUrlTask mTask;
    
    private int mType;
    private String mUrl;
    private WebView mWeb;
    private ProgressBar mProgress;
    private Button mPrev, mNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_content);
        
        // Intents without this extra, such as the one from WebActivity.onVedio, get the video
        // type.
        mType = getIntent().getIntExtra(PARAM_TYPE, TYPE_VEDIO);
        mUrl = getIntent().getStringExtra(PARAM_URL);
        
        mProgress = (ProgressBar)findViewById(R.id.progress);
        mWeb = (WebView)findViewById(R.id.web);
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.getSettings().setPluginsEnabled(true);
        mWeb.getSettings().setSupportZoom(true);
        mWeb.getSettings().setBuiltInZoomControls(true);
        // Both callbacks use mNext and mPrev, which are looked up only at the end of onCreate, so
        // they depend on page events arriving after onCreate returns.
        mWeb.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgress.setVisibility(View.GONE);
                checkPrevAndNext();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgress.setVisibility(View.VISIBLE);
                checkPrevAndNext();
            }
        });

        // Any type other than these two loads nothing.
        switch(mType) {
        case TYPE_VEDIO:
            loadVedio();
            break;
        case TYPE_URL:
            mWeb.loadUrl(mUrl);
            break;
        }
        
        mNext = (Button)findViewById(R.id.btn_next);
        mPrev = (Button)findViewById(R.id.btn_prev);
    }
    
    /**
     * Runs at every page start and finish, so the buttons follow the WebView's back and forward
     * history.
     */
    private void checkPrevAndNext() {
        mNext.setEnabled(mWeb.canGoForward());
        mPrev.setEnabled(mWeb.canGoBack());
    }
    
    private void loadVedio() {
        // The task is kept so onDestroy can cancel it.
        mTask = new LoadUrlTask();
        mTask.execute(WebActivity.getServer() + "/news/video");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(false) lets a running request finish but marks the task cancelled, so its result
        // cannot load a page into, or finish, a destroyed activity.
        if (mTask != null) mTask.cancel(false);
    }
    
    public void onBack(View v) {
        finish();
    }
    
    public void onPrev(View v) {
        mWeb.goBack();
    }
    
    public void onNext(View v) {
        mWeb.goForward();
    }
    
    /**
     * Links followed inside the WebView do not change mUrl, so this opens the first page; before
     * the video address arrives, mUrl may be empty and nothing happens.
     */
    public void onBrowser(View v) {
        if (!TextUtils.isEmpty(mUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mUrl));
            startActivity(intent);
        }
    }

    /** Fetches the address of the page to show, then loads it in the web view. */
    private final class LoadUrlTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            HttpClient client = new DefaultHttpClient();
            // execute must be given exactly one argument, the address to request.
            HttpGet request = new HttpGet(params[0]);
            HttpResponse response;
            try {
                response = client.execute(request);
                if (response.getStatusLine().getStatusCode() == 200) {
                    result = EntityUtils.toString(response.getEntity());
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Releases the client's connections on success, on a non-200 status and on
                // exceptions alike.
                client.getConnectionManager().shutdown();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isCancelled()) {
                // A null or empty body, from a network error or a non-200 status, closes the
                // activity rather than leaving a blank page.
                if (TextUtils.isEmpty(result)) finish();
                else {
                    mUrl = result;
                    // The load started next makes onPageStarted show the progress bar again.
                    mProgress.setVisibility(View.GONE);
                    mWeb.loadUrl(result);
                }
            }
        }
        
    }
}
