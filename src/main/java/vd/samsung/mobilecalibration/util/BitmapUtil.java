/*
 * Copies a bitmap's pixels by way of a memory-mapped file. The pixels are written into a
 * read-write mapping of a fixed temporary file on external storage. The buffer is then rewound,
 * and a new ARGB_8888 bitmap of the same size is filled from it. copyBitmap recycles the source
 * bitmap once its pixels are in the file, while copyBitmapOriNotClear leaves it usable. Both map
 * the same file path and so share one backing file, and both return null when opening or mapping
 * the file throws an IOException.
 */
package vd.samsung.mobilecalibration.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapUtil {

    public static Bitmap copyBitmap(Bitmap orgBitmap){
        Logger.d("BitmapUtil","copyBitmap");
        RandomAccessFile raf = null;
        try {
            File fullpath =new File("/mnt/sdcard/ColorExportPro/temp.txt");
            fullpath.getParentFile().mkdirs();
            raf = new RandomAccessFile(fullpath, "rw");
            int w = orgBitmap.getWidth();
            int h = orgBitmap.getHeight();
            FileChannel ch = raf.getChannel();
            // The region is four bytes per pixel, matching ARGB_8888. A 1920 x 1080 bitmap maps
            // 8,294,400 bytes, and mapping in read-write mode grows the file to that length if it
            // is shorter.
            MappedByteBuffer cB = ch.map(FileChannel.MapMode.READ_WRITE, 0, w*h*4);
            orgBitmap.copyPixelsToBuffer(cB);
            Logger.d("BitmapUtil","copyBitmap1");
            // The source is freed as soon as its pixels are in the file, so a caller must not use
            // the bitmap it passed in after this call.
            orgBitmap.recycle();
            Logger.d("BitmapUtil","copyBitmap2");
            Logger.d("BitmapUtil","copyBitmap");
            Bitmap cpBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // copyPixelsToBuffer left the position after the copied bytes; without rewinding, the
            // copy below would find no bytes remaining and fail.
            cB.position(0);

            cpBitmap.copyPixelsFromBuffer(cB);
            ch.close();
            raf.close();

            return cpBitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the file also closes its channel; a second close does nothing.
            try {
                if (raf != null) raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Bitmap copyBitmapOriNotClear(Bitmap orgBitmap) {
        RandomAccessFile raf = null;
        try {
            File fullpath =new File("/mnt/sdcard/ColorExportPro/temp.txt");
            fullpath.getParentFile().mkdirs();
            raf = new RandomAccessFile(fullpath, "rw");
            int w = orgBitmap.getWidth();
            int h = orgBitmap.getHeight();
            FileChannel ch = raf.getChannel();
            MappedByteBuffer cB = ch.map(FileChannel.MapMode.READ_WRITE, 0, w*h*4);
            // Same steps as copyBitmap except that the source is never recycled, so the caller
            // ends up holding both bitmaps.
            orgBitmap.copyPixelsToBuffer(cB);
            Bitmap cpBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            cB.position(0);

            cpBitmap.copyPixelsFromBuffer(cB);
            ch.close();
            raf.close();

            return cpBitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the file also closes its channel; a second close does nothing.
            try {
                if (raf != null) raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
