/*
 * Caps an APK download at 256 MiB. checkDeclared screens the advertised length up front, and
 * writeChunk keeps a running byte total, refusing any chunk that would pass the cap before any of
 * it is written.
 */
package com.obrolio.aicoach;

final class ApkDownloadGuard {
  static final long MAX_APK_BYTES = 256L * 1024L * 1024L;

  static void checkDeclared(long contentLength) throws java.io.IOException {
    // A negative length, such as an unknown length of -1, passes this check and is caught later by
    // the running total.
    if (contentLength > MAX_APK_BYTES) {
      throw new java.io.IOException("\u5b89\u88c5\u5305\u8d85\u8fc7 256MB\uff0c\u8bf7\u901a\u8fc7\u5b98\u7f51\u4e0b\u8f7d");
    }
  }

  static long received(long current, int bytes) throws java.io.IOException {
    if (
      bytes < 0 ||
      current < 0 ||
      current > MAX_APK_BYTES - bytes
    ) {
      throw new java.io.IOException("\u5b89\u88c5\u5305\u8d85\u8fc7 256MB\uff0c\u5df2\u505c\u6b62\u4e0b\u8f7d");
    }
    return current + bytes;
  }

  static long writeChunk(
    java.io.OutputStream output,
    byte[] data,
    int length,
    long current
  ) throws java.io.IOException {
    long next = received(current, length);
    output.write(data, 0, length);
    return next;
  }

  private ApkDownloadGuard() {}
}
