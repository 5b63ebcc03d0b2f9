/*
 * Static wrappers for newer Android APIs: surface control transactions and builders, fence waits,
 * image reader settings, handwriting, back-gesture callback registration and class-checked
 * parcelable extras. Most methods make a single platform call, so callers must first check that
 * the running API level offers it.
 */
package app.update;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import backnav.BackInvokedListener;

import java.util.ArrayList;

public abstract class SurfaceAndBackHelpers {
  public static void setSurfaceCrop(
      SurfaceControl.Transaction transaction,
      SurfaceControl surface,
      Rect crop) {
    transaction.setCrop(surface, crop);
  }
  public static void awaitFence(SyncFence fence) {
    // Blocks the calling thread until the fence signals, with no timeout.
    fence.awaitForever();
  }
  public static ImageReader.Builder createImageReaderBuilder(int width, int height) {
    return new ImageReader.Builder(width, height);
  }
  public static void setSmallMaxImages(ImageReader.Builder builder) {
    builder.setMaxImages(4);
  }
  public static void setLargeMaxImages(ImageReader.Builder builder) {
    builder.setMaxImages(7);
  }
  public static void setReadUsage(ImageReader.Builder builder) {
    builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
  }
  public static void setPrivateImageFormat(ImageReader.Builder builder) {
    // 34 is ImageFormat.PRIVATE, a device-specific layout meant for hardware consumers such as the
    // GPU.
    builder.setImageFormat(34);
  }
  public static void showSurface(SurfaceControl.Builder builder) {
    builder.setHidden(false);
  }
  public static void disableAutoHandwriting(View view) {
    view.setAutoHandwritingEnabled(false);
  }
  public static void doNothing() {}
  public static void registerDefaultBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
    // Priority 0 is PRIORITY_DEFAULT; the overlay variant uses 1000000, PRIORITY_OVERLAY, so its
    // callback gets back events before default ones.
    dispatcher.registerOnBackInvokedCallback(0, callback);
  }
  public static void registerOverlayBackCallback(OnBackInvokedDispatcher dispatcher, BackInvokedListener callback) {
    dispatcher.registerOnBackInvokedCallback(1000000, callback);
  }
  public static OnBackInvokedCallback asBackCallback(Object callback) {
    // Throws ClassCastException if the object does not implement OnBackInvokedCallback.
    return (OnBackInvokedCallback) callback;
  }
  public static Object getIntentExtraParcel(Intent intent) {
    // Uses the API 33 class-checked overload; InstallStatusReceiver calls it only when SDK_INT is
    // at least 33.
    return intent.getParcelableExtra("android.intent.extra.INTENT", Intent.class);
  }
  public static ArrayList getSelectedItems(Bundle state) {
    return state.getParcelableArrayList("selectedItems", Parcelable.class);
  }
}
