/*
 * Turns camera frames of a grid of display tiles into per-tile colour results and drives the
 * camera and the on-screen overlay for that measurement. SetLocation sizes the guide and
 * calibration rectangles that Adjust and the drawing methods read. Adjust and Adjust2 steer
 * exposure through MCCamera and leave the chosen value in mCurrentExposure, which getColorArea
 * passes to the native CameraCalibration along with gains and IDs from DataManager. SetVignetting
 * prepares one correction Mat per exposure band, and VignettingOff picks one by the camera's
 * mAESet. BacklightCalculation then rescales dim tiles in the list that getColorArea returned.
 */
package vd.samsung.mobilecalibration.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Size;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import vd.samsung.mce.Process.CameraCalibration;
import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.util.Logger;

public class CoreDataProcess {
    private String TAG = "CoreDataProcess";

    private DataManager dManager;

    /**
     * Last luminance read by Adjust from mCalibrationRect; a negative reading makes Adjust return
     * false before touching exposure.
     */
    public float mCurrentBright = 0f;
    public float mBrightThreshold = 0.98f; //상위 몇%값을 측정 값으로 (마스킹 적용시)
    public Rect mCalibrationRect = null; //측정 영역
    public Rect mGuideRect = null; //가이드 영역

    /**
     * Shared exposure state: Adjust and Adjust2 write it, Adjust2 divides by it, and getColorArea
     * hands it to the native area measurement.
     */
    public long mCurrentExposure = 0;
    public float mTargetBright2 = 200.0f;
    public float mTargetBright = 162.0f;


    /**
     * One correction Mat per exposure band, filled by SetVignetting with modes 1 to 4 and chosen
     * in VignettingOff by MCCamera.mAESet; they stay null until SetVignetting runs.
     */
    public Mat vigMat;
    public Mat vigMat2;
    public Mat vigMat3;
    public Mat vigMat4;

    /**
     * Counts consecutive Adjust calls whose brightness fell inside the target band; any miss
     * resets it to zero.
     */
    private int mPassCount = 0;
    private Paint mGuidPaint = null;
    private Paint mCalibrationPaint = null;
    private Paint txtPaint = null;
    private Paint txtPaint2 = null;

    private CameraCalibration cameraCalibration;
    // OpenCV 네이티브 라이브러리 로드
    static {
        System.loadLibrary("opencv_java3");
    }

    /**
     * Builds the paints once so every draw call reuses them; the guide and calibration paints draw
     * 4-pixel outlines, and the two text paints centre their text horizontally on the x they are
     * given.
     */
    public CoreDataProcess(DataManager dManager) {
        this.dManager = dManager;
        cameraCalibration = new CameraCalibration();
        mGuidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mGuidPaint.setColor(Color.parseColor("#fe0000"));
        mGuidPaint.setStrokeWidth(4);
        mGuidPaint.setStyle(Paint.Style.STROKE);

        mCalibrationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCalibrationPaint.setColor(Color.parseColor("#5cdc55"));
        mCalibrationPaint.setStrokeWidth(4);
        mCalibrationPaint.setStyle(Paint.Style.STROKE);

        txtPaint = new Paint();
        txtPaint.setColor(Color.parseColor("#363636"));
        txtPaint.setTextAlign(Paint.Align.CENTER);
        txtPaint.setTextSize(50);
        txtPaint.setTypeface(Typeface.create("samsungone_300", Typeface.NORMAL));

        txtPaint2 = new Paint();
        txtPaint2.setColor(Color.parseColor("#363636"));
        txtPaint2.setTextAlign(Paint.Align.CENTER);
        txtPaint2.setTextSize(45);
        txtPaint2.setTypeface(Typeface.create("samsungone_300", Typeface.NORMAL));

    }

    /**
     * Measures every grid area in one native call and returns one 7-float array per area, or null
     * when the native side returns null or anything throws. The frame in bmp is overwritten with
     * the annotated copy only on success. Callers read indices 3 to 5 as channel levels and index
     * 6 as delta E.
     */
    public ArrayList<float[]> getColorArea(Bitmap bmp){
        int[] refxyY = new int[3];
        double colorTemperature, chromaticity;
        colorTemperature = dManager.getColorTemperature();
        // A cubic in 1/T for x, then a cubic in x for y; for 6500 K this gives x about 0.3135 and
        // y about 0.3237, stored as 3134 and 3236 after scaling by 10000 and truncating.
        chromaticity = -3.0258469*Math.pow(10,9)/( Math.pow(colorTemperature,3)) + 2.1070379*Math.pow(10,6) / (Math.pow(colorTemperature,2)) + 0.2226347*Math.pow(10,3) / colorTemperature + 0.24039; //x
        refxyY[0] = (int) (chromaticity * 10000);
        chromaticity = Math.pow(chromaticity, 3) * 3.081758 - Math.pow(chromaticity, 2) * 5.8733867 + 3.75112997 * chromaticity - 0.37001483;
        refxyY[1] = (int) (chromaticity * 10000); //y
        refxyY[2] = dManager.getLuminence(); //Y
        //Refx, Refy 찾기.
        int refX = 0;
        int refY =0;
        ArrayList<Item> itemArr = dManager.getItemArr();
        // The item whose ID equals the default ID gives the reference column and row; if several
        // match the last wins, and if none match it stays at 0,0.
        for(int i=0;  i < itemArr.size() ; i++){
            Item item = itemArr.get(i);
            if(item.getItemId() == dManager.getDefaultId()) {
                refX = item.getColumn();
                refY = item.getRow();
            }
        }

        int row = dManager.getRow();
        int column = dManager.getColumn();
        int[] colorGain = new int[row*column*3];

        // arrayID holds 1-based IDs in row-major order, and colorGain holds the R, G and B gains
        // of each cell interleaved, three ints per cell.
        int[] arrayID = new int[row*column];
        for(int py = 0 ; py < row ; py++){
            for(int px = 0 ; px < column ;px++) {
                int id = dManager.getIDToRowColmn(py, px);
                arrayID[py*column+px] = id+1;
                Item item = dManager.getItemToID( id);
                // A missing item stops filling only the rest of that row, leaving those entries at
                // zero.
                if(item == null)break;
                int index = py*column+px;
                colorGain[index*3] = item.getRGain();
                colorGain[index*3+1] = item.getGGain();
                colorGain[index*3+2] = item.getBGain();
            }
        }

        Mat src = new Mat();
        Mat temp = null;
        try {

            Utils.bitmapToMat(bmp, src);
            // src and temp start as identical copies of the frame. Only temp is copied back into
            // bmp afterwards; both are released on the way out.
            temp = src.clone();

            boolean calFlag = dManager.isCalMode();

            // src is read-only input here, while temp receives the drawn result that is later
            // copied back into bmp.
            float[] areaColor = cameraCalibration.getAreaColor(src.getNativeObjAddr(), column, row, refX, refY, temp.getNativeObjAddr(), mCurrentExposure, calFlag, colorGain, refxyY, (float) dManager.getMaxE(), arrayID, dManager.getModel_n());
            ArrayList<float[]> colorResult = null;
            if(areaColor != null) {
                colorResult = new ArrayList<float[]>();
                // The flat native array is cut into consecutive groups of seven, one per area in
                // the order the native side returns.
                for (int cnt = 0; cnt < areaColor.length; cnt += 7)
                    colorResult.add(new float[]{areaColor[cnt ], areaColor[cnt + 1], areaColor[cnt + 2], areaColor[cnt + 3], areaColor[cnt + 4], areaColor[cnt + 5], areaColor[cnt + 6]});
            }
            Utils.matToBitmap(temp, bmp);
            return  colorResult;
        }catch (Exception e){
            // On any exception bmp keeps its original pixels, and the finally block still frees
            // both native Mats.
            return null;
        } finally {
            src.release();
            if (temp != null)
                temp.release();
        }
    }


    /**
     * For each non-reference cell whose brightest channel (indices 3 to 5) is at most 450, scales
     * that cell's channels so the brightest becomes 500, and lowers the item's backlight by the
     * same ratio. colorResult must hold row times column entries in row-major order; arrays are
     * changed in place.
     */
    public void BacklightCalculation( ArrayList<float[]> colorResult){
        //Refx, Refy 찾기.
        int row = dManager.getRow();
        int column = dManager.getColumn();
        int refX = 0;
        int refY =0;
        ArrayList<Item> itemArr = dManager.getItemArr();
        for(int i=0;  i < itemArr.size() ; i++){
            Item item = itemArr.get(i);
            if(item.getItemId() == dManager.getDefaultId()) {
                refX = item.getColumn();
                refY = item.getRow();
            }
        }

        // Outside calibration mode refID stays -1, which matches no cell index, so every cell is
        // checked.
        int refID = -1;
        if(dManager.isCalMode()){
            refID = refY*column+refX;
        }

        float Gain_min = 450;
        float Gain_target = 500;

        for(int py = 0 ; py < row ; py++){
            for(int px = 0 ; px < column ;px++) {

                int ID = py*column+px;
                if(ID != refID) {

                    float[] mColor = colorResult.get(ID);

                    float mColorMax = 0;
                    for(int m = 3; m < 6; m++){
                        if(mColorMax < mColor[m]){
                            mColorMax = mColor[m];
                        }

                    }

                    // Example: channels 400, 300, 200 become 500, 375, 250, and a backlight of 100
                    // becomes 100 / 500 * 400 + 0.5 = 80.5, stored as 80.
                    if(mColorMax <= Gain_min) {

                        for(int k = 3; k < 6; k++) {

                            mColor[k] = (mColor[k] / mColorMax) * Gain_target;
                        }

                        int itemId = dManager.getIDToRowColmn(py, px);
                        Item item = dManager.getItemID(itemId);

                        if (item != null) {
                            item.setBackLight((int) (item.getBackLight() / Gain_target * mColorMax + 0.5));
                        }

                        colorResult.set(column*py + px, mColor);
                    }

                }
            }
        }

    }

    /**
     * One step of an exposure loop to call per frame: measures brightness, always sets a new
     * exposure, and returns true only once brightness has been within 5% of the target on four
     * consecutive calls. mPassCount is not cleared on success, so later in-band calls return true
     * at once.
     */
    public boolean Adjust(Bitmap pImgSrc, MCCamera MyCamera) {
        //Y 측정
        mCurrentBright = cameraCalibration.getLuminance(mBrightThreshold, pImgSrc, mCalibrationRect);
        if(mCurrentBright < 0)return false;
        mCurrentExposure = MyCamera.GetExposureTime();

        float nTargetBright = mTargetBright;
        long expos;
        // Above 230 the exposure is cut by a fixed 20% rather than scaled, since a bright reading
        // may be clipped and a ratio from it would understate the needed cut.
        if (mCurrentBright > 230) {
            expos = (long) (mCurrentExposure * 0.8);
        } else {
            // Proportional step: brightness 120 against target 162 gives a ratio of 1.35, so an
            // exposure of 10,000,000 becomes 13,500,000.
            double value = (double) nTargetBright / mCurrentBright;
            expos = (long) (mCurrentExposure * value);
        }

        MyCamera.SetExposureTime(expos);

        // For the default target of 162 the band is 162 plus or minus 8.1, so readings from 153.9
        // to 170.1 count.
        if (Math.abs(mCurrentBright - nTargetBright) <= (nTargetBright * 0.05f)) {
            mPassCount++;
            if (mPassCount < 4) {
                return false;
            }
            mCurrentExposure = MyCamera.GetExposureTime();
        } else {
            mPassCount = 0;
            return false;
        }

        return true;
    }

    /**
     * Snaps the measured exposure to one of five fixed values by the rate 1e9 / mCurrentExposure
     * and records the band in mAESet and mAESetD. Example: 5,000,000 gives 200, which lands in the
     * 120 band, so exposure becomes 8,333,333 and mAESet 4. Below 60 both values stay as they were
     * but are still applied; an exposure of 0 gives float Infinity and takes the first band.
     */
    public void Adjust2(MCCamera MyCamera) {
        //Camra Shutter Speed
        float ShutterSpeed = 1E09F / mCurrentExposure;

        if (ShutterSpeed >= 500) {
            mCurrentExposure = 2000000;
            MyCamera.mAESet = 1;
        } else if (ShutterSpeed >= 350) {
            mCurrentExposure = 2857142;
            MyCamera.mAESet = 2;
        } else if (ShutterSpeed >= 250) {
            mCurrentExposure = 4000000;
            MyCamera.mAESet = 3;
        } else if (ShutterSpeed >= 120) {
            mCurrentExposure = 8333333;
            MyCamera.mAESet = 4;
        } else if (ShutterSpeed >= 60) {
            mCurrentExposure = 16666667;
            MyCamera.mAESet = 5;
        }

        MyCamera.mAESetD = MyCamera.mAESet;
        MyCamera.SetExposureTime(mCurrentExposure);
    }

    /**
     * Creates four copies of the frame, each processed natively with a band number from 1 to 4, to
     * be read later by VignettingOff; the temporary src is released, while the four copies stay
     * live in the fields.
     */
    public void SetVignetting(Bitmap pImgSrc, int modelN){
        Mat src = new Mat();
        Utils.bitmapToMat(pImgSrc, src);

        vigMat = src.clone();
        cameraCalibration.vigFunc(vigMat.getNativeObjAddr(), 1, modelN);

        vigMat2 = src.clone();
        cameraCalibration.vigFunc(vigMat2.getNativeObjAddr(), 2, modelN);

        vigMat3 = src.clone();
        cameraCalibration.vigFunc(vigMat3.getNativeObjAddr(), 3, modelN);

        vigMat4 = src.clone();
        cameraCalibration.vigFunc(vigMat4.getNativeObjAddr(), 4, modelN);

        src.release();
        Logger.d(TAG, "SetVignetting"+String.valueOf(vigMat.getNativeObjAddr()));
    }

    /**
     * Applies the correction Mat matching the camera's current band and writes the result back
     * into pImgSrc in place.
     */
    public void VignettingOff(Bitmap pImgSrc, MCCamera myCamera)  {
        Mat src = new Mat();
        Utils.bitmapToMat(pImgSrc, src);
        Mat temp = src.clone();

        if(myCamera.mAESet == 1){
            if(vigMat != null)
                cameraCalibration.vigOff(src.getNativeObjAddr(), temp.getNativeObjAddr(), vigMat.getNativeObjAddr());
        }else if(myCamera.mAESet == 2){
            if(vigMat2 != null)
                cameraCalibration.vigOff(src.getNativeObjAddr(), temp.getNativeObjAddr(), vigMat2.getNativeObjAddr());
        }else if(myCamera.mAESet == 3){
            if(vigMat3 != null)
                cameraCalibration.vigOff(src.getNativeObjAddr(), temp.getNativeObjAddr(), vigMat3.getNativeObjAddr());
        }else{
            if(vigMat4 != null)
                cameraCalibration.vigOff(src.getNativeObjAddr(), temp.getNativeObjAddr(), vigMat4.getNativeObjAddr());
        }
        Utils.matToBitmap(temp, pImgSrc);
        src.release();
        temp.release();
    }

    public void SetTargetBright(int nTargetBright) {
        mTargetBright = nTargetBright;
    }



    /**
     * SetLocation must run first so that mGuideRect is set. hasResult picks the green calibration
     * paint instead of the red guide paint, and the labels are 1-based.
     */
    public void DrawGuidLine(Bitmap bitmap, boolean hasResult) {
        Logger.d(TAG, "::: paramBitmap  " + bitmap.getWidth() + ", he : " + bitmap.getHeight());

        Canvas cBitmap = new Canvas(bitmap);
        Paint mPaint = hasResult ? mCalibrationPaint :  mGuidPaint;

        cBitmap.drawRect(mGuideRect, mPaint);

        // Integer division drops the remainder, so with a 1000-pixel guide and 3 columns each cell
        // is 333 wide and the last pixel column of the guide is not covered by a cell.
        int cWidth = (mGuideRect.right - mGuideRect.left) / dManager.getColumn();
        int cHeight = (mGuideRect.bottom - mGuideRect.top) / dManager.getRow();

        for (int i = 0; i < dManager.getColumn(); i++) {
            for (int j = 0; j < dManager.getRow(); j++) {
                int id = dManager.getIDToRowColmn(j, i);
                Rect itemRect = new Rect();
                itemRect.left = i * cWidth + (mGuideRect.left);
                itemRect.right = itemRect.left + cWidth;
                itemRect.top = j * cHeight + (mGuideRect.top);
                itemRect.bottom = itemRect.top + cHeight;
                cBitmap.drawRect(itemRect, mPaint);

                int txtX = itemRect.left + ((itemRect.right - itemRect.left)/2);
                int txtY = itemRect.top + ((itemRect.bottom - itemRect.top)/2);
                // The label sits at the cell centre, with y as the text baseline, so it draws
                // slightly above the true middle.
                cBitmap.drawText(dManager.getContext().getString(R.string.ID)+" "+ String.valueOf(id+1) , txtX, txtY, txtPaint);

            }
        }

    }
    /**
     * Draws the same grid as the labelled version, always in the guide paint and without ID text.
     */
    public void DrawGuidLine(Bitmap bitmap) {
        Logger.d(TAG, "::: paramBitmap  " + bitmap.getWidth() + ", he : " + bitmap.getHeight());

        Canvas cBitmap = new Canvas(bitmap);

        cBitmap.drawRect(mGuideRect, mGuidPaint);

        int cWidth = (mGuideRect.right - mGuideRect.left) / dManager.getColumn();
        int cHeight = (mGuideRect.bottom - mGuideRect.top) / dManager.getRow();

        for (int i = 0; i < dManager.getColumn(); i++) {
            for (int j = 0; j < dManager.getRow(); j++) {
                dManager.getIDToRowColmn(j, i);
                Rect itemRect = new Rect();
                itemRect.left = i * cWidth + (mGuideRect.left);
                itemRect.right = itemRect.left + cWidth;
                itemRect.top = j * cHeight + (mGuideRect.top);
                itemRect.bottom = itemRect.top + cHeight;
                cBitmap.drawRect(itemRect, mGuidPaint);

            }
        }

    }
    /**
     * Draws every cell in the calibration paint with its 1-based ID and, when resultArr is given,
     * the delta E from index 6 formatted to one decimal 50 pixels below. resultArr is read in
     * row-major order, column * row + column index, not by item ID.
     */
    public void drawResultdE(Bitmap bitmap, ArrayList<float[]> resultArr) {
        Canvas cBitmap = new Canvas(bitmap);

        int cWidth = (mGuideRect.right - mGuideRect.left) / dManager.getColumn();
        int cHeight = (mGuideRect.bottom - mGuideRect.top) / dManager.getRow();

        for (int i = 0; i < dManager.getColumn(); i++) {
            for (int j = 0; j < dManager.getRow(); j++) {
                int id = dManager.getIDToRowColmn(j, i);
                Rect itemRect = new Rect();
                itemRect.left = i * cWidth + (mGuideRect.left);
                itemRect.right = itemRect.left + cWidth;
                itemRect.top = j * cHeight + (mGuideRect.top);
                itemRect.bottom = itemRect.top + cHeight;
                cBitmap.drawRect(itemRect, mCalibrationPaint);

                int txtX = itemRect.left + ((itemRect.right - itemRect.left)/2);
                int txtY = itemRect.top + ((itemRect.bottom - itemRect.top)/2);

                Item item = dManager.getItemToID(id);
                // The inner loop walks rows, so a missing item skips the remaining rows of that
                // column only.
                if(item == null)break;

                cBitmap.drawText(dManager.getContext().getString(R.string.ID) + " " + String.valueOf(id + 1), txtX, txtY, txtPaint);
                if(resultArr != null){
                    float[] resultColor = resultArr.get(dManager.getColumn()*j+i);

                    String itemdE = String.format("%.1f", resultColor[6]);
                    cBitmap.drawText(dManager.getContext().getString(R.string.delta_e) + " " + itemdE, txtX, txtY + 50, txtPaint2);

                }


            }
        }

    }
    /**
     *  Screen 측정영역 factor
     */
    public void SetLocation(Size size) {
        // Each cell starts at 82% of the frame width or height split across columns or rows; a 5
        // by 1 grid uses 90% instead. One side is then rederived from the other by a fixed ratio
        // chosen by rotation and wall type, which ignores the other starting value.
        float cWidth = size.getWidth() * 0.82f / dManager.getColumn();
        float cHeight = size.getHeight() * 0.82f / dManager.getRow();

        if(dManager.getColumn() == 5 && dManager.getRow() == 1){
            cWidth = size.getWidth() * 0.9f / dManager.getColumn();
            cHeight = size.getHeight() * 0.9f / dManager.getRow();
        }

        if (dManager.currentRotation == 0) {
            if (dManager.getWallType() == 0) {
                cHeight = cWidth * 0.56f;
            }else{
                if(dManager.getColumn() < dManager.getRow()){
                    cWidth = cHeight * 0.56f;
                }else{
                    cHeight = cWidth * 1.77f;
                }
            }

        } else {
            if (dManager.getWallType() == 0) {

                if(dManager.getColumn()<dManager.getRow()){
                    cWidth = cHeight*1.77f;
                }else{
                    cHeight = cWidth * 0.56f;
                }
            }else {
                cWidth = cHeight * 0.56f;
            }
        }

        // Example for 1920x1080, a 3 by 2 grid, rotation 0 and wall type 0: cWidth 524.8, cHeight
        // 293.9, so w 1574 and h 587, giving a guide from 173,246 to 1747,833.
        int w = (int) (cWidth * dManager.getColumn());
        int h = (int) (cHeight * dManager.getRow());

        mGuideRect = new Rect();
        mGuideRect.left = (size.getWidth() - w) / 2;
        mGuideRect.right = mGuideRect.left + w;
        mGuideRect.top = (size.getHeight() - h) / 2;
        mGuideRect.bottom = mGuideRect.top + h;

        // The calibration rect is a quarter of the guide's width and height, centred in the frame;
        // in the example above it spans 763,467 to 1156,613.
        w /= 4;
        h /= 4;

        mCalibrationRect = new Rect();
        mCalibrationRect.left = (size.getWidth() - w) / 2;
        mCalibrationRect.right = mCalibrationRect.left + w;
        mCalibrationRect.top = (size.getHeight() - h) / 2;
        mCalibrationRect.bottom = mCalibrationRect.top + h;

    }
}
