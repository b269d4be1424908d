package com.beldavio.activity;

import android.app.Activity;

/**
 * The base class of the app's web screens.
 */
public class BaseAactivity extends Activity {
}
