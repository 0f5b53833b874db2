/*
 * Home screen whose handlers each open another screen. The two scan handlers open the history
 * list, for QR codes or for barcodes. The rest open WebActivity and differ only in the TYPE_
 * constant they pass under PARAM_URL_TYPE.
 */
package com.drarelor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class DrareLorActivity extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }
    
    public void onQr(View v){
    	// No type extra is added here, so ScanHistoryActivity falls back to its default of 0,
    	// which equals Type.QRCODE.
    	Intent i = new Intent(this, ScanHistoryActivity.class);
    	startActivity(i);
    }
    
    public void onBarcode(View v){
    	Intent i = new Intent(this, ScanHistoryActivity.class);
    	// Passes Type.BARCODE (1), which the history screen uses both to filter rows and to switch
    	// its title background.
    	i.putExtra(ScanHistoryActivity.PARAM_TYPE, ResultDatabaseHelper.Type.BARCODE);
    	startActivity(i);

    }
    
    public void onSample(View v){
    	Intent i = new Intent(this, WebActivity.class);
    	i.putExtra(WebActivity.PARAM_URL_TYPE, WebActivity.TYPE_SAMPLE);
    	startActivity(i);
    }
    
    public void onCenter(View v){ 
    	Intent i = new Intent(this, WebActivity.class);
    	i.putExtra(WebActivity.PARAM_URL_TYPE, WebActivity.TYPE_INFO_CENTER);
    	startActivity(i);  	
    }
    
    public void onPartner(View v){
    	Intent i = new Intent(this, WebActivity.class);
    	i.putExtra(WebActivity.PARAM_URL_TYPE, WebActivity.TYPE_PARTNER);
    	startActivity(i);
    }
    
    public void onService(View v){  	
    	Intent i = new Intent(this, WebActivity.class);
    	i.putExtra(WebActivity.PARAM_URL_TYPE, WebActivity.TYPE_SERVICE);
    	startActivity(i);
    }
    
    public void onJoinUs(View v){
    	Intent i = new Intent(this, WebActivity.class);
    	i.putExtra(WebActivity.PARAM_URL_TYPE, WebActivity.TYPE_COOPERATE);
    	startActivity(i);
    }
    
    public void onAbout(View v){
    	Intent i = new Intent(this, WebActivity.class);
    	i.putExtra(WebActivity.PARAM_URL_TYPE, WebActivity.TYPE_ABOUT);
    	startActivity(i);
    }
}
