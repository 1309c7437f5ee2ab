/*
 * Shows a full-screen web view that waits five seconds on a splash layout, then loads either a
 * remote registration page or a bundled options menu. It steers navigation by substring checks on
 * each URL. Registration, splash and last-activity flags live in the private "IQTestFR" shared
 * preferences, so they survive restarts; small helper methods read and write them. The URL client
 * handles offline navigation, registration success, back, reconnect, mail and phone links. A touch
 * then opens FreeActivity once registration is done, and the Back key returns to the menu or arms
 * the registration page.
 */
package com.dratavo.iqtestfreefr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.net.URLEncoder;

public class MainActivity extends Activity {
	final Activity activity = this;
	WebView mainView;
	boolean startFreePart = false;
	boolean startAccountPart = false;
	boolean splashPageDone = false;
	boolean isMenuPage = false;
	/**
	 * Holds the first URL blocked while offline; a later reconnect link checks it to decide
	 * whether to go back to the menu.
	 */
	String errorURL = "";
	/**
	 * Stays true from the first blocked URL until a reconnect link, so later blocked URLs do not
	 * overwrite errorURL.
	 */
	boolean errorInConnection = false;
	/**
	 * Set by the Back key while registration is pending; the touch listener then loads the
	 * registration page once and clears it.
	 */
	boolean displayreg = false;
	protected boolean _active = true;
    protected int _splashTime = 5000; // time to display the splash screen in ms
    boolean regPage;
    /**
     * Static, so every instance shares it; it is armed on registration success or when the splash
     * finds "regdone", and the first touch consumes it.
     */
    static boolean canTouch = false;
    Handler handlerSplash;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		
		// Window features must be requested before setContentView, or Android throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.cover);
		// Read before the splash runnable is posted, so splashPageDone decides what that runnable
		// loads.
		checkSplashDisplay();
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mainView = findViewById(R.id.MainView);
		// A zero colour is fully transparent, so the cover layout shows behind the page.
		mainView.setBackgroundColor(0);
		hideStatusBar();
		
		mainView.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("activity", "url = " + url);
				// checkWebViewConnection loads the error page itself when offline, and returning
				// true cancels the requested link; reconnect links are never recorded as errorURL.
				if(checkWebViewConnection() == false){
					if(url.indexOf("reconnect") == -1 && errorInConnection == false){
						errorURL = url;
						errorInConnection = true;
					}
					return true;
				}
				// On success the cache is cleared, the menu is loaded, "regdone" is stored and
				// canTouch is armed, so the next touch opens the free part.
				if(url.indexOf("success.asp") != -1){
					mainView.clearCache(true);
					mainView.loadUrl("file:///android_asset/options-menu.html");
					canTouch = true;
					regPageDisplayed(1);
					return false;
				}
				
				// Each handled branch returns true, so the WebView does not load that link itself.
				if(url.indexOf("/retour") != -1){
					mainView.loadUrl("file:///android_asset/options-menu.html");
					return true;
				}
				else if(url.indexOf("/reconnect") != -1){
					// Only a blocked account page leads back to the menu; otherwise only the flag
					// is cleared, so the next offline URL is recorded again.
					if(errorURL.indexOf("account") != -1){
						mainView.loadUrl("file:///android_asset/options-menu.html");
					}
					errorInConnection = false;
					return true;
				}
				else if(url.indexOf("mailto") != -1){
					String mailtoString = formatMailTo(url);
					callMailComposer(mailtoString);
					return true;
				}
				else if(url.indexOf("tel:") != -1){
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(it);
					return true;
				}
				
				// The followed link leaves the menu, so the next Back shows the menu again.
				isMenuPage = false;
				return false;
				
			}
			
			// Pages started with loadUrl do not pass through shouldOverrideUrlLoading, so success
			// is also detected here.
			public void onPageFinished(WebView view, String url) {
				if(url.indexOf("success.asp") != -1){
					mainView.clearCache(true);
					mainView.loadUrl("file:///android_asset/options-menu.html");
					canTouch = true;
					regPageDisplayed(1);
				}
			}

		});
		WebSettings webSettings = mainView.getSettings();
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		
		mainView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Progress 0–100 is scaled to the window range 0–10000; for example 45 becomes
				// 4500.
				setProgressBar(progress);
			}
		});
		
		mainView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(checkRegPageStatus().equalsIgnoreCase("regdone")){
					// Resetting canTouch after the launch means one success opens FreeActivity
					// once, and later touches do nothing until it is re-armed.
					if(canTouch == true){
						callActivity(2);
						startFreePart = false;
						toNewActivity(2);
						canTouch = false;
					}
				}
				else if(checkRegPageStatus().equalsIgnoreCase("defaultvalue")|| checkRegPageStatus().equalsIgnoreCase("notyetdone")){
					// Without a preceding Back press the touch goes to the page; returning false
					// keeps the event flowing to the WebView.
					if (!displayreg){
						return false;
					}
					mainView.clearCache(true);
					mainView.loadUrl("https://www.quiz-host.example/iphoneapps/iqtest-and/reg.asp");
					displayreg = false;
					isMenuPage = false;
					return false;
				}
				return false;
			}
		});
		
		startSplashThread();
	}

	@Override
	protected void onDestroy() {
		// A splash callback still pending must not run on the destroyed activity.
		handlerSplash.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		Log.i("activity", "onKeyDown");
		// Back while registration is pending ("defaultvalue" or "notyetdone") arms the
		// registration page for the next touch.
		if((checkRegPageStatus().equalsIgnoreCase("defaultvalue")|| checkRegPageStatus().equalsIgnoreCase("notyetdone"))&& (keyCode == KeyEvent.KEYCODE_BACK)){
			displayreg = true;
		}
		// The first Back press away from the menu loads the menu and consumes the key. On the
		// menu, any key resets the splash flag and falls through to default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && !isMenuPage) {
			mainView.loadUrl("file:///android_asset/options-menu.html");
			isMenuPage = true;
			return true;
		}
		else if(isMenuPage){
			splashPageDisplay(false);
		}
		return super.onKeyDown( keyCode, event );
	}
	
	public void displayRegPage(){
		// Only "regdone" loads the menu; any other stored value outside the two pending ones loads
		// nothing.
		if(!checkRegPageStatus().equals("defaultvalue")&& !checkRegPageStatus().equals("notyetdone"))
		{
			if(checkRegPageStatus().equalsIgnoreCase("regdone") == true)
			{
				canTouch = true;
				mainView.loadUrl("file:///android_asset/options-menu.html");
			}
		}
		else{
			mainView.loadUrl("https://www.quiz-host.example/iphoneapps/iqtest-and/reg.asp");
		}
	}
	
	/**
	 * Only 2 starts an activity, with request code 0; other numbers do nothing.
	 */
	public void callActivity(int activityNo){
		switch (activityNo){
			case 2:
			{
				Intent free = new Intent(getApplicationContext(), FreeActivity.class);
				startActivityForResult(free, 0);
			}
		}
	}
	
	public void setProgressBar(int progress) {
		activity.setTitle("Loading...");
		activity.setProgress(progress * 100);
		if (progress == 100) {
			activity.setTitle(R.string.app_name);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return triggers a garbage collection request.
		if (resultCode == RESULT_OK) {
			System.gc();
		}
	}
	
	public void hideStatusBar(){
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	public void toNewActivity(int activity){
		SharedPreferences settings = getSharedPreferences("IQTestFR", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// Both branches store "free", so the stored activity is the same whatever number is
		// passed.
		if(activity==1){
			editor.putString("activity","free");
		}
		else{
			editor.putString("activity", "free");
		}	
		// commit writes to storage before returning.
		editor.commit();
	}
	
	public void regPageDisplayed(int activity) {
		SharedPreferences settings = getSharedPreferences("IQTestFR", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// 1 stores "regdone"; any other number stores "notyetdone".
		if (activity == 1) {
			editor.putString("regpage", "regdone");
		} else {
			editor.putString("regpage", "notyetdone");
		}
		editor.commit();
	}
	
	public String checkRegPageStatus(){
		SharedPreferences prefs = getSharedPreferences("IQTestFR", MODE_PRIVATE);
		// "defaultvalue" means the key was never written; callers treat it like "notyetdone".
		return prefs.getString("regpage", "defaultvalue");
	}
	
	public String checkLastActivity() {
		SharedPreferences prefs = getSharedPreferences("IQTestFR", MODE_PRIVATE);
		return prefs.getString("activity", "defaultvalue");
	}
	
	public void splashPageDisplay(boolean done) {
		SharedPreferences settings = getSharedPreferences("IQTestFR", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		if (done) {
			editor.putString("splashimage", "displayed");
		} else {
			editor.putString("splashimage", "notyetdisplayed");
		}
		editor.commit();
	}
	
	public void checkSplashDisplay(){
		SharedPreferences prefs = getSharedPreferences("IQTestFR", MODE_PRIVATE);
		String value = prefs.getString("splashimage", "defaultvalue");
		// Any value other than "displayed", including a missing key, means the splash has not been
		// shown.
		if("displayed".equals(value)){
			splashPageDone = true;
		}
		else{
			splashPageDone = false;
		}
	}
	
	public void startSplashThread(){
		// Created on the UI thread in onCreate, so the runnable runs on the main thread 5000 ms
		// later.
		handlerSplash = new Handler();
		handlerSplash.postDelayed(new Runnable() {
			@Override
			public void run() {
				// On the first run the splash is marked displayed and the registration page or
				// menu is shown; after that the menu loads directly.
				if (!splashPageDone) {
					mainView.clearCache(true);
					splashPageDisplay(true);
					displayRegPage();
				}
				else{
					mainView.loadUrl("file:///android_asset/options-menu.html");
				}
			}
		}, 5000);
	}
	
	public boolean checkWebViewConnection(){
		if(isNetworkAvailable(getApplicationContext())){
			return true;
		}
		else{
			mainView.loadUrl("file:///android_asset/error.html");
			return false;
		}
		
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connec =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    // no active network at all means offline
	    NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
	    // A network counts as available while still connecting, not only once connected.
	    return activeNetwork != null && (activeNetwork.isConnected() || activeNetwork.isConnectedOrConnecting());
	}
	
	public String formatMailTo(String url){
		return  URLEncoder.encode(url).replace("mailto%3A", "mailto:").replace("%3F", "?").replace("%26", "&").replace("%3D", "=").replace("+", "%20");
	}
	
	public void callMailComposer(String mailtoString){
		// MailTo splits the recipient from the subject and body parameters; a single recipient
		// goes into EXTRA_EMAIL.
		MailTo mt = MailTo.parse(mailtoString);
		String mySubject = mt.getSubject();
		Log.i("activity email", "mySubject = " + mySubject + " body = " + mt.getBody());
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
}
