package com.zalsadex;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container SuperPlayerImpl puts the current line's render view in.
 */
public class WmCloudVideoView extends FrameLayout {

    public WmCloudVideoView(Context context) {
        super(context);
    }
}
