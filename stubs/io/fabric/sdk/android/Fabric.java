/*
 * Stand-in for Fabric's SDK, which the registries here do not serve. Crash reporting is a service
 * that is not rebuilt: with() only lets MainActivity start, and nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	/**
	 * Ignores its context and kits and starts nothing, unlike the real Fabric.
	 */
	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
