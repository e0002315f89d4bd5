/*
 * Shows a platform Toast with the given text and duration in one call.
 */
package com.quarivik.ptwo.UI.CustomView;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息
 */
public class CustomToast {

    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
