/*
 * Declares an AppGlideModule with no overrides, so Glide keeps its default configuration.
 */
package com.app.devlib.util;

import com.bumptech.glide.module.AppGlideModule;

public class MAppGlideModule extends AppGlideModule {
}
