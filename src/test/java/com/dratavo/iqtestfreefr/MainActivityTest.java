/*
 * Robolectric tests for MainActivity. They cover the splash and first-run registration, touch
 * handing off to FreeActivity, the back key, offline error and reconnect, mail and phone links,
 * and the loading title. State goes through the IQTestFR preferences and the static canTouch. The
 * static helpers follow, shown, setOnline and assertMailChooser are also used by FreeActivityTest.
 */
package com.dratavo.iqtestfreefr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String MENU = "file:///android_asset/options-menu.html";
	static final String REG = "https://www.quiz-host.example/iphoneapps/iqtest-and/reg.asp";
	static final String ACCOUNT = "https://www.quiz-host.example/iphoneapps/iqtest-and/account.asp";
	MainActivity activity;

	/**
	 * canTouch is static and survives between tests, so each test starts it at false.
	 */
	@Before
	public void resetTouch() {
		MainActivity.canTouch = false;
	}

	/**
	 * After setup, this runs main-looper tasks due within 5 seconds. Delayed work, such as loading
	 * the first page after the splash, has then run before anything is asserted.
	 */
	MainActivity startAndWaitSplash() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		return activity;
	}

	/**
	 * The activity must use this same file name and mode for these reads to see its keys regpage,
	 * splashimage and activity.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("IQTestFR", Context.MODE_PRIVATE);
	}

	/**
	 * Calls the client's shouldOverrideUrlLoading without any real page load and returns its
	 * result. True means the app handled the URL itself.
	 */
	static boolean follow(WebView view, String url) {
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Robolectric records every loadUrl call, including javascript: URLs. That is how the tests
	 * check the scripts sent to a view.
	 */
	static String shown(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	/**
	 * Online sets an active connected Wi-Fi network. Offline sets no active network, which the
	 * activities treat as offline.
	 */
	static void setOnline(boolean online) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * A null body means the mail Intent must carry no EXTRA_TEXT at all.
	 */
	static void assertMailChooser(Intent chooser, String to, String subject, String body) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {to}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Sends only an ACTION_DOWN at (10,10), with down time and event time both 0.
	 */
	void touch() {
		activity.mainView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	boolean pressBack() {
		return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void firstRunShowsRegistrationThenLaterRunsShowMenu() {
		// This is a first run with empty preferences, so the registration page shows and the
		// splash is recorded as displayed.
		startAndWaitSplash();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(REG, shown(activity.mainView));
		assertEquals("displayed", prefs().getString("splashimage", null));

		// A second build within the same test keeps the preferences. The menu appears, but
		// canTouch stays false until registration succeeds.
		startAndWaitSplash();
		assertEquals(MENU, shown(activity.mainView));
		assertFalse(MainActivity.canTouch);
	}

	@Test
	public void successPageCompletesRegistration() {
		startAndWaitSplash();
		// The success page returns false yet swaps in the menu. It stores regdone and sets
		// canTouch.
		assertFalse(follow(activity.mainView, "https://www.quiz-host.example/iphoneapps/iqtest-and/success.asp"));
		assertEquals(MENU, shown(activity.mainView));
		assertEquals("regdone", prefs().getString("regpage", null));
		assertTrue(MainActivity.canTouch);
	}

	@Test
	public void registeredTouchOpensFreeActivityOnce() {
		// Stores the value the success page writes, so the activity starts as if registration had
		// already happened.
		prefs().edit().putString("regpage", "regdone").commit();
		startAndWaitSplash();
		assertEquals(MENU, shown(activity.mainView));

		touch();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FreeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("free", prefs().getString("activity", null));
		// The first touch starts FreeActivity and stores free under activity. A second touch
		// starts nothing.
		touch();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backShowsMenuThenResetsSplashFlag() {
		prefs().edit().putString("regpage", "regdone").commit();
		startAndWaitSplash();
		activity.mainView.loadUrl(ACCOUNT);
		// Back from a site page is consumed and shows the menu, and the splash flag stays
		// displayed.
		assertTrue(pressBack());
		assertEquals(MENU, shown(activity.mainView));
		assertEquals("displayed", prefs().getString("splashimage", null));

		assertFalse(follow(activity.mainView, ACCOUNT));
		assertTrue(pressBack());
		assertEquals(MENU, shown(activity.mainView));
		assertEquals("displayed", prefs().getString("splashimage", null));

		// Back while the menu itself is showing resets the splash flag, so the next launch shows
		// the splash again.
		pressBack();
		assertEquals("notyetdisplayed", prefs().getString("splashimage", null));
	}

	@Test
	public void backBeforeRegistrationMakesTouchReloadRegistration() {
		startAndWaitSplash();
		// Back before registration shows the menu. A touch there then reloads the registration
		// page instead of starting FreeActivity.
		assertTrue(pressBack());
		assertEquals(MENU, shown(activity.mainView));
		touch();
		assertEquals(REG, shown(activity.mainView));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void offlineShowsErrorAndReconnectBringsMenuBackForAccount() {
		startAndWaitSplash();
		setOnline(false);
		assertTrue(follow(activity.mainView, ACCOUNT));
		assertEquals("file:///android_asset/error.html", shown(activity.mainView));
		// A second link while offline still returns true but leaves errorURL at the first failed
		// URL.
		assertTrue(follow(activity.mainView, "https://www.quiz-host.example/forum.asp"));
		assertEquals(ACCOUNT, activity.errorURL);

		setOnline(true);
		// If the failed URL was the account page, reconnecting shows the menu instead of reloading
		// it.
		assertTrue(follow(activity.mainView, "file:///android_asset/reconnect"));
		assertEquals(MENU, shown(activity.mainView));

		setOnline(false);
		follow(activity.mainView, "https://www.quiz-host.example/forum.asp");
		setOnline(true);
		follow(activity.mainView, "file:///android_asset/reconnect");
		// Here reconnect shows the error page again, even though the network is back.
		assertEquals("file:///android_asset/error.html", shown(activity.mainView));

		// A retour link from the error page returns to the menu.
		follow(activity.mainView, "https://www.quiz-host.example/retour");
		assertEquals(MENU, shown(activity.mainView));
	}

	@Test
	public void mailtoAndTelLinksOpenMailAndDialer() {
		startAndWaitSplash();
		assertTrue(follow(activity.mainView, "mailto:contact@example.com?subject=IQ%20Test&body=Bonjour"));
		assertMailChooser(shadowOf(activity).getNextStartedActivity(), "contact@example.com", "IQ Test", "Bonjour");
		// As in FreeActivityTest, unencoded spaces must still parse into the same subject and
		// body.
		follow(activity.mainView, "mailto:contact@example.com?subject=IQ Test&body=Bon jour");
		assertMailChooser(shadowOf(activity).getNextStartedActivity(), "contact@example.com", "IQ Test", "Bon jour");

		assertTrue(follow(activity.mainView, "tel:0100000000"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0100000000", dial.getDataString());
	}

	@Test
	public void progressShowsLoadingUntilDone() {
		startAndWaitSplash();
		// Progress 40 shows Loading..., and 100 restores IQ Test.
		shadowOf(activity.mainView).getWebChromeClient().onProgressChanged(activity.mainView, 40);
		assertEquals("Loading...", activity.getTitle().toString());
		shadowOf(activity.mainView).getWebChromeClient().onProgressChanged(activity.mainView, 100);
		assertEquals("IQ Test", activity.getTitle().toString());
	}
}
