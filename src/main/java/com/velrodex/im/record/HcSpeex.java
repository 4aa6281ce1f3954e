/*
 * Loads the native speex library when the class is first used and exposes its encode, decode and
 * frame-size functions; init opens it with compression 8.
 */
package com.velrodex.im.record;

/**
 * Java JNI wrapper around Speex functions.
 */
public class HcSpeex {
    private static final int DEFAULT_COMPRESSION = 8;

    static {
        try {
            // A load failure is only printed, so later native calls throw UnsatisfiedLinkError.
            System.loadLibrary("speex");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public HcSpeex() {
    }

    public void init() {
        open(DEFAULT_COMPRESSION);
    }

    public native int open(int compression);

    public native int getFrameSize();

    public native int getDecFrameSize();

    public native int encode(short[] lin, int offset, byte[] encoded, int size);

    public native int decode(byte[] encoded, short[] lin, int size);

    public native void close();
}
