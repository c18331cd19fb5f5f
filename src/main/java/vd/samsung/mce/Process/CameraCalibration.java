package vd.samsung.mce.Process;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class CameraCalibration {

    static {
        // Loads the library behind the native methods below; it must load before any of them is
        // called.
        System.loadLibrary("ImageProc-lib");
    }
    public native float[] getAreaColor(long address, int x, int y, int width, int height, long level, float gain, boolean is10bit, int[] pl, int[] shading, float gain_value, int[] raw, int raw_len);
    public native int getLuminance(float gain, Bitmap bitmap, Rect roi);
    public native void vigOff(long adrs, long adres, long dric);
    public native void vigFunc(long adress, int shading_color, int gainshads);

}
