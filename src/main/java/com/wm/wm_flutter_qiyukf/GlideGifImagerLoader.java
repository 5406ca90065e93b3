/*
 * Loads GIF images for the Unicorn chat SDK's GIF loader hook by handing the URL to Glide, which
 * is bound to the context given at construction.
 */
package com.wm.wm_flutter_qiyukf;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.qiyukf.unicorn.api.UnicornGifImageLoader;

import java.io.Serializable;

/**
 * 七鱼 - 对话框中Gif图片下载之 Glide 下载实现
 */
public class GlideGifImagerLoader implements UnicornGifImageLoader, Serializable {

    final Context context;

    public GlideGifImagerLoader(Context context) {
        this.context = context;
    }

    @Override
    public void loadGifImage(String url, ImageView view, String mimeType) {
        // A null url or null mimeType skips the load and the view keeps what it showed. The
        // mimeType value is not otherwise used.
        if (url == null || mimeType == null) {
            return;
        }
        Glide.with(context).load(url).into(view);
    }
}
