/*
 * Singleton wrapper around one native routine. The "him" library is loaded by the instance
 * initializer of the anonymous subclass assigned to INSTANCE, so it loads when this class is
 * initialized. process passes all its arguments straight to the native call.
 */
package com.garvodor.tools;

public class NativeHelperHim {

    private static final String TAG = NativeHelperHim.class.getSimpleName();

    private static String defaultValue = "";

    static final NativeHelperHim INSTANCE = new NativeHelperHim() {
        {
            System.loadLibrary("him");
        }
    };

    public static final NativeHelperHim getInstance() {
        return INSTANCE;
    }

    /**
     * Static synchronized, so calls from every thread are serialized on the class lock.
     */
    private static synchronized native byte[] NativeA(byte[] data, byte[] rnd, int len, byte[] filler, boolean dec);

    public byte[] process(byte[] data, byte[] rnd, int len, byte[] filler, boolean dec) {
        return NativeA(data, rnd, len, filler, dec);
    }

}
