package com.quarivik.ptwo.UI.Activity;

import android.app.Activity;

/**
 * A setting page opened from its row of SettingActivity; its title is the row's label (manifest).
 */
public class WlanRenameActivity extends Activity {
}
