/*
 * Adapts Glide to the Unicorn static-image loader interface. loadImageSync blocks the calling
 * thread until Glide returns a decoded Bitmap. loadImage starts an asynchronous load and reports
 * the outcome through the given ImageLoaderListener. Both use the context stored at construction.
 */
package com.wm.wm_flutter_qiyukf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

/**
 * 七鱼 - 消息气泡中静态图片下载之 Glide 下载实现
 */
public class GlideImageLoader implements UnicornImageLoader {
    private final Context context;

    public GlideImageLoader(Context context) {
        this.context = context;
    }

    @Override
    public Bitmap loadImageSync(String uri, int width, int height) {
        try {
            // submit() with no size asks for the original dimensions, so width and height are not
            // used here. get() blocks until decoding ends, and any failure or interruption is
            // printed and becomes a null return.
            return Glide.with(context).asBitmap().load(uri).submit().get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void loadImage(String uri, int width, int height, ImageLoaderListener listener) {
        // Zero or negative sizes become Target.SIZE_ORIGINAL. For example, a request of 0 by 200
        // asks Glide for the original width and a height of 200.
        width = width > 0 ? width : Target.SIZE_ORIGINAL;
        height = height > 0 ? height : Target.SIZE_ORIGINAL;
        Glide.with(context).asBitmap().load(uri).into(new CustomTarget<Bitmap>(width, height){

           // The Bitmap is passed to the listener and this target keeps no reference to it, so
           // there is nothing to release here.
           @Override
           public void onLoadCleared(Drawable drawable){

           }

           @Override
           public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition){
                if (listener != null) {
                    listener.onLoadComplete(resource);
                }
           }

           @Override
           public void onLoadFailed(Drawable errorDrawable){
                if (listener != null) {
                    // Failure is reported with a null cause and the error drawable is dropped.
                    // With a null listener, both success and failure pass silently.
                    listener.onLoadFailed(null);
                }
           }
        });

    }

}
