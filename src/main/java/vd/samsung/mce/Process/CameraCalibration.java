/*
 * Binds Java to the native library "ImageProc-lib" through four native methods. They take long
 * addresses, a Bitmap with a Rect region, and tuning values.
 */
package vd.samsung.mce.Process;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class CameraCalibration {

    static {
        // Runs once when the class is first used, so the library is loaded before any native
        // method is called.
        System.loadLibrary("ImageProc-lib");
    }
    public native float[] getAreaColor(long srcAddr, int columns, int rows, int refX, int refY, long tempAddr, float exposure, boolean calMode, int[] gains, int[] targetxyY, float maxE, int[] ids, int model);
    public native int getLuminance(float gain, Bitmap bitmap, Rect roi);
    public native void vigOff(long srcAddr, long dstAddr, long mapAddr);
    public native void vigFunc(long matAddr, int step, int model);

}
