/*
 * Stand-in for the Crashlytics kit, which the registries here do not serve. It is only handed to
 * the Fabric stand-in; no crash is reported.
 */
package com.crashlytics.android;

/**
 * An empty class, unlike the real Crashlytics kit.
 */
public class Crashlytics {
}
