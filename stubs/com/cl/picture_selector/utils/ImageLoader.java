/* Stand-in for picture_selector (com.cl.picture_selector, not served here): ImagePicker hands the choice to the system picker and returns the paths as "selectItems". */
package com.cl.picture_selector.utils;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String imagePath);

    void loadPreImage(ImageView imageView, String imagePath);

    void clearMemoryCache();
}
