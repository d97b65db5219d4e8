package com.miletra.Inc;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Image loader settings for the album and user image.
 */
public class MyConfig {

    public static ImageLoaderConfiguration setImageLoader(Context context) {
        return new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(MyDisplayImageOptions(0))
                .build();
    }

    /** Cached in memory and on disk, drawn with rounded corners of the given radius. */
    public static DisplayImageOptions MyDisplayImageOptions(int radius) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(radius))
                .build();
    }
}
