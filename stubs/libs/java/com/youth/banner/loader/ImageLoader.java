// Stands in for com.youth.banner:banner 1.4 (not served): fills each banner page's ImageView from its list item.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    /**
     * Unlike the library class, this stub has no createImageView.
     */
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
