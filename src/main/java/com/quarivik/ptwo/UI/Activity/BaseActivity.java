package com.quarivik.ptwo.UI.Activity;

import android.app.Activity;

/**
 * The base of the app's screens that extend it.
 */
public class BaseActivity extends Activity {
}
