/*
 * Wraps a native detector handle in a lazily created singleton for the whole process. getInstance
 * builds it once from the model file path in the app's database directory. detect and detectManual
 * pass an OpenCV Mat's native address to the native code, which returns the found cards as
 * NativeCard objects. Creation and both detection calls hold one shared lock, so only one of them
 * runs at a time.
 */
package quarobex.delverlens.capture;

import android.content.Context;

import java.util.ArrayList;

import org.opencv.core.Mat;

public class NativeDetector {

    /**
     * Guards singleton creation and both detection calls.
     */
    private static final Object lock = new Object();

    // load native library
    static {
        System.loadLibrary("delverlens");
    }

    public static native byte[] l2mask();
    public static native byte[] tickncluster();

    public static native long create(String path);
    public static native long free(long ptr);
    public static native ArrayList<NativeCard> rec(long ptr, long mat);
    public static native ArrayList<NativeCard> detrec(long ptr, long mat);
    public static native void filter(long ptr, int[] filter);

    private static NativeDetector instance = null;
    /**
     * Native handle from create; each native call below receives it.
     */
    private long nat_ptr = 0;

    private NativeDetector(String path) {
        if (0 == nat_ptr)
            nat_ptr = NativeDetector.create(path);
    }

    public static NativeDetector getInstance(Context context) {
        synchronized (lock) {
            if (null == NativeDetector.instance) {
                String path = context.getDatabasePath("model.dat").getAbsolutePath();
                System.loadLibrary("delverlens");
                NativeDetector.instance = new NativeDetector(path);
            }
        }
        return NativeDetector.instance;
    }

    public ArrayList<NativeCard> detect(Mat m, long rotFlags) {
        synchronized (lock) {
            // Only the Mat's native address crosses into native code, so m must stay alive until
            // this returns.
            return detrec(nat_ptr, m.getNativeObjAddr());
        }
    }

    public ArrayList<NativeCard> detectManual(Mat m, long rotFlags) {
        synchronized (lock) {
            // Same as detect, but uses the native rec entry point instead of detrec.
            return rec(nat_ptr, m.getNativeObjAddr());
        }
    }

    public void setFilter(int[] filter) {
        filter(nat_ptr, filter);
    }

}
