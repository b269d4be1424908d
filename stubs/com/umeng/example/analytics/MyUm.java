/*
 * Stand-in for the outside analytics code, which is not rebuilt: it records nothing and lets the
 * app run.
 */
package com.umeng.example.analytics;

import android.content.Context;

public class MyUm {
	public static void ac(Context context) {
	}
}
