/*
 * Converts camera pictures in NV21, NV12, YV12, I420 or RGB565 into tight I420, optionally rotated
 * clockwise, and can mirror I420 or turn it into RGBA for drawing. Each YUV entry point only works
 * out where the U and V samples start and how many bytes apart they lie in its layout, then hands
 * those to toI420, which sends the Y, U and V planes through plane with the same rotation. RGB565
 * is first converted to an unrotated I420 array and then rotated with I420Rotate. The dst array
 * must hold width*height*3/2 bytes, or four bytes per pixel for I420ToARGB.
 */
package com.wh2007.media.stream;

import java.nio.ByteBuffer;

/**
 * Pixel conversions to tight I420 (Y w*h, then U and V of (w/2)*(h/2) each), in Java. In the
 * *Rotate conversions width and height are those of the output picture: for 90 and 270 degrees
 * (clockwise) the source is height x width. Colours use BT.601 studio range.
 */
public final class ImageConvert {

    /**
     * Only static methods; never instantiated.
     */
    private ImageConvert() {
    }

    /**
     * Copies one plane of sw x sh samples (pixStride bytes apart, rows tight) rotated into dst.
     */
    private static void plane(ByteBuffer src, int srcOff, int pixStride, int sw, int sh, byte[] dst, int dstOff, int rotation) {
        // The destination row length: a quarter turn swaps width and height, so a 640x480 source
        // plane is written as rows of 480.
        int dw = (rotation == 90 || rotation == 270) ? sh : sw;
        // Absolute reads are clamped to the buffer's last byte, so an index past the limit repeats
        // that byte instead of throwing; the buffer's position is ignored.
        int last = src.limit() - 1;
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                int dx = x, dy = y;
                // Clockwise 90: source (x, y) lands at column sh-1-y, row x; in a 4x2 source,
                // (0,0) goes to (1,0), the top-right of the 2x4 result.
                if (rotation == 90) {
                    dx = sh - 1 - y;
                    dy = x;
                } else if (rotation == 180) {
                    dx = sw - 1 - x;
                    dy = sh - 1 - y;
                } else if (rotation == 270) {
                    dx = y;
                    dy = sw - 1 - x;
                }
                // Samples are pixStride bytes apart and rows are exactly sw samples, so no row
                // stride or padding is taken into account.
                dst[dstOff + dy * dw + dx] = src.get(Math.min(srcOff + (y * sw + x) * pixStride, last));
            }
        }
    }

    /**
     * The three planes of a 4:2:0 picture into I420 of width x height (after rotation).
     */
    private static void toI420(ByteBuffer y, int yOff, ByteBuffer u, int uOff, ByteBuffer v, int vOff, int uvStride,
                               byte[] dst, int width, int height, int rotation) {
        boolean turn = rotation == 90 || rotation == 270;
        // For quarter turns the source is height x width; a 480x640 output at 90 reads a 640x480
        // source.
        int sw = turn ? height : width, sh = turn ? width : height;
        int ySize = width * height;
        plane(y, yOff, 1, sw, sh, dst, 0, rotation);
        // Chroma planes are half size in each direction and follow Y, U first then V, each ySize/4
        // long; odd sizes round down.
        plane(u, uOff, uvStride, sw / 2, sh / 2, dst, ySize, rotation);
        plane(v, vOff, uvStride, sw / 2, sh / 2, dst, ySize + ySize / 4, rotation);
    }

    public static void I420BufferCopy(ByteBuffer src, byte[] dst, int offset, int width, int height) {
        int ySize = width * height;
        toI420(src, offset, src, offset + ySize, src, offset + ySize + ySize / 4, 1, dst, width, height, 0);
    }

    public static void NV12BufferToI420(ByteBuffer src, byte[] dst, int offset, int width, int height) {
        int ySize = width * height;
        // NV12 interleaves U,V after Y, so U starts at ySize and V one byte later, both read with
        // stride 2.
        toI420(src, offset, src, offset + ySize, src, offset + ySize + 1, 2, dst, width, height, 0);
    }

    public static void YV12BufferToI420(ByteBuffer src, byte[] dst, int offset, int width, int height) {
        int ySize = width * height;
        // YV12 stores V before U, so U is read from after the V quarter-plane.
        toI420(src, offset, src, offset + ySize + ySize / 4, src, offset + ySize, 1, dst, width, height, 0);
    }

    public static void NV21BufferToI420(ByteBuffer src, byte[] dst, int offset, int width, int height) {
        int ySize = width * height;
        // NV21 interleaves V,U: V sits at the even bytes from ySize, U at the odd ones.
        toI420(src, offset, src, offset + ySize + 1, src, offset + ySize, 2, dst, width, height, 0);
    }

    public static void NV21ToI420Rotate(byte[] src, byte[] dst, int width, int height, int rotation) {
        ByteBuffer b = ByteBuffer.wrap(src);
        int ySize = width * height;
        toI420(b, 0, b, ySize + 1, b, ySize, 2, dst, width, height, rotation);
    }

    public static void YV12ToI420Rotate(byte[] src, byte[] dst, int width, int height, int rotation) {
        ByteBuffer b = ByteBuffer.wrap(src);
        int ySize = width * height;
        toI420(b, 0, b, ySize + ySize / 4, b, ySize, 1, dst, width, height, rotation);
    }

    public static void I420Rotate(byte[] src, byte[] dst, int width, int height, int rotation) {
        ByteBuffer b = ByteBuffer.wrap(src);
        int ySize = width * height;
        toI420(b, 0, b, ySize, b, ySize + ySize / 4, 1, dst, width, height, rotation);
    }

    /**
     * y is the Y plane, vu the interleaved V,U plane (Camera2's V plane with pixel stride 2).
     */
    public static void NV21BufferToI420Rotate(ByteBuffer y, ByteBuffer vu, byte[] dst, int width, int height, int rotation) {
        // U is the second byte of each V,U pair in vu, V the first.
        toI420(y, 0, vu, 1, vu, 0, 2, dst, width, height, rotation);
    }

    public static void I420BufferCopyRotate(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height, byte[] dst, int rotation) {
        toI420(y, 0, u, 0, v, 0, 1, dst, width, height, rotation);
    }

    /**
     * src holds little-endian RGB565 pixels (2 bytes each) of the unrotated picture.
     */
    public static void RGB565ToI420Rotate(byte[] src, int width, int height, byte[] dst, int rotation) {
        boolean turn = rotation == 90 || rotation == 270;
        int sw = turn ? height : width, sh = turn ? width : height;
        // An unrotated I420 picture of the source size, rotated into dst at the end.
        byte[] i420 = new byte[sw * sh * 3 / 2];
        int uOff = sw * sh, vOff = uOff + uOff / 4;
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                int p = (src[(y * sw + x) * 2] & 0xFF) | (src[(y * sw + x) * 2 + 1] & 0xFF) << 8;
                // Expands the 5 and 6 bit channels to 0..255: 31 gives 255, 16 gives 131.
                int r = (p >> 11 & 0x1F) * 255 / 31, g = (p >> 5 & 0x3F) * 255 / 63, b = (p & 0x1F) * 255 / 31;
                // White (255,255,255) gives Y 235 and black gives 16.
                i420[y * sw + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block rather than an average;
                // any grey gives U and V of 128.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * (sw / 2) + x / 2;
                    i420[uOff + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    i420[vOff + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        I420Rotate(i420, dst, width, height, rotation);
    }

    /**
     * Left-right mirror.
     */
    public static void I420Mirror(byte[] src, byte[] dst, int width, int height) {
        int ySize = width * height;
        // Each entry is {plane offset, plane width, plane height}; every row of every plane is
        // written reversed.
        int[][] planes = {{0, width, height}, {ySize, width / 2, height / 2}, {ySize + ySize / 4, width / 2, height / 2}};
        for (int[] p : planes) {
            for (int y = 0; y < p[2]; y++) {
                for (int x = 0; x < p[1]; x++) {
                    dst[p[0] + y * p[1] + x] = src[p[0] + y * p[1] + p[1] - 1 - x];
                }
            }
        }
    }

    /**
     * dst gets 4 bytes per pixel in the order R, G, B, A (what Bitmap.copyPixelsFromBuffer reads
     * for ARGB_8888).
     */
    public static void I420ToARGB(byte[] src, byte[] dst, int width, int height) {
        int ySize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (y / 2) * (width / 2) + x / 2;
                // Studio-range Y scaled by 298/256 with rounding; Y 235 with U=V=128 gives 255 in
                // each channel, Y 16 gives 0.
                int yy = 298 * ((src[y * width + x] & 0xFF) - 16) + 128;
                int u = (src[ySize + c] & 0xFF) - 128, v = (src[ySize + ySize / 4 + c] & 0xFF) - 128;
                int i = (y * width + x) * 4;
                dst[i] = clip((yy + 409 * v) >> 8);
                dst[i + 1] = clip((yy - 100 * u - 208 * v) >> 8);
                dst[i + 2] = clip((yy + 516 * u) >> 8);
                dst[i + 3] = (byte) 0xFF;
            }
        }
    }

    /**
     * Clamps to 0..255; results above 127 are stored as negative bytes and read back as unsigned.
     */
    private static byte clip(int value) {
        return (byte) (value < 0 ? 0 : value > 255 ? 255 : value);
    }
}
