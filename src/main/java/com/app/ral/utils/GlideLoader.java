/*
 * Loads images into ImageViews through Glide, both for the picture selector's ImageLoader contract
 * and through static helpers for app code. Paths ending in ".gif" are decoded as animated GIFs,
 * other paths use Glide's default decoding, and every load falls back to an error drawable when it
 * fails.
 */
package com.app.ral.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.app.devlib.app.App;
import com.app.ral.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cl.picture_selector.utils.ImageLoader;

/**
 * Glide连接框架
 */
public class GlideLoader implements ImageLoader {
    @Override
    public void loadImage(ImageView imageView, String imagePath) {
         // Empty paths, and paths without a lowercase ".gif" suffix, take the plain branch;
         // "photo.GIF" is not animated, because endsWith is case-sensitive.
         if (TextUtils.isEmpty(imagePath) || !imagePath.endsWith(".gif")) {
            Glide.with(imageView.getContext())
                    .load(imagePath)
                    .error(R.drawable.default_load_img)
                    .into(imageView);
        } else {
            Glide.with(imageView.getContext())
                    .asGif()
                    .load(imagePath)
                    .error(R.drawable.default_load_img)
                    .into(imageView);
        }
    }

    @Override
    public void loadPreImage(ImageView imageView, String imagePath) {
        // Preview loads never force GIF decoding, whatever the extension.
        Glide.with(imageView.getContext())
                .load(imagePath)
                .error(R.drawable.default_load_img)
                .into(imageView);
    }

    @Override
    public void clearMemoryCache() {
        // Uses the application instance rather than a view's context, since the memory cache
        // belongs to the single Glide instance.
        Glide.get(App.instance).clearMemory();
    }


    public static void loadGlideImage(ImageView imageView, String imagePath) {
        // Only null is checked here; an empty string still takes the plain branch, because ""
        // never ends with ".gif".
        if (imagePath != null && imagePath.endsWith(".gif")) {
            Glide.with(imageView.getContext())
                    .asGif()
                    .load(imagePath)
                    .error(R.drawable.default_load_img)
                    .into(imageView);
        } else {
            Glide.with(imageView.getContext())
                    .load(imagePath)
                    .error(R.drawable.default_load_img)
                    .into(imageView);
        }
    }

    /**
     * Makes the same GIF-or-plain choice as the two-argument overload, but the caller supplies the
     * drawable shown when loading fails.
     */
    public static void loadGlideImage(ImageView imageView, String imagePath, int fallImage) {
        if (imagePath != null && imagePath.endsWith(".gif")) {
            Glide.with(imageView.getContext())
                    .asGif()
                    .load(imagePath)
                    .error(fallImage)
                    .into(imageView);
        } else {
            Glide.with(imageView.getContext())
                    .load(imagePath)
                    .error(fallImage)
                    .into(imageView);
        }
    }
}
