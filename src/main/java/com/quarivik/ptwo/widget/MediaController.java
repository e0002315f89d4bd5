/*
 * Subclasses the platform media controller unchanged, so VideoView can take it under this
 * package's type.
 */
package com.quarivik.ptwo.widget;

import android.content.Context;

/**
 * The playback controls of a VideoView, anchored to it while it is set there.
 */
public class MediaController extends android.widget.MediaController {

    public MediaController(Context context) {
        super(context);
    }
}
