package ru.rallator.mobile.android;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
