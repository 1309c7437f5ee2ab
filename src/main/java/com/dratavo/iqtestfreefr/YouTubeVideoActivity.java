package com.dratavo.iqtestfreefr;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * In-app player that FreeActivity starts when no installed app handles a YouTube link: it shows
 * the playlist YOUTUBE_PLAYLIST_ID.
 */
public class YouTubeVideoActivity extends Activity {
	WebView playlistView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The WebView is the whole screen, with no layout around it.
		playlistView = new WebView(this);
		setContentView(playlistView);
		// JavaScript is switched on before loadUrl, so the first load already runs with it
		// enabled.
		playlistView.getSettings().setJavaScriptEnabled(true);
		playlistView.loadUrl("https://www.youtube.com/playlist?list=" + FreeActivity.YOUTUBE_PLAYLIST_ID);
	}
}
