// Stand-in for the Qiyu customer-service SDK (not served by Maven Central): the app's GIF loader.
package com.qiyukf.unicorn.api;

import android.widget.ImageView;

public interface UnicornGifImageLoader {
    void loadGifImage(String url, ImageView view, String mimeType);
}
