package com.dratavo.iqtestfreefr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the launcher does, lets the splash pass and prints the page
 * that the main WebView then shows. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is read from the manifest's launch intent, so this starts whichever activity
		// is declared as launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Five seconds of main-looper time lets the splash delay run out before the URL is read.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// The cast throws ClassCastException if the launcher is not MainActivity.
		System.out.println("MainView shows " + shadowOf(((MainActivity) activity).mainView).getLastLoadedUrl());
	}
}
