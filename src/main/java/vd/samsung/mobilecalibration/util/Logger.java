/*
 * Wraps android.util.Log behind one static switch: every public method does nothing unless debug
 * is true. Otherwise each message is prefixed with a fixed label and the class name. The
 * two-argument d and e forms, and w and i, log under the tag MobileCalibration, while the three-
 * and four-argument forms take the tag from the caller. writeLog is a separate path that appends a
 * line to a per-day text file instead of logcat.
 */
package vd.samsung.mobilecalibration.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    /**
     * Package-visible and not final, so code in this package can silence all logging at run time
     * by setting it to false.
     */
    static boolean debug = true;

	public static void mdcLog(String className, String msg){
		// Goes through d(className, msg), so it is gated by debug and tagged MobileCalibration
		// like any other debug line.
		d(className," MDC Log : " + msg);
	}

	public static void d(String className, String msg){
		if(debug){
			d("MobileCalibration",className, msg);
		}
	}

    public static void d(String tag, String className, String msg){
        if(debug){
            Log.d(tag, "[Ver 1.204.3G] "+ className+" : "+msg);
        }
    }

	public static void e(String className, String msg, Throwable tr){
		if(debug){
			e("MobileCalibration",className, msg, tr);
		}
	}

    public static void e(String tag, String className, String msg, Throwable tr){
        if(debug){
            Log.e(tag,"[Ver 1.204.3G] "+ className+" : "+msg, tr);
        }
    }

	public static void w(String className, String msg){
		if(debug){
			Log.w("MobileCalibration","[Ver 1.204.3G] "+ className+" : "+msg);
		}
	}

	public static void i(String className, String msg){
		if(debug){
			Log.i("MobileCalibration","[Ver 1.204.3G] "+ className+" : "+msg);
		}
    }

    private static void writeLog(String content){
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat time = new SimpleDateFormat("hh:mm:ss");
        String getTime = time.format(date);
        // Each line gets the device model and a 12-hour hh:mm:ss time with no AM/PM marker, giving
        // the form "[model] [03:15:07] text".
        content = '[' + android.os.Build.MODEL + ']' +" [" + getTime + "] " + content;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String getDate = sdf.format(date);

        File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "ColorExportPro");
        if(!folder.exists()){
            folder.mkdirs();
        }
        // One file per calendar day: the name ends in the yyyyMMdd date, so a new file starts
        // after midnight.
        String str_Path_Full = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ColorExportPro/" + "ColorExportLog_" +    getDate + ".txt";
        File file = new File(str_Path_Full);
        // On a call that finds no file, the file is only created and this content is not written;
        // lines are appended from the next call on. I/O errors are ignored in both branches.
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }else{
            try {
                BufferedWriter bfw = new BufferedWriter(new FileWriter(str_Path_Full, true));
                bfw.write(content);
                bfw.write("\n");
                bfw.flush();
                bfw.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
    }
}
