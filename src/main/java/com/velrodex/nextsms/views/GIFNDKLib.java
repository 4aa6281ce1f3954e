/*
 * Singleton whose public methods each forward their arguments unchanged to a native function in
 * the mms2gif library.
 */
package com.velrodex.nextsms.views;

public class GIFNDKLib {

    private static GIFNDKLib sInstance;


    public int[] applyPixels(Object data, int[] pixels, int index, int size, int repLen) {
        return proPixels(data, pixels, index, size, repLen);
    }


    public byte[] processBytes(byte[] src, int a, int r) {
        return process(src, a, r);
    }

    public int mapValue(int a, int b, int c) {
        return map(a, b, c);
    }

    public byte[] encodeBytes(int width, int height, byte[] initCodeSize, int b, int c) {
        return encode(width, height, initCodeSize, b, c);
    }

    public void decodeImage(Object data, int width, int height, int b, int lineStep, int c) {
        decodeImageData(data, width, height, b, lineStep, c);
    }


    /**
     * The library is loaded before the first instance is created. The check is not synchronized,
     * so concurrent first calls may each load the library and build an instance, and the last
     * assignment wins.
     */
    public static GIFNDKLib getInstance() {
        if (sInstance == null) {
            System.loadLibrary("mms2gif");
            sInstance = new GIFNDKLib();
        }
        return sInstance;
    }

    public native byte[] encode(int width, int height, byte[] initCodeSize, int b, int c);

    public native void decodeImageData(Object data, int width, int height, int b, int lineStep, int c);


    public native byte[] process(byte[] src, int a, int r);

    public native int[] proPixels(Object data, int[] pixels, int index, int size, int repLen);

    public native int map(int a, int b, int c);
}
