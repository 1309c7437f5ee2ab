/*
 * Robolectric tests for FreeActivity. Each test calls a view's WebViewClient directly through the
 * helpers shared from MainActivityTest, then checks the last URL each WebView was given, the
 * displayed child of the flipper, the activity title, or the next Intent the activity started. The
 * tests cover the five tab pages, the top bar and bottom navigation scripts, how links are routed,
 * the offline error page with its reconnect, the back key, and the loading title.
 */
package com.dratavo.iqtestfreefr;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.dratavo.iqtestfreefr.MainActivityTest.assertMailChooser;
import static com.dratavo.iqtestfreefr.MainActivityTest.follow;
import static com.dratavo.iqtestfreefr.MainActivityTest.setOnline;
import static com.dratavo.iqtestfreefr.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreeActivityTest {
	/**
	 * Some paths under this prefix, such as menu3, back, coaching, login and reconnect, are
	 * followed here as commands for the clients to act on.
	 */
	static final String ASSET = "file:///android_asset/";
	/**
	 * The top bar gets this script when a tab is back on its own asset page. The script hides the
	 * element buttonLt.
	 */
	static final String HIDE_BACK = "javascript:document.getElementById('buttonLt').style.display='none'";
	static final String SHOW_BACK = "javascript:document.getElementById('buttonLt').style.display=''";
	static final String YOUTUBE = "https://www.youtube.com/watch?v=iqtest";
	/**
	 * Built again before every test, so each test starts with the first tab showing.
	 */
	FreeActivity activity;

	@Before
	public void start() {
		// canTouch is static, so it outlives a test. It is reset here so
		// backReArmsMainTouchAndCloses can see the activity set it to true.
		MainActivity.canTouch = false;
		activity = Robolectric.buildActivity(FreeActivity.class).setup().get();
	}

	/**
	 * Each call takes the next Intent off Robolectric's queue of started activities. Two calls in
	 * a row therefore return two different starts, in the order they happened.
	 */
	Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void opensWithFiveTabsTopBarAndBottomNav() {
		assertEquals(ASSET + "tab-accueil.html", shown(activity.webview1));
		assertEquals(ASSET + "tab-testgratuit.html", shown(activity.webview2));
		assertEquals(ASSET + "tab-forum.html", shown(activity.webview3));
		assertEquals(ASSET + "tab-videos.html", shown(activity.webview4));
		assertEquals(ASSET + "tab-contact.html", shown(activity.webview5));
		assertEquals(HIDE_BACK, shown(activity.topBarWebView));
		assertEquals(ASSET + "bottom-nav.html", shown(activity.bottomNavWebView));
		assertEquals(0, activity.flipper.getDisplayedChild());
	}

	@Test
	public void bottomNavSwitchesTab() {
		// menuN shows flipper child N-1. For example, menu3 shows child 2, the forum tab. A true
		// result means the client handled the link itself.
		assertTrue(follow(activity.bottomNavWebView, ASSET + "menu3"));
		assertEquals(2, activity.flipper.getDisplayedChild());
		assertEquals(ASSET + "tab-forum.html", shown(activity.webview3));
		assertEquals("javascript:document.getElementById('pageTitle').innerHTML='Forum'", shown(activity.topBarWebView));

		follow(activity.bottomNavWebView, ASSET + "menu1");
		assertEquals(0, activity.flipper.getDisplayedChild());
		assertEquals("javascript:document.getElementById('pageTitle').innerHTML='IQ Test'", shown(activity.topBarWebView));
	}

	@Test
	public void topBarBackAndBackButtonVisibility() {
		follow(activity.bottomNavWebView, ASSET + "menu3");
		// A real page link inside a tab returns false, so the WebView loads it. The top bar then
		// shows its back button.
		assertFalse(follow(activity.webview3, "https://www.quiz-host.example/iphoneapps/iqtest-and/forum.asp"));
		assertEquals(SHOW_BACK, shown(activity.topBarWebView));

		// The top bar's back command runs history.back() in the tab that is showing, here
		// webview3.
		assertTrue(follow(activity.topBarWebView, ASSET + "back"));
		assertEquals("javascript:history.back()", shown(activity.webview3));
		follow(activity.webview3, ASSET + "tab-forum.html");
		assertEquals(HIDE_BACK, shown(activity.topBarWebView));

		assertTrue(follow(activity.topBarWebView, "mailto:contact@example.com?subject=IQ%20Test"));
		// The expected body is null because this mailto link has no body parameter.
		assertMailChooser(nextStarted(), "contact@example.com", "IQ Test", null);
	}

	@Test
	public void youtubeLinkOpensAppOrInAppPlaylist() {
		// The test package manager knows no app for this link yet. So the in-app player starts,
		// and the tab is reloaded exactly once.
		assertTrue(follow(activity.webview1, YOUTUBE));
		assertEquals(YouTubeVideoActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(1, shadowOf(activity.webview1).getReloadInvocations());
		YouTubeVideoActivity player = Robolectric.buildActivity(YouTubeVideoActivity.class).setup().get();
		assertEquals("https://www.youtube.com/playlist?list=F30984048208809F", shown(player.playlistView));

		ResolveInfo youtubeApp = new ResolveInfo();
		youtubeApp.activityInfo = new ActivityInfo();
		youtubeApp.activityInfo.packageName = "com.example.youtube";
		youtubeApp.activityInfo.name = "Player";
		// Registering a handler for ACTION_VIEW on this URL makes the same link go out as a VIEW
		// intent instead of to the in-app player.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE)), youtubeApp);
		assertTrue(follow(activity.webview4, YOUTUBE));
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(YOUTUBE, view.getDataString());
	}

	@Test
	public void dailymotionLinkLoadsIntoVideosTab() {
		String video = "https://www.dailymotion.com/video/iqtest";
		// The link comes from the first tab, but it is loaded into the videos tab, webview4.
		assertFalse(follow(activity.webview1, video));
		assertEquals(video, shown(activity.webview4));
	}

	@Test
	public void coachingLinkSwitchesToFreeTestTab() {
		// The coaching command moves the flipper to child 1. It also runs selectTab('tab2') so the
		// bottom bar highlights the same tab.
		assertFalse(follow(activity.webview1, ASSET + "coaching"));
		assertEquals(1, activity.flipper.getDisplayedChild());
		assertEquals("javascript:selectTab('tab2')", shown(activity.bottomNavWebView));
	}

	@Test
	public void loginLinkStartsMainActivity() {
		assertTrue(follow(activity.webview2, ASSET + "login"));
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void mailtoAndTelInFreeTestAndContactTabs() {
		assertTrue(follow(activity.webview2, "mailto:test@example.com?subject=Test%20gratuit&body=Bonjour"));
		assertMailChooser(nextStarted(), "test@example.com", "Test gratuit", "Bonjour");
		assertTrue(follow(activity.webview2, "tel:0100000000"));
		assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());

		assertTrue(follow(activity.webview5, "mailto:contact@example.com?subject=IQ%20Test&body=Bonjour"));
		assertMailChooser(nextStarted(), "contact@example.com", "IQ Test", "Bonjour");
		// Spaces that are not percent-encoded must still split into the same subject and body.
		follow(activity.webview5, "mailto:contact@example.com?subject=IQ Test&body=Bon jour");
		assertMailChooser(nextStarted(), "contact@example.com", "IQ Test", "Bon jour");
		assertTrue(follow(activity.webview5, "tel:0100000000"));
		assertEquals("tel:0100000000", nextStarted().getDataString());
	}

	@Test
	public void offlineTabShowsErrorThenReloadsFailedUrl() {
		String forum = "https://www.quiz-host.example/iphoneapps/iqtest-and/forum.asp";
		setOnline(false);
		// While offline, following a page link loads the error page and keeps the failed URL.
		follow(activity.webview3, forum);
		assertEquals(ASSET + "error.html", shown(activity.webview3));
		// A reconnect that is still offline leaves errorURL as the forum link, so a later
		// reconnect can load it.
		follow(activity.webview3, ASSET + "reconnect");
		assertEquals(forum, activity.errorURL);

		setOnline(true);
		follow(activity.webview3, ASSET + "reconnect");
		assertEquals(forum, shown(activity.webview3));
		assertFalse(activity.errorInConnection);
	}

	@Test
	public void backReArmsMainTouchAndCloses() {
		// The DOWN event must be consumed. The UP event then finishes the activity and sets the
		// static canTouch to true, which lets MainActivity react to touches again.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(MainActivity.canTouch);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void progressShowsLoadingUntilDone() {
		// Any progress below 100 sets the title to Loading..., and 100 sets it back to IQ Test.
		shadowOf(activity.webview3).getWebChromeClient().onProgressChanged(activity.webview3, 40);
		assertEquals("Loading...", activity.getTitle().toString());
		shadowOf(activity.webview3).getWebChromeClient().onProgressChanged(activity.webview3, 100);
		assertEquals("IQ Test", activity.getTitle().toString());
	}
}
