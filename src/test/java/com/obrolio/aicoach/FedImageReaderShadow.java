/*
 * Lets a test hand images to an ImageReader. feed queues an image and then raises the reader's
 * image-available event through ImageReader's static native callback. acquireLatestImage then
 * returns the queued images oldest first. The queue is static, so every shadowed reader and test
 * shares it.
 */
package com.obrolio.aicoach;

import android.media.Image;
import android.media.ImageReader;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Test-side stand-in for the camera's image stream: Robolectric's camera delivers no image to an
 * ImageReader, so a test feeds images here, and the reader tells its listener as the device would.
 */
@Implements(ImageReader.class)
public class FedImageReaderShadow extends ShadowImageReader {
  private static final Queue<Image> fed = new ConcurrentLinkedQueue<>();

  static void feed(ImageReader reader, Image image) {
    // The image is queued before the event is posted, so a listener that acquires at once finds
    // it.
    fed.add(image);
    ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
      ClassParameter.from(Object.class, new WeakReference<>(reader)));
  }

  @Implementation
  protected Image acquireLatestImage() {
    // Returns the oldest queued image, not the newest, and null once the queue is empty.
    return fed.poll();
  }
}
