/*
 * Encodes an NV21 YuvImage to JPEG in tests. compressToJpeg converts each pixel inside the
 * requested rectangle from YUV to RGB into a BufferedImage sized to that rectangle, then hands it
 * to ImageIO. The rectangle's coordinates index the full frame, while the output image starts at
 * its own top-left corner.
 */
package com.obrolio.aicoach;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test-side stand-in for the device's JPEG encoder, which Robolectric leaves empty: encodes an NV21
 * YuvImage's rectangle with the JDK's JPEG writer.
 */
@Implements(YuvImage.class)
public class JpegYuvImageShadow {
  @RealObject private YuvImage image;

  /**
   * Rounds, then pins the result to 0..255: 300.4 gives 255 and -3.2 gives 0.
   */
  private static int clamp(double value) {
    return (int) Math.max(0, Math.min(255, Math.round(value)));
  }

  @Implementation
  protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
    byte[] nv21 = image.getYuvData();
    int width = image.getWidth();
    BufferedImage rgb =
      new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
    for (int y = rectangle.top; y < rectangle.bottom; y++) {
      for (int x = rectangle.left; x < rectangle.right; x++) {
        // The mask turns the signed byte into 0..255.
        double luma = nv21[y * width + x] & 0xff;
        // NV21: a full-size Y plane, then V and U interleaved at half resolution.
        int chroma = width * image.getHeight() + (y / 2) * width + (x / 2) * 2;
        // Each 2x2 block of pixels shares one V,U pair. For example, with width 4 and height 2,
        // pixel (3,1) gives chroma = 8 + 0 + 2 = 10, so V is at 10 and U at 11.
        double v = (nv21[chroma] & 0xff) - 128;
        double u = (nv21[chroma + 1] & 0xff) - 128;
        // Packs red, green and blue into one int as 0xRRGGBB, shifted by the rectangle's origin so
        // the first pixel lands at 0,0.
        rgb.setRGB(x - rectangle.left, y - rectangle.top,
          clamp(luma + 1.402 * v) << 16 | clamp(luma - 0.344 * u - 0.714 * v) << 8
            | clamp(luma + 1.772 * u));
      }
    }
    try {
      // ImageIO.write returns false when no writer takes the format; an IOException is also
      // reported as false.
      return ImageIO.write(rgb, "jpeg", stream);
    } catch (IOException error) {
      return false;
    }
  }
}
