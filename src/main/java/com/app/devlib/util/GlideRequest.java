/*
 * Extends Glide's RequestBuilder so that every chained option, load and listener call hands back a
 * GlideRequest with the same transcode type, and callers can keep chaining without casting. Each
 * method passes its arguments unchanged to the same-named superclass method and casts the builder
 * that comes back. No state is added, so all options, the model and the listeners live in the
 * inherited builder. Instances come from two package-private constructors: one starts fresh from a
 * Glide instance and request manager, and the other copies an existing builder under a new
 * transcode class.
 */
package com.app.devlib.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;

/**
 * {@link RequestBuilder} whose chained calls return {@link GlideRequest}.
 *
 * @param <TranscodeType> The type of resource the request will be transcoded to.
 * @see RequestBuilder
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  /**
   * Builds a request for transcodeClass that starts from the state of another builder;
   * getDownloadOnlyRequest uses it to turn the current request into one that yields a File.
   */
  GlideRequest(@androidx.annotation.NonNull Class<TranscodeType> transcodeClass, @androidx.annotation.NonNull RequestBuilder<?> other) {
    super(transcodeClass, other);
  }

  /**
   * Starts an empty builder bound to a Glide instance, request manager and context;
   * GlideRequests.as calls it for every typed request it hands out.
   */
  GlideRequest(@androidx.annotation.NonNull Glide glide, @androidx.annotation.NonNull RequestManager requestManager,
      @androidx.annotation.NonNull Class<TranscodeType> transcodeClass, @androidx.annotation.NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  protected GlideRequest<File> getDownloadOnlyRequest() {
    // Copying first keeps the model and options chosen so far, and applying the download-only
    // options afterwards makes them win over anything set earlier.
    return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
  }

  /**
   * Each override below only narrows the return type, and its cast relies on the superclass
   * returning this builder or a copy of it, whose runtime class stays GlideRequest. The fraction
   * scales the target size, so 0.5 on a 200 by 100 target loads at 100 by 50.
   */
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
    return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
    return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
    return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
  }

  /**
   * With true, a request whose resource is not already cached fails instead of fetching from the
   * source.
   */
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
    return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
  }

  /**
   * Chooses which data, original or transformed, may be written to and read from the disk cache.
   */
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> diskCacheStrategy(@androidx.annotation.NonNull DiskCacheStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> priority(@androidx.annotation.NonNull Priority priority) {
    return (GlideRequest<TranscodeType>) super.priority(priority);
  }

  /**
   * Shown while the load is running; the Drawable and resource-id overloads are two ways to set
   * the same placeholder.
   */
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> placeholder(@androidx.annotation.Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.placeholder(drawable);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> placeholder(@androidx.annotation.DrawableRes int resourceId) {
    return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
  }

  /**
   * Shown in place of a load when the model passed to load is null.
   */
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> fallback(@androidx.annotation.Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.fallback(drawable);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> fallback(@androidx.annotation.DrawableRes int resourceId) {
    return (GlideRequest<TranscodeType>) super.fallback(resourceId);
  }

  /**
   * Shown when the load fails; the RequestBuilder overload further down starts a whole second
   * request instead of showing a fixed drawable.
   */
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> error(@androidx.annotation.Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.error(drawable);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> error(@androidx.annotation.DrawableRes int resourceId) {
    return (GlideRequest<TranscodeType>) super.error(resourceId);
  }

  /**
   * Theme used to resolve resource-id placeholders, fallbacks and error drawables.
   */
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> theme(@androidx.annotation.Nullable Resources.Theme theme) {
    return (GlideRequest<TranscodeType>) super.theme(theme);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
    return (GlideRequest<TranscodeType>) super.skipMemoryCache(skip);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> override(int width, int height) {
    // Fixes the decode size in pixels instead of measuring the target view.
    return (GlideRequest<TranscodeType>) super.override(width, height);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> override(int size) {
    // The single-value form sets width and height alike, so override(64) asks for 64 by 64.
    return (GlideRequest<TranscodeType>) super.override(size);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> signature(@androidx.annotation.NonNull Key signature) {
    // Mixed into the cache key, so a new signature makes earlier cached entries for the same model
    // miss.
    return (GlideRequest<TranscodeType>) super.signature(signature);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public <Y> GlideRequest<TranscodeType> set(@androidx.annotation.NonNull Option<Y> option, @androidx.annotation.NonNull Y value) {
    // Sets a typed option read by decoders or encoders; Y ties the value type to the option.
    return (GlideRequest<TranscodeType>) super.set(option, value);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> decode(@androidx.annotation.NonNull Class<?> clazz) {
    return (GlideRequest<TranscodeType>) super.decode(clazz);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> encodeFormat(@androidx.annotation.NonNull Bitmap.CompressFormat format) {
    return (GlideRequest<TranscodeType>) super.encodeFormat(format);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> encodeQuality(int quality) {
    // Quality of the encoded cached bitmap, on the 0 to 100 scale used by Bitmap.compress.
    return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> frame(long value) {
    // Picks the video frame to decode, given as a time in microseconds.
    return (GlideRequest<TranscodeType>) super.frame(value);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> format(@androidx.annotation.NonNull DecodeFormat format) {
    return (GlideRequest<TranscodeType>) super.format(format);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> disallowHardwareConfig() {
    // Keeps decoded bitmaps out of hardware-backed memory, which code that reads pixels in
    // software needs.
    return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> downsample(@androidx.annotation.NonNull DownsampleStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.downsample(strategy);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> timeout(int timeout) {
    // Timeout in milliseconds for fetching remote data.
    return (GlideRequest<TranscodeType>) super.timeout(timeout);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    // The optional variants apply a transformation only to resource types that support it and
    // leave the others untouched, while centerCrop and the other plain forms make it required.
    return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> centerCrop() {
    return (GlideRequest<TranscodeType>) super.centerCrop();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> optionalFitCenter() {
    return (GlideRequest<TranscodeType>) super.optionalFitCenter();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> fitCenter() {
    return (GlideRequest<TranscodeType>) super.fitCenter();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> optionalCenterInside() {
    return (GlideRequest<TranscodeType>) super.optionalCenterInside();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> centerInside() {
    return (GlideRequest<TranscodeType>) super.centerInside();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> optionalCircleCrop() {
    return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> circleCrop() {
    return (GlideRequest<TranscodeType>) super.circleCrop();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> transform(@androidx.annotation.NonNull Transformation<Bitmap> transformation) {
    // Sets a required bitmap transformation; the varargs form chains several in the given order,
    // so crop then round differs from round then crop.
    return (GlideRequest<TranscodeType>) super.transform(transformation);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> transform(@androidx.annotation.NonNull Transformation<Bitmap>... transformations) {
    return (GlideRequest<TranscodeType>) super.transform(transformations);
  }

  @Override
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  @Deprecated
  public GlideRequest<TranscodeType> transforms(@androidx.annotation.NonNull Transformation<Bitmap>... transformations) {
    // A deprecated duplicate of the varargs transform, overridden so that it too returns
    // GlideRequest.
    return (GlideRequest<TranscodeType>) super.transforms(transformations);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> optionalTransform(@androidx.annotation.NonNull Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public <Y> GlideRequest<TranscodeType> optionalTransform(@androidx.annotation.NonNull Class<Y> clazz,
      @androidx.annotation.NonNull Transformation<Y> transformation) {
    // Registers a transformation for resources of clazz only, and does not require one for other
    // types.
    return (GlideRequest<TranscodeType>) super.optionalTransform(clazz, transformation);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public <Y> GlideRequest<TranscodeType> transform(@androidx.annotation.NonNull Class<Y> clazz, @androidx.annotation.NonNull Transformation<Y> transformation) {
    return (GlideRequest<TranscodeType>) super.transform(clazz, transformation);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> dontTransform() {
    // Drops the transformations set so far, including any from default options.
    return (GlideRequest<TranscodeType>) super.dontTransform();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> dontAnimate() {
    // Turns off the transition between the placeholder and the loaded resource.
    return (GlideRequest<TranscodeType>) super.dontAnimate();
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> apply(@androidx.annotation.NonNull BaseRequestOptions<?> requestOptions) {
    // Merges another options object into this builder; getDownloadOnlyRequest relies on it to add
    // the download-only options.
    return (GlideRequest<TranscodeType>) super.apply(requestOptions);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> transition(@androidx.annotation.NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
    // Transition played when the resource arrives; its options must accept TranscodeType or a
    // supertype.
    return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> listener(@androidx.annotation.Nullable RequestListener<TranscodeType> requestListener) {
    // Replaces any listeners set before with this one, while addListener below appends, so several
    // listeners see the same result.
    return (GlideRequest<TranscodeType>) super.listener(requestListener);
  }

  @Override
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> addListener(
      @androidx.annotation.Nullable RequestListener<TranscodeType> requestListener) {
    return (GlideRequest<TranscodeType>) super.addListener(requestListener);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> error(@androidx.annotation.Nullable RequestBuilder<TranscodeType> requestBuilder) {
    // Starts this second request when the first one fails, instead of showing a fixed error
    // drawable.
    return (GlideRequest<TranscodeType>) super.error(requestBuilder);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  @Override
  public GlideRequest<TranscodeType> thumbnail(@androidx.annotation.Nullable RequestBuilder<TranscodeType> requestBuilder) {
    // Runs the given request alongside this one and shows its result until the full request
    // finishes.
    return (GlideRequest<TranscodeType>) super.thumbnail(requestBuilder);
  }

  @SafeVarargs
  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  @Override
  public final GlideRequest<TranscodeType> thumbnail(
      @androidx.annotation.Nullable RequestBuilder<TranscodeType>... requestBuilders) {
    return (GlideRequest<TranscodeType>) super.thumbnail(requestBuilders);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  @Override
  public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
    // Loads the same model at a fraction of the target size as the thumbnail, so 0.25 on a 400 by
    // 400 target first shows a 100 by 100 preview.
    return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> load(@androidx.annotation.Nullable Object model) {
    // Each load overload stores the model to fetch; the typed forms select the matching loaders,
    // and Object is the catch-all for custom model types.
    return (GlideRequest<TranscodeType>) super.load(model);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> load(@androidx.annotation.Nullable Bitmap bitmap) {
    return (GlideRequest<TranscodeType>) super.load(bitmap);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> load(@androidx.annotation.Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.load(drawable);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> load(@androidx.annotation.Nullable String string) {
    return (GlideRequest<TranscodeType>) super.load(string);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> load(@androidx.annotation.Nullable Uri uri) {
    return (GlideRequest<TranscodeType>) super.load(uri);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> load(@androidx.annotation.Nullable File file) {
    return (GlideRequest<TranscodeType>) super.load(file);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> load(@androidx.annotation.RawRes @androidx.annotation.DrawableRes @androidx.annotation.Nullable Integer resourceId) {
    // Takes a raw or drawable resource id as the model.
    return (GlideRequest<TranscodeType>) super.load(resourceId);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  @Deprecated
  public GlideRequest<TranscodeType> load(@androidx.annotation.Nullable URL url) {
    return (GlideRequest<TranscodeType>) super.load(url);
  }

  @androidx.annotation.NonNull
  @androidx.annotation.CheckResult
  public GlideRequest<TranscodeType> load(@androidx.annotation.Nullable byte[] model) {
    return (GlideRequest<TranscodeType>) super.load(model);
  }

  @Override
  public GlideRequest<TranscodeType> clone() {
    // Copies this builder so that one base request can branch into variants without altering each
    // other; the cast holds because Object.clone keeps the runtime class.
    return (GlideRequest<TranscodeType>) super.clone();
  }
}
