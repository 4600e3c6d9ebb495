/*
 * Extends Glide's RequestManager so that every way of starting a request (as, the asBitmap family,
 * load and download) returns a GlideRequest instead of a plain RequestBuilder. GlideRequest
 * objects are built only in as, and the casts in the other methods rely on the superclass building
 * its requests through as. Default options given to the manager pass through setRequestOptions,
 * which stores them as GlideOptions.
 */
package com.app.devlib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * {@link RequestManager} that hands out {@link GlideRequest} builders and wraps
 * default options in {@link GlideOptions}.
 */
public class GlideRequests extends RequestManager {
  /**
   * Binds the manager to a lifecycle and a node in the manager tree, passing both straight to the
   * superclass.
   */
  public GlideRequests(
      @androidx.annotation.NonNull Glide glide,
      @androidx.annotation.NonNull Lifecycle lifecycle,
      @androidx.annotation.NonNull RequestManagerTreeNode treeNode,
      @androidx.annotation.NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  /**
   * Replaces the superclass factory so that each typed request made through this manager is a
   * GlideRequest carrying this manager, its Glide instance and its context.
   */
  @Override
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public <ResourceType> GlideRequest<ResourceType> as(
      @androidx.annotation.NonNull Class<ResourceType> resourceClass) {
    return new GlideRequest<>(glide, this, resourceClass, context);
  }

  @Override
  @androidx.annotation.NonNull
  public synchronized GlideRequests applyDefaultRequestOptions(
          @androidx.annotation.NonNull RequestOptions requestOptions) {
    // Merges the given options into the defaults; synchronized so concurrent callers do not
    // interleave updates, and the cast holds because the superclass returns this manager.
    return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
  }

  @Override
  public synchronized GlideRequests setDefaultRequestOptions(
          @androidx.annotation.NonNull RequestOptions requestOptions) {
    // Replaces the defaults instead of merging into them.
    return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
  }

  @Override
  @androidx.annotation.NonNull
  public GlideRequests addDefaultRequestListener(
          @androidx.annotation.Nullable RequestListener<Object> requestListener) {
    // Adds a listener that every request from this manager reports to, next to any added earlier.
    return (GlideRequests) super.addDefaultRequestListener(requestListener);
  }

  @Override
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  @SuppressWarnings("unchecked")
  public GlideRequest<Bitmap> asBitmap() {
    // Builds a request whose result is decoded as a Bitmap; asGif and asDrawable do the same for
    // their own types.
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @Override
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  @SuppressWarnings("unchecked")
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @Override
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<Drawable> load(@androidx.annotation.Nullable Bitmap bitmap) {
    // These load overloads start a Drawable request and set its model in one step.
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<Drawable> load(@androidx.annotation.Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<Drawable> load(@androidx.annotation.Nullable String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<Drawable> load(@androidx.annotation.Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<Drawable> load(@androidx.annotation.Nullable File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<Drawable> load(
      @androidx.annotation.RawRes @androidx.annotation.DrawableRes @androidx.annotation.Nullable Integer resourceId) {
    return (GlideRequest<Drawable>) super.load(resourceId);
  }

  @Override
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  @Deprecated
  public GlideRequest<Drawable> load(@androidx.annotation.Nullable URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<Drawable> load(@androidx.annotation.Nullable byte[] model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<Drawable> load(@androidx.annotation.Nullable Object model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  @Override
  public GlideRequest<File> downloadOnly() {
    // Request that returns the downloaded data as a File instead of a decoded image; download
    // below also sets the model.
    return (GlideRequest<File>) super.downloadOnly();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  @Override
  public GlideRequest<File> download(@androidx.annotation.Nullable Object model) {
    return (GlideRequest<File>) super.download(model);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  @Override
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }

  @Override
  protected void setRequestOptions(@androidx.annotation.NonNull RequestOptions toSet) {
    // Keeps the stored defaults of type GlideOptions: options already of that type are stored as
    // given, and any other RequestOptions is copied into a fresh GlideOptions through apply, so
    // the object passed in is not itself stored.
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
