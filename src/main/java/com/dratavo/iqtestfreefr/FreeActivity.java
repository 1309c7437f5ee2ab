/*
 * Hosts a five-tab app whose pages, top bar and bottom navigation bar are WebViews loaded from
 * local HTML assets, with the tab pages held in a ViewFlipper. onCreate wires up the views and
 * their first pages through loadInitialObjects, then installs a WebViewClient per view in
 * setWebViewClients. Bottom-bar links switch tabs through selectTab, which also records activePage
 * so the top bar's back link targets the visible tab. The tab clients hand video, mail, phone and
 * login links to other activities, and tabs 3 to 5 share the errorURL and errorInConnection state
 * through checkWebViewConnection to show an offline page and restore the failed URL later.
 */
package com.dratavo.iqtestfreefr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import java.net.URLEncoder;
import java.util.List;

public class FreeActivity extends Activity {
	WebView topBarWebView;
	WebView webview1;
	WebView webview2;
	WebView webview3;
	WebView webview4;
	WebView webview5;
	WebView bottomNavWebView;
	ViewFlipper flipper;
	ViewGroup view1;
 	ViewGroup view2;
 	ViewGroup view3;
 	ViewGroup view4;
 	ViewGroup view5;
 	ViewGroup topBarView;
 	ViewGroup bottomNavView;
 	WebView videoView;
 	/**
 	 * 1-based tab number kept in step with selectTab and getActiveWebView; it starts at 1 because
 	 * the flipper first shows its first child, the home tab.
 	 */
 	int activePage = 1;
 	String errorURL = "";
 	protected static final String YOUTUBE_PLAYLIST_ID =  "F30984048208809F"; 
 	/**
 	 * Shared by every tab that calls checkWebViewConnection, so only one failed URL is pending at
 	 * a time across all views.
 	 */
 	boolean errorInConnection = false;
 	/**
 	 * Alias of this, used by setProgressBar to drive the window's title and progress bar.
 	 */
 	final Activity activity = this;
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, which is why this line
		// comes first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Fills every view field; topBarWebView and the other fields are null until this runs, so
		// the calls below depend on it.
		loadInitialObjects();
		hideStatusBar();
		
		// The home tab is a root page, so the top bar's back button starts hidden.
		topBarWebView.loadUrl("javascript:document.getElementById('buttonLt').style.display='none'");
		
		setWebViewClients();  
	}    
	
	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back allows touches on the main screen again and closes this activity
			if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
				// MainActivity is allowed to take touches again once Back returns to it.
				MainActivity.canTouch = true;
			}
			
			return super.onKeyDown(keyCode, event);
	 }
	 
	public void hideStatusBar(){
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	  
	/**
	 * Any value other than 1 to 4, such as 0 or 6, falls through to the fifth view.
	 */
	public WebView getActiveWebView(int theActivePage){
		WebView myWebview;
		
		if(theActivePage == 1){
			myWebview = webview1;
		}else if(theActivePage == 2){
			myWebview = webview2;
		}else if(theActivePage == 3){
			myWebview = webview3;
		}else if(theActivePage==4){
			myWebview = webview4;
		}else{
			myWebview = webview5;
		}
		
		return myWebview;
	}

	/**
	 * The button is shown first and then hidden again only for the five tab root pages; a matching
	 * URL with a query string still hides it, while any other page in a tab leaves it visible.
	 */
	public void checkHidingOfBackButton(String theUrl){
		topBarWebView.loadUrl("javascript:document.getElementById('buttonLt').style.display=''");
		
		if(theUrl.contains("/android_asset/tab-accueil.html") 
			|| theUrl.contains("/android_asset/tab-testgratuit.html")
			|| theUrl.contains("/android_asset/tab-forum.html")
			|| theUrl.contains("/android_asset/tab-videos.html")
			|| theUrl.contains("/android_asset/tab-contact.html")){
			
			Log.i("activity 2", "url = ok");
			topBarWebView.loadUrl("javascript:document.getElementById('buttonLt').style.display='none'");
		}			
	}
	
	/**
	 * JavaScript is switched on before the load so the asset page's scripts run from the start.
	 */
	public void loadWebPage(WebView myWebView, String myString){
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.loadUrl(myString);
	}
	
	public void loadInitialObjects(){
		flipper = findViewById(R.id.ViewFlipper01);
		view1 = findViewById(R.id.View01);
		view2 = findViewById(R.id.View02);		
		view3 = findViewById(R.id.View03);
		view4 = findViewById(R.id.View04);
        view5 = findViewById(R.id.View05);

        webview1 = findViewById(R.id.webview1);
        webview2 = findViewById(R.id.webview2);
		webview3 = findViewById(R.id.webview3);
		webview4 = findViewById(R.id.webview4);
		webview5 = findViewById(R.id.webview5);
		// videoView is the same object as the videos tab's view, so links loaded into it replace
		// that tab's page without changing the displayed tab.
		videoView = webview4;
		  		
		loadWebPage(webview2, "file:///android_asset/tab-testgratuit.html");
		loadWebPage(webview3, "file:///android_asset/tab-forum.html"); 
		loadWebPage(webview4, "file:///android_asset/tab-videos.html"); 
		loadWebPage(webview5, "file:///android_asset/tab-contact.html");
		
        loadWebPage(webview1, "file:///android_asset/tab-accueil.html"); 
        
		topBarView = findViewById(R.id.TopBarView);
        topBarWebView = findViewById(R.id.topBar);
        loadWebPage(topBarWebView, "file:///android_asset/topBar.html");
        
        bottomNavView = findViewById(R.id.BottomNavView);
        bottomNavWebView = findViewById(R.id.bottomNav);
        loadWebPage(bottomNavWebView, "file:///android_asset/bottom-nav.html"); 
         
        // Only the first two tabs get form saving and disabled zoom; the other views only have the
        // JavaScript setting from loadWebPage.
        WebSettings webSettings;
         
        webSettings = webview2.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);     
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		webSettings = webview1.getSettings();
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);     
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		// Each tab's chrome client sends its page-load progress to the one shared window progress
		// bar.
		webview1.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            	FreeActivity.this.setProgressBar(progress);
            }
        });	
		
		webview2.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            	FreeActivity.this.setProgressBar(progress);
            }
        });
		 
		webview3.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            	FreeActivity.this.setProgressBar(progress);
            }
        });
		
		webview4.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            	FreeActivity.this.setProgressBar(progress);
            }
        });
		
		webview5.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            	FreeActivity.this.setProgressBar(progress);
            }
        });		
		topBarWebView.loadUrl("javascript:document.getElementById('pageTitle').innerHTML='IQ Test'");
	}
	
	/**
	 * WebView progress runs from 0 to 100 and the window progress bar from 0 to 10000, so 45
	 * becomes 4500; the title stays "Loading..." until progress reaches 100.
	 */
	public void setProgressBar(int progress){
		activity.setTitle("Loading...");
        activity.setProgress(progress * 100); 

        if(progress == 100)
            activity.setTitle(R.string.app_name);		
	}
	
	public void setWebViewClients(){
		// Returning true means the navigation bar page never navigates itself; a URL containing
		// "/menuN" selects tab N, and any other link only hides the back button.
		bottomNavWebView.setWebViewClient(new WebViewClient() {
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 
				 topBarWebView.loadUrl("javascript:document.getElementById('buttonLt').style.display='none'");
				 
				if(url.contains("/menu1")){
					selectTab(1);
				}else if(url.contains("/menu2")){
					selectTab(2);
				}else if(url.contains("/menu3")){
					selectTab(3);
				}else if(url.contains("/menu4")){
					selectTab(4);
				}else if(url.contains("/menu5")){
					selectTab(5);
				}	
				
				return true; 
			 }

		});
	  		
	  	topBarWebView.setWebViewClient(new WebViewClient() {
	  		 public boolean shouldOverrideUrlLoading(WebView view, String url) {	  			
				// Every link returns true, so the top bar page itself never navigates.
				if(url.indexOf("mailto") != -1){
					String mailtoString = formatMailTo(url);
					callMailComposer(mailtoString); 
				}else if(url.contains("/back")){
					// activePage decides which tab's history is stepped back.
					getActiveWebView(activePage).loadUrl("javascript:history.back()");
				} 
				return true;
	  		 }

	  	});
	  		  	
		webview1.setWebViewClient(new WebViewClient() { 
	  		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
	  			boolean value;
	  			  
	  			// The video link goes to another activity and reload keeps the home page in place
	  			// of the tapped URL.
	  			if(url.indexOf("www.youtube.com") != -1){
	  				startVideoVND(url);
	  				view.reload();
	  				value = true;
	  			}else{  		
	  				if(url.indexOf("dailymotion.com") != -1){
	  					loadWebPage(videoView,url);
		  			}else if(url.indexOf("/coaching") != -1){				
		  				selectTab(2); 
						// Keeps the bottom bar's highlighted tab in step with the tab switch done
						// in Java.
						bottomNavWebView.loadUrl("javascript:selectTab('tab2')");
		  			}
	  				
	  				checkHidingOfBackButton(url);			
	  		    	
	  				webview1.requestFocus(View.FOCUS_DOWN);
	  				value = false;
	  			} 
	  			
	  			return value;
	  		 }

	  	});
		
		webview2.setWebViewClient(new WebViewClient() { 
	  		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
	  			// Starts as true so that only the last branch lets the WebView load the URL
	  			// itself.
	  			boolean value = true; 
	  			  
	  			Log.i("activity video", "url = " + url);
	  			
	  			if(url.indexOf("www.youtube.com") != -1){
	  				startVideoVND(url);
	  				view.reload(); //this is used to avoid loading the url on the webpage
	  			}else if(url.indexOf("/login") != -1){	  				
	  				// The login link resets every tab's cache before opening MainActivity.
	  				superLogin();
	  			}else if(url.indexOf("mailto") != -1){
	  				String mailtoString = formatMailTo(url);
	  				callMailComposer(mailtoString);
	  			}else if (url.indexOf("tel:") !=-1){
	  				Uri uri = Uri.parse(url);
	  				// ACTION_DIAL opens the dialer with the number filled in; it does not place
	  				// the call.
	  				Intent it = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(it);
	  			}else{  				
	  				checkHidingOfBackButton(url);
	  				value = false;	  				
	  			}
	  			
	  			return value;
	  		 }	  		 
	  	});
		
		webview3.setWebViewClient(new WebViewClient() { 
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 
				// When offline this has already loaded the error page into the view.
				boolean networkExist = checkWebViewConnection(view,url);
				checkHidingOfBackButton(url);
				
				// While offline the link is cancelled, so the error page loaded by the connection
				// check stays.
				return !networkExist;
			 }
		});
		
		webview4.setWebViewClient(new WebViewClient() { 
	  		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
	  			boolean value;
	  			
	  			// The check runs before the link type is examined, so an offline tap loads the
	  			// error page whatever kind of link it was.
	  			boolean networkExist = checkWebViewConnection(view,url);
	  			
	  		
	  			if(url.indexOf("dailymotion.com") != -1){
		  			// Because videoView is this same view, the link loads here, and value later
		  			// also lets the WebView continue.
		  			loadWebPage(videoView,url);
		  		}
	  			
	  			if(url.indexOf("www.youtube.com") != -1){
	  				startVideoVND(url);
	  				view.reload(); //this is used to avoid loading the url on the webpage
	  				value = true;
	  			}else{
	  				checkHidingOfBackButton(url);
	  				// Offline gives true, cancelling the link so the error page stays; online
	  				// gives false and the page loads normally.
	  				value = !networkExist;
	  			}
	  			
	  			return value;
	  		 }
	  	});
		
		webview5.setWebViewClient(new WebViewClient() { 
			 public boolean shouldOverrideUrlLoading(WebView view, String url) {
				 boolean value;
				 
				 Log.i("url", url);
				 
				// Connectivity is checked before the mail and phone branches, so even those links
				// record a failed URL while offline.
				boolean networkExist = checkWebViewConnection(view,url);
				checkHidingOfBackButton(url);			
				
				if(url.indexOf("twitter.com/aujourdhui") != -1){
				}
  			
				if(url.indexOf("mailto") != -1){
					String mailtoString = formatMailTo(url);
					callMailComposer(mailtoString);
					value = true;
				}else if (url.indexOf("tel:") !=-1){
	  				Uri uri = Uri.parse(url);
	  				Intent it = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(it);
					value = true;
	  			}else{
	  				value = !networkExist;
	  			}
				
				return value;
		  	}
	  	});	 	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	 private void startVideoVND(String vnd){
	    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(vnd));
	    	
	    	// Fall back to the in-app player when no activity can handle the video URL
	    	List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);

	    	// The fallback intent is explicit, so it always resolves.
	    	if(list.size() == 0) {
	            i = new Intent(getApplicationContext(), YouTubeVideoActivity.class);
	    	}
	    	
	    	startActivity(i);
	    }


	
	/**
	 * Tabs are 1-based while flipper children are 0-based, so tab 3 shows child 2; each selection
	 * reloads the tab's root page, leaving any page opened inside that tab.
	 */
	public void selectTab(int tab){		
		String title = "";
		
		flipper.setDisplayedChild(tab-1);
		
		switch(tab){
			case 2:
				webview2.loadUrl("file:///android_asset/tab-testgratuit.html"); 
				title = "Test Gratuit";
				break;
			case 3:
				webview3.loadUrl("file:///android_asset/tab-forum.html");
				title = "Forum";
				break;
			case 4:
				webview4.loadUrl("file:///android_asset/tab-videos.html");	
				title = "Videos";
				break;
			case 5:
				webview5.loadUrl("file:///android_asset/tab-contact.html");
				title = "Contactez-nous";
				break;
			// Any tab number other than 2 to 5 loads the home page, but the flipper index above
			// still comes from that number.
			default:
				webview1.loadUrl("file:///android_asset/tab-accueil.html");				
				title = "IQ Test";
			break;
		}
	 		 		
		activePage = tab;
		
		// The title is placed inside a single-quoted JavaScript string, so the titles above hold
		// no single quotes.
		topBarWebView.loadUrl("javascript:document.getElementById('pageTitle').innerHTML='" + title + "'");
	}
	
	public String formatMailTo(String url){
		String mailtoString;
		
		// The whole URL is form-encoded and only the mailto colon, '?', '&' and '=' are restored,
		// so MailTo.parse still sees the query structure while other reserved characters stay
		// escaped; the '+' that stands for a space becomes "%20", which MailTo.parse decodes.
		mailtoString = URLEncoder.encode(url).replace("mailto%3A", "mailto:");
	    mailtoString = mailtoString.replace("%3F", "?"); 
	    mailtoString = mailtoString.replace("%26","&");	 
	    mailtoString = mailtoString.replace("%3D","=");
	    mailtoString = mailtoString.replace("+", "%20");
	    
	    return mailtoString;
	}
	
	
	/**
	 * The parsed recipient, subject and body become extras of an ACTION_SEND intent, and the
	 * chooser lets the user pick the mail app.
	 */
	public void callMailComposer(String mailtoString){
		MailTo mt = MailTo.parse(mailtoString); 
		String mySubject = mt.getSubject(); 
		Log.i("activity email", "mySubject = " + mySubject + " body = " + mt.getBody());
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
		
	public void superLogin(){
		// Passing true removes the disk cache files too, not only the in-memory cache.
		webview1.clearCache(true);
		webview2.clearCache(true);
		webview3.clearCache(true);
		webview4.clearCache(true);
		webview5.clearCache(true);
		
		Intent main = new Intent(FreeActivity.this, MainActivity.class); 
		startActivityForResult(main, 0);		
	}

	/**
	 * errorURL records only the first URL that failed while offline; later failures keep it, and
	 * URLs containing "reconnect" never replace it. Returns whether the network is available.
	 */
	public boolean checkWebViewConnection(WebView webView, String url){
		// For example, an offline tap on page X stores X and shows the error page; the next tap
		// made while online reloads X in that view and clears the flag, whatever URL was tapped.
		boolean networkExist = isNetworkAvailable(this);
		
		if(networkExist){
			if(errorInConnection){
				webView.loadUrl(errorURL);
				errorInConnection = false;
			}
		}else{
			if(url.indexOf("reconnect") == -1 && !errorInConnection){
				errorURL = url;
				errorInConnection = true;
			}
			
			// The error page is loaded on every offline call, even when errorURL was already set.
			loadWebPage(webView,"file:///android_asset/error.html");
		}
		return networkExist;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
		
		// getActiveNetworkInfo returns null when there is no default network, which is reported as
		// unavailable; connecting counts as available.
		return activeNetwork != null && (activeNetwork.isConnected() ||
		activeNetwork.isConnectedOrConnecting());
	}
	
}
