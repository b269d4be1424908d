package com.beldavio.utils;

import com.evvodex.diancanbao.BuildConfig;

/**
 * Writes the app's messages to Android's log under one tag; d() only in debug builds.
 */
public class Log {
	private static final String TAG = "beldavio";

	public static void d(String msg) {
		if (BuildConfig.DEBUG) android.util.Log.d(TAG, msg);
	}

	public static void d1(String msg) {
		android.util.Log.i(TAG, msg);
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, msg);
	}
}
