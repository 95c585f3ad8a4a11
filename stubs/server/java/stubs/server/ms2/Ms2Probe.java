package stubs.server.ms2;

/**
 * Test side of the stand-in for the native library "ms2" (stubs/ms2/ms2.c): reads its counters.
 * The app must have loaded the library first (any of H264Decoder, GLDraw, GLDrawScale, MSDraw).
 */
public final class Ms2Probe {

    private Ms2Probe() {
    }

    /** Frames accepted by GLDraw, GLDrawScale and MSDraw. */
    public static native long drawnFrames();

    /** Pictures decoded by H264Decoder. */
    public static native long decodedFrames();

    /** Frame size of the last drawn frame. */
    public static native int lastDrawWidth();

    public static native int lastDrawHeight();

    /** Frames drawn so far at this frame size. */
    public static native long framesDrawnAt(int width, int height);
}
