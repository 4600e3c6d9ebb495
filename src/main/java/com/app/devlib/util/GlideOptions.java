package com.app.devlib.util;

import com.bumptech.glide.request.RequestOptions;

/**
 * The request options that GlideRequests wraps its defaults in.
 */
public final class GlideOptions extends RequestOptions {
}
