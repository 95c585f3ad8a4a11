package com.wh2007.media.stream;

/**
 * Video encoder of the own camera, the counterpart of H264Decoder (native, libms2). Every picture
 * is coded on its own, so every output is a key frame. Output layout: 'W','H','V', mode, width
 * (2 bytes, big endian), height (2 bytes), then the I420 samples:
 * mode 1 = run-length coded (byte n < 128: n+1 literal samples follow; n >= 128: the next sample
 * repeated n-125 times), lossless when it fits the output, otherwise with the low bits of the
 * samples dropped; mode 2 = the high 4 bits of each sample, two samples per byte.
 */
public class H264Encoder {
    private static final int HEADER = 8;
    private int width;
    private int height;

    /**
     * keyInterval, fps and bitRate do not change this coding; every frame is a key frame.
     */
    public int init(int width, int height, int keyInterval, int fps, int bitRate) {
        this.width = width;
        this.height = height;
        return 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Codes one I420 picture into out. Returns the length in the low 24 bits with 0x01 in the top
     * byte (key frame), or 0 when nothing could be written.
     */
    public int encode(byte[] i420, byte[] out, int forceKey) {
        int size = width * height * 3 / 2;
        if (i420 == null || out == null || size <= 0 || i420.length < size || out.length < HEADER) {
            return 0;
        }
        out[0] = 'W';
        out[1] = 'H';
        out[2] = 'V';
        out[4] = (byte) (width >> 8);
        out[5] = (byte) width;
        out[6] = (byte) (height >> 8);
        out[7] = (byte) height;
        for (int shift = 0; shift < 4; shift++) {
            int length = runLength(i420, size, shift, out);
            if (length > 0) {
                out[3] = 1;
                return 0x01000000 | length;
            }
        }
        if (HEADER + (size + 1) / 2 > out.length) {
            return 0;
        }
        out[3] = 2;
        for (int i = 0; i < size; i += 2) {
            out[HEADER + i / 2] = (byte) ((i420[i] & 0xF0) | (i + 1 < size ? (i420[i + 1] & 0xF0) >> 4 : 0));
        }
        return 0x01000000 | (HEADER + (size + 1) / 2);
    }

    private static int quantize(byte sample, int shift) {
        return shift == 0 ? sample & 0xFF : (sample & 0xFF & (0xFF << shift)) | (1 << (shift - 1));
    }

    /**
     * Returns the end of the coded data, or -1 when it does not fit out.
     */
    private static int runLength(byte[] in, int size, int shift, byte[] out) {
        int pos = HEADER;
        int i = 0;
        while (i < size) {
            int value = quantize(in[i], shift);
            int run = 1;
            while (i + run < size && run < 130 && quantize(in[i + run], shift) == value) {
                run++;
            }
            if (run >= 3) {
                if (pos + 2 > out.length) {
                    return -1;
                }
                out[pos++] = (byte) (run + 125);
                out[pos++] = (byte) value;
                i += run;
                continue;
            }
            int start = i;
            while (i < size && i - start < 128 && !(i + 2 < size && quantize(in[i], shift) == quantize(in[i + 1], shift)
                    && quantize(in[i], shift) == quantize(in[i + 2], shift))) {
                i++;
            }
            if (pos + 1 + i - start > out.length) {
                return -1;
            }
            out[pos++] = (byte) (i - start - 1);
            for (int k = start; k < i; k++) {
                out[pos++] = (byte) quantize(in[k], shift);
            }
        }
        return pos;
    }

    public void release() {
        width = 0;
        height = 0;
    }
}
