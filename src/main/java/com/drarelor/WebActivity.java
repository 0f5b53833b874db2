/*
 * Shows a news page from the server, chosen by an integer type passed in the launching intent,
 * under a title image that matches that type. The page loads in a WebView scaled from a 320-pixel
 * layout to the screen width, and the shared progress bar hides once loading finishes. Only the
 * about type reveals a control bar whose handlers dial a phone number, open WebContentActivity, or
 * fetch a location from the server in the background and hand it to a map app as a geo URI.
 */
package com.drarelor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebActivity extends Activity {
    public static final int TYPE_SAMPLE = 3;
    public static final int TYPE_INFO_CENTER = 4;
    public static final int TYPE_PARTNER = 5;
    public static final int TYPE_SERVICE = 6;
    public static final int TYPE_COOPERATE = 7;
    public static final int TYPE_ABOUT = 8;
    
    public static final String PARAM_URL_TYPE = "PARAM_URL_TYPE";
    
    private static final String URL_PREFIX = "/news/show?type=%d";
    
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        
        // The launching intent must carry an extras bundle, because getExtras() is used without a
        // check; within that bundle, a missing type falls back to TYPE_SAMPLE.
        int type = getIntent().getExtras().getInt(PARAM_URL_TYPE, TYPE_SAMPLE);
        setupTitle(type);
        // The control bar holding the phone, video and map buttons is shown only for the about
        // page, so the handlers below are reachable only from there.
        if (type == TYPE_ABOUT) {
            findViewById(R.id.controller).setVisibility(View.VISIBLE);
        }
        
        // mProgress is set before the client and map task that use it can run.
        mProgress = (ProgressBar)findViewById(R.id.progress);
        
        WebView web = (WebView)findViewById(R.id.web);
        // The type goes into the query unchecked, so TYPE_INFO_CENTER requests the server address
        // followed by /news/show?type=4, and any other integer still forms a URL.
        web.loadUrl(getServer() + String.format(URL_PREFIX, type));
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // scale pages laid out for a 320px wide screen to the actual width
        int scale = 100 * metrics.widthPixels/320;
        // On a 480-pixel-wide display, 100*480/320 gives 150, so the page opens at 150%;
        // multiplying before dividing matters, since 300 pixels gives 93 here but 0 if 300/320
        // were taken first.
        web.setInitialScale(scale);
        web.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgress.setVisibility(View.GONE);
            }
            
        });
    }
    
    /** The news server's address: the system property drarelor.server, else the company's server. */
    static String getServer() {
        return System.getProperty("drarelor.server", "http://203.0.113.1:4888");
    }

    /**
     * Any type outside the six constants keeps the about drawable as its background, which differs
     * from the title_about drawable used for TYPE_ABOUT.
     */
    private void setupTitle(int type) {
        View title = findViewById(R.id.title);
        
        int id = R.drawable.about;
        switch(type) {
        case TYPE_SAMPLE:
            id = R.drawable.title_sample;
            break;
        case TYPE_INFO_CENTER:
            id = R.drawable.title_info_center;
            break;
        case TYPE_PARTNER:
            id = R.drawable.title_partner;
            break;
        case TYPE_SERVICE:
            id = R.drawable.title_service;
            break;
        case TYPE_COOPERATE:
            id = R.drawable.title_cooperate;
            break;
        case TYPE_ABOUT:
            id = R.drawable.title_about;
            break;
        }
        title.setBackgroundResource(id);
    }
    
    public void onBack(View v) {
        finish();
    }
    
    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     */
    public void onPhone(View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:02800000000"));
        startActivity(intent);
    }
    
    /**
     * No extras are passed, so WebContentActivity falls back to its video type and fetches the
     * video address from the server.
     */
    public void onVedio(View v) {
        Intent intent = new Intent(this, WebContentActivity.class);
        startActivity(intent);
    }
    
    /**
     * The request runs off the main thread, and the progress bar stays visible from onPreExecute
     * until onPostExecute.
     */
    public void onMap(View v) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                mProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                HttpClient client = new DefaultHttpClient();
                HttpGet request = new HttpGet(getServer() + "/news/address");
                HttpResponse response;
                try {
                    response = client.execute(request);
                    // Only a 200 response yields text; any other status or an exception returns
                    // null, and onPostExecute then does nothing.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        result = EntityUtils.toString(response.getEntity());
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                mProgress.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(result)) {
                    // expected response: "<latitude>||<longitude>||<label>"
                    String[] strs = result.split("\\|\\|");
                    // Exactly three parts are required, so "1.5||2.5||Office" becomes
                    // geo:0,0?q=1.5,2.5(Office)&hl=zh&z=15, while two or four parts open nothing.
                    if (strs.length == 3) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String s = String.format("geo:0,0?q=%s,%s(%s)&hl=zh&z=15", strs[0], strs[1], strs[2]);
                        intent.setData(Uri.parse(s));
                        startActivity(intent);
                    }
                }
            }
        }.execute();

    }
}
