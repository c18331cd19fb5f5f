/*
 * Runs a camera-driven display calibration as one shared instance. onStart opens the camera on a
 * worker HandlerThread. Each frame message then grabs the next frame, rotates it and runs it
 * through CoreDataProcess according to State, moving from INIT through ADJEST and
 * READY_CALIBRATION to CALIBRATION and COMPLET. In CALIBRATION, per-cell results go out either
 * through the socket (PC mode) or through DataManager's read and write calls, and replies come
 * back through sReceiveData or MDC_CallbackHandler. The step flags, retryCnt and cameraPause are
 * shared between the worker and those callbacks under mSync, and frames, state changes and results
 * reach the UI through mHandlerUI.
 */
package vd.samsung.mobilecalibration.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;

import vd.samsung.mce.Process.CameraCalibration;
import vd.samsung.mobilecalibration.util.Logger;

import static vd.samsung.mobilecalibration.Constants.Handler_Calibration_Complet;
import static vd.samsung.mobilecalibration.Constants.Handler_Calibration_FAIL;
import static vd.samsung.mobilecalibration.Constants.Handler_Calibration_Ready;
import static vd.samsung.mobilecalibration.Constants.Handler_Calibration_SUCCESS;
import static vd.samsung.mobilecalibration.Constants.Handler_Camera_Capture;
import static vd.samsung.mobilecalibration.Constants.Handler_Camera_Process;
import static vd.samsung.mobilecalibration.Constants.Handler_Connect_FAIL;
import static vd.samsung.mobilecalibration.Constants.Handler_PCLess_Read_Complet;
import static vd.samsung.mobilecalibration.Constants.Handler_PCLess_Write_BackLight_Complet;
import static vd.samsung.mobilecalibration.Constants.Handler_PCLess_Write_Complet;

/**
 * Implementing Handler.Callback lets the worker Handler built in onStart deliver its frame
 * messages straight to handleMessage on the worker thread.
 */
public class CalibrationProcess implements android.os.Handler.Callback {

    /**
     * handleMessage picks its work by this value; STOP makes CameraGrab refuse new grabs, and
     * PAUSE makes handleMessage drop messages.
     */
    public enum State { STATE_INIT, STATE_READY, STATE_CALIBRATION, STATE_READY_CALIBRATION, STATE_ADJEST, STATE_READJEST, STATE_COMPLET, STATE_STOP, STATE_PAUSE }
    /**
     * Set by getInstance(Context); onDestroy clears it so the next call builds a new instance.
     */
    private static CalibrationProcess instance = null;

    private String TAG = "CalibrationProcess";
    private Context mContext;
    private HandlerThread mHandlerThread;
    private Handler mInterHandler;
    private Handler mHandlerUI;
    private MCCamera mcCamera;
    private SocketDataProcess mSocket;
    private DataManager dManager;
    private CoreDataProcess mCoreData;
    private State mCurrentState;
    /**
     * Lock for the frame work in handleMessage, the reply callbacks, and the state changes in
     * onStart, onPause and onStop's cleanup.
     */
    private Object mSync;
    /**
     * Request step: 0 not sent, 1 sent and waiting, 2 reply received. isSendCalibrationData uses 0
     * and 1 the same way for the calibration data, and 2 once calibration has completed.
     */
    private int isSendReqeustData = 0;
    private int isSendCalibrationData = 0;
    /**
     * Counts finished write rounds; round 0 also takes the before capture and the backlight
     * calculation, and in PC-less mode writes the backlight before the gains.
     */
    public int retryCnt = 0;
    /**
     * Set on a failed exchange; handleMessage keeps grabbing frames but skips processing them
     * until a reset or a resume from pause clears it.
     */
    public boolean cameraPause = false;

    /**
     * Records an onStart that arrived while onStop's cleanup (isStopPress) was still running, so
     * the cleanup can start again when it ends.
     */
    private boolean isReStart = false;
    /**
     * Maps the display rotation to the degrees imagRotate turns each frame; 360 is a full turn, so
     * ROTATION_90 leaves the frame as captured.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    /**
     * Follows whether the latest READY_CALIBRATION frame found the color areas; calibrationStart
     * only moves on when it is set.
     */
    private boolean isReadyCalibration = false;
    /**
     * Display rotation of the previous frame; a change resets the vignetting data.
     */
    private int lastRotation = 0;
    public File mediaStorageDir;
    /**
     * True while a request or a write is in flight; it holds back the success message so it is not
     * sent mid-exchange.
     */
    private boolean isDataCommunicationg = false;
    private boolean isStopPress = false;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 360);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    public CalibrationProcess(Context context) {
        Logger.d(TAG, ":::CalibrationProcess()::::::::");
        mContext = context;
        // Starting in STOP means CameraGrab refuses to grab until onStart moves the state to INIT.
        mCurrentState = State.STATE_STOP;
        mSync = new Object();
        dManager = DataManager.getInstance();
    }

    public static CalibrationProcess getInstance(Context context) {
        // The context is only kept from the first call; later calls return the existing instance
        // unchanged.
        if(instance == null)
            instance = new CalibrationProcess(context);

        return instance;
    }

    public boolean isDataCommunicationg() {
        return isDataCommunicationg;
    }

    public static CalibrationProcess getInstance() {
        return instance;
    }

    public void onDestroy() {
        // onStop returns before its cleanup thread ends, so that thread can still close the camera
        // of this instance after it is dropped here.
        onStop();
        instance = null;
    }

    public void allReset() {
        // Clears the exchange flags and the pause so the next CALIBRATION frame starts a new
        // request at round 0; onStop's cleanup calls this after closing the camera.
        isSendReqeustData = 0;
        isSendCalibrationData = 0;
        retryCnt = 0;
        cameraPause = false;
    }

    public void reset() {
        // Clears the same fields as allReset.
        isSendReqeustData = 0;
        isSendCalibrationData = 0;
        retryCnt = 0;
        cameraPause = false;
    }

    public void setCalibrationViewHandler(Handler onMessageHandler) {
        // Many UI sends below use this handler without a null check, so it has to be set before
        // frames or replies arrive.
        mHandlerUI = onMessageHandler;
    }

    public void onStart() {
        Logger.d(TAG, ":::onStart():::::::: " + mCurrentState);
        synchronized (mSync) {
            // Resume after onPause: the camera is still open, but handleMessage returned before
            // calling CameraGrab while paused, so the grab loop stopped and CameraGrab restarts
            // it. The state is assigned directly, so no message 5 is sent.
            if (mCurrentState == State.STATE_PAUSE && mcCamera != null) {
                mCurrentState = State.STATE_INIT;
                retryCnt = 0;
                isSendReqeustData = 0;
                isSendCalibrationData = 0;
                // Registers the receive callback again so socket replies reach sReceiveData.
                if (mSocket != null)
                    dManager.sControl.setReceiveCallback(sReceiveData);

                CameraGrab();
                return;
            }

            Logger.d(TAG, "mcCamera " + mcCamera);
            // A stop is still being cleaned up; its cleanup calls onStart again when it ends.
            if(mcCamera != null && isStopPress == true) {
                isReStart = true;
                return;
            }

            // Already running, so a second onStart does nothing.
            if(mcCamera != null)
                return;

            mCurrentState = State.STATE_STOP;
            // Frame work runs on this thread, and the handler routes its messages to
            // handleMessage.
            mHandlerThread = new HandlerThread("MainProcess");
            mHandlerThread.start();
            mInterHandler = new Handler(mHandlerThread.getLooper(), this);
            // A non-null socket means PC socket mode; in PC mode, handleMessage treats a null
            // socket as the signal to take the UI-mode path.
            mSocket = dManager.sDataProcess;
            Logger.d(TAG, "mSocket " + mSocket);
            if (mSocket != null)
                dManager.sControl.setReceiveCallback(sReceiveData);

            isReStart = false;
            isReadyCalibration = false;

            mcCamera = MCCamera.getInstance(mContext);
            // 1920x1080 is requested; cSize is the size the camera accepts, and the first
            // measurement location uses it.
            Size captureSize = new Size(1920, 1080);
            Size cSize = mcCamera.SetCameraCaptureSize(captureSize);
            if(mcCamera.open()) {
                Logger.d(TAG, " >>>>>>>>>> mcCamera " + mcCamera);
                if(mcCamera == null) {
                    mcCamera = MCCamera.getInstance(mContext);
                    cSize = mcCamera.SetCameraCaptureSize(captureSize);
                }
                mcCamera.SetISO(50);
                mcCamera.SetExposureMode(mcCamera.mAESetD);

                mCoreData = new CoreDataProcess(DataManager.getInstance());
                mCoreData.SetTargetBright(162);
                mCoreData.SetLocation(cSize);
                // STOP to INIT is a change, so the UI gets message 5.
                setWorkState(State.STATE_INIT);
                if (mInterHandler != null) {
                    // Starts the loop with a frame message that carries no image: handleMessage
                    // asks CameraGrab for a frame and then drops this message.
                    Message message = mInterHandler.obtainMessage(Handler_Camera_Process);
                    message.what = Handler_Camera_Process;
                    mInterHandler.sendMessage(message);
                }
            } else {
                // On open failure the thread is torn down and the camera stays closed; the next
                // onStart, on the page's next resume, tries again.
                mcCamera =  null;
                Logger.d(TAG, "Camera Open fail");
                if(mHandlerThread != null) {
                    mHandlerThread.quit();
                    try {
                        mHandlerThread.join(5000);
                    } catch ( InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


    }

    /**
     * Camera callback for each grabbed bitmap; it wraps the bitmap as "image" in a frame message
     * for the worker. Once onStop clears mInterHandler, frames are dropped here.
     */
    MCCamera.GrabImageAvailable onGrabImageProcess = new MCCamera.GrabImageAvailable() {
        @Override
        public void onImageAvailable(Bitmap bitmap) {
            if (mInterHandler != null) {
                Message message = mInterHandler.obtainMessage(Handler_Camera_Process);
                message.what = Handler_Camera_Process;
                Bundle data = new Bundle();
                data.putParcelable("image",bitmap);
                message.setData(data);
                mInterHandler.sendMessage(message);
            }
        }
    };

    private boolean isFinsishEvent = false;
    /**
     * Asks the next finished exchange to end the run and tell the UI with message 11; see
     * onSocketProcessFinish.
     */
    public void setFinish() {
        isFinsishEvent = true;
    }

    private boolean isBackEvent = false;
    /**
     * Same as setFinish, but for going back to the preview, with message 10.
     */
    public void setBackPreview() {
        isBackEvent = true;
    }

    /**
     * Consumes the finish and back flags at the end of an exchange. If either is set, the UI gets
     * 11 when finish was asked and 10 otherwise, both flags clear, and the method returns false so
     * writeCompletAndRetryCheck stops the round. With neither set, it returns true.
     */
    private boolean onSocketProcessFinish() {
        Logger.d(TAG, "onSocketProcessFinish " + isFinsishEvent + " " + isBackEvent);
        if(isFinsishEvent == true || isBackEvent == true) {
            if (mHandlerUI != null) {
                Message msg = mHandlerUI.obtainMessage(10);
                msg.what = isFinsishEvent ? 11 : 10;
                mHandlerUI.sendMessage(msg);
            }
            isFinsishEvent = false;
            isBackEvent = false;
            return false;
        }
        return true;
    }

    /**
     * Starts calibration only after a READY_CALIBRATION frame has found the color areas; otherwise
     * the state stays the same and false is returned.
     */
    public boolean calibrationStart() {
        if (isReadyCalibration)
            setWorkState(State.STATE_CALIBRATION);
        return isReadyCalibration;
    }

    /**
     * Only a real change sends message 5; several places assign mCurrentState directly and send no
     * message 5.
     */
    private void setWorkState(State work_state) {
        if (mCurrentState != work_state) {
            mCurrentState = work_state;
            if (mHandlerUI != null) {
                Message msg = mHandlerUI.obtainMessage(5);
                msg.what = 5;
                mHandlerUI.sendMessage(msg);
            }
        }
    }

    public void onPause() {
        // The camera and thread stay up; handleMessage drops the next message before CameraGrab,
        // which stops the grab loop until onStart.
        synchronized (mSync) {
        mCurrentState = State.STATE_PAUSE;
        }
    }

    /**
     * Flags change at once, but teardown runs on its own thread. mInterHandler is cleared first
     * so late grab callbacks are dropped. The worker gets up to 5 seconds to finish the frames
     * already queued, which take mSync, so the join runs outside it; then the camera closes under
     * mSync. An onStart that arrives while isStopPress is true only sets isReStart, and the
     * finally block calls onStart after cleanup. mSync is reentrant, so that call can take the
     * lock again.
     */
    public void onStop() {
        // These fields change at once on the caller's thread, so CameraGrab refuses new grabs
        // right away.
        mCurrentState = State.STATE_STOP;
        isReStart = false;
        isReadyCalibration = false;
        isStopPress = true;
        new Thread(){
            @Override
            public void run() {
                super.run();
                synchronized (mSync) {
                    mInterHandler = null;
                }
                try {
                    if(mHandlerThread != null) {
                        mHandlerThread.quitSafely();
                        mHandlerThread.join(5000);
                    }
                } catch (InterruptedException ie) {
                    Logger.d("MainProcess", "Stop(), Thread stop timeout, " + ie.getMessage());
                    ie.printStackTrace();
                } finally {
                    synchronized (mSync) {
                        try {
                            if (mcCamera != null) {
                                boolean result = mcCamera.Close();
                                // The reference is kept when Close reports failure, so a later
                                // onStart sees a camera and does not reopen it.
                                if(result)
                                    mcCamera = null;
                            }
                            allReset();
                        } catch (Exception e) {
                            Logger.d("MainProcess", "Stop(), camera close exception, " + e.getMessage());
                            e.printStackTrace();
                        } finally {
                            isStopPress = false;
                            if(isReStart)
                                onStart();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Finds the largest backlight over all cells and returns true when it is above getMaxE.
     * Example: backlights 10, 40 and 25 with getMaxE 30 give a maximum of 40, so the result is
     * true.
     */
    private boolean reAdjust(ArrayList resultArr) {
        float max_backLight = 0;
        boolean isReAji = false;
        for (int py = 0; py < dManager.getRow(); py++) {
            for (int px = 0; px < dManager.getColumn(); px++) {
                int id = dManager.getIDToRowColmn(py, px);
                Item item =  dManager.getItemToID(id);
                if (max_backLight < item.getBackLight())
                    max_backLight = item.getBackLight();
            }
        }
        if(max_backLight > dManager.getMaxE()) {
            isReAji = true;
        }

        return isReAji;
    }

    private boolean reCalibration(CoreDataProcess cData) {
        // True when the image is brighter than mTargetBright2 at a shutter speed below 350, or
        // darker than mTargetBright at a speed above 45. Example: speed 100 with brightness under
        // mTargetBright matches the second clause.
        int shutterSpeed = mcCamera.GetShutterSpeed();
        if((shutterSpeed < 350 && cData.mCurrentBright > cData.mTargetBright2) ||
                (shutterSpeed > 45 && cData.mCurrentBright < cData.mTargetBright))
            return true;
        return false;
    }

    /**
     * Reply path for socket data; handleMessage also calls it directly with "1" in UI mode.
     * socketReciveDataParcel turns the text into a code: 0 or 1 completes a pending request and 2
     * fails it, while for pending calibration data 1 completes the write round and 2 fails it.
     */
    SoketControl.SocketReceiveData sReceiveData = new SoketControl.SocketReceiveData() {
        @Override
        public void onReceiveData(String data) {
            Logger.d(TAG, "paramString " + data);
            isDataCommunicationg = false;

            synchronized (mSync) {
                int code = dManager.socketReciveDataParcel(data);
                // A reply to the request moves step 1 to 2, so the next CALIBRATION frame sends
                // the calibration data; a pending finish or back request is handled here too.
                if((code == 0 || code == 1) && isSendReqeustData == 1) {
                    isSendReqeustData = 2;
                    onSocketProcessFinish();
                } else if(code == 2 && isSendReqeustData == 1) {
                    isSendReqeustData = 2;
                    cameraPause = true;
                    Message msg = mHandlerUI.obtainMessage(Handler_Calibration_Complet);
                    msg.what = Handler_Calibration_Complet;
                    msg.obj = Handler_Calibration_FAIL;
                    mHandlerUI.sendMessage(msg);
                }

                // Calibration data is only sent once the request step is 2, so a reply here does
                // not also match the request branch above.
                if(isSendCalibrationData == 1 && code == 1) {
                    writeCompletAndRetryCheck();
                } else if(isSendCalibrationData == 1 && code == 2) {
                    Logger.d("MainProcess", "Fail");
                    cameraPause = true;
                    Message msg = mHandlerUI.obtainMessage(Handler_Calibration_Complet);
                    msg.what = Handler_Calibration_Complet;
                    msg.obj = Handler_Calibration_FAIL;
                    mHandlerUI.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Asks the camera for one frame, which comes back through onGrabImageProcess. While the camera
     * is still opening in INIT, a frame message with no image is posted again after 300 ms
     * instead; in other states nothing is requested then. Returns false with no camera or in STOP.
     */
    public boolean CameraGrab() {
        if(mcCamera != null && mCurrentState != State.STATE_STOP) {
            if(mcCamera.getCameraState() == MCCamera.Camera_State.OPENING) {
                if (mCurrentState == State.STATE_INIT) {
                    if (mInterHandler != null) {
                        Message message = mInterHandler.obtainMessage(Handler_Camera_Process);
                        message.what = Handler_Camera_Process;
                        mInterHandler.sendMessageDelayed(message, 300);
                    }
                }
            } else {
                mcCamera.GrabBitmap(onGrabImageProcess);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies each cell's result into its DataManager item, then writes the items out through the
     * PC-less path. resultArr is row-major: with 3 columns, row 1 column 2 reads entry 1*3+2 = 5.
     * Each entry holds red, green and blue at 0 to 2, the three gains at 3 to 5 (truncated to int)
     * and delta E at 6.
     */
    private void sendPCLessGainWrite(ArrayList<float[]> resultArr) {
        int row = dManager.getRow();
        int column = dManager.getColumn();
        for (int py = 0; py < row; py++) {
            for (int px = 0; px < column; px++) {
                int id = dManager.getIDToRowColmn(py, px);
                Item item = dManager.getItemToID(id);
                // A missing item ends only the current row; later rows are still copied.
                if (item == null)
                    break;
                if(resultArr != null) {
                    float[] resultColor = resultArr.get(py * column + px);
                    item.setRED(resultColor[0]);
                    item.setGREEN(resultColor[1]);
                    item.setBLUE(resultColor[2]);
                    item.setRGain((int) resultColor[3]);
                    item.setGGain((int) resultColor[4]);
                    item.setBGain((int) resultColor[5]);
                    item.setDeltaE(resultColor[6]);
                }
            }
        }
        // Round 0 writes the backlight first, and its completion in MDC_CallbackHandler then
        // writes the gains; later rounds write the gains directly. The items go out as a copy from
        // cloneArray.
        if(retryCnt == 0)
            dManager.sendWriteBackLight(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler, false);
        else
            dManager.sendWriteGain(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler, false);
    }

    private void sendPCLessGainRead() {
        // Completion comes back to MDC_CallbackHandler as Handler_PCLess_Read_Complet.
        dManager.sendReadGain(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler, 0 );
    }

    /**
     * Built on the main looper and passed to the DataManager read and write calls as their
     * completion handler; obj carries the result code.
     */
    private Handler MDC_CallbackHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The mdc controls call this directly, on their own threads or the main looper, not
            // on the worker thread, so the flags change under mSync as in sReceiveData. obj 0
            // means the exchange failed: as on a "2" from the PC program, frames pause and the UI
            // gets message 2 with 0.
            if (msg.what == Handler_PCLess_Read_Complet) {
                // The result is unboxed from obj, so the caller must put an Integer there.
                if((int)msg.obj == Handler_Connect_FAIL) {
                    Logger.d(TAG, "Handler_PCLess_Read_Complet Handler_Connect_FAIL");
                    onExchangeFail();
                } else {
                    Logger.d(TAG, "Handler_PCLess_Read_Complet Handler_Connect_SUCCESS");
                    synchronized (mSync) {
                        // Moves a pending request to "reply received", so the next CALIBRATION
                        // frame sends the gains.
                        if(isSendReqeustData == 1)
                            isSendReqeustData = 2;
                    }
                    isDataCommunicationg = false;
                    onSocketProcessFinish();
                }
            } else if (msg.what == Handler_PCLess_Write_BackLight_Complet) {
                if((int)msg.obj == Handler_Connect_FAIL) {
                    Logger.d(TAG, "Handler_PCLess_Write_BackLight_Complet Handler_Connect_FAIL");
                    onExchangeFail();
                } else {
                    Logger.d(TAG, "Handler_PCLess_Write_BackLight_Complet Handler_Connect_SUCCESS");
                    // Backlight done; this chains the gain write, whose completion arrives as
                    // Handler_PCLess_Write_Complet.
                    dManager.sendWriteGain(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler, false);
                }
            } else if (msg.what == Handler_PCLess_Write_Complet) {
                if((int)msg.obj == Handler_Connect_FAIL) {
                    Logger.d(TAG, "Handler_PCLess_Write_Complet Handler_Connect_FAIL");
                    onExchangeFail();
                } else {
                    Logger.d(TAG, "Handler_PCLess_Write_Complet Handler_Connect_SUCCESS");
                    synchronized (mSync) {
                        // Held under mSync because writeCompletAndRetryCheck changes the step
                        // flags the worker reads.
                        writeCompletAndRetryCheck();
                    }
                }
            }
        }

        // Failure path shared by the three completions.
        private void onExchangeFail() {
            isDataCommunicationg = false;
            synchronized (mSync) {
                cameraPause = true;
                Message fail = mHandlerUI.obtainMessage(Handler_Calibration_Complet);
                fail.what = Handler_Calibration_Complet;
                fail.obj = Handler_Calibration_FAIL;
                mHandlerUI.sendMessage(fail);
            }
        }
    };

    /**
     * Ends one write round; both callers hold mSync. A pending finish or back stops here and
     * leaves the flags as they are. With rounds left, both step flags go back to 0 so the next
     * CALIBRATION frame starts another request; with none left, the state becomes COMPLET and the
     * UI gets success.
     */
    private void writeCompletAndRetryCheck() {
        retryCnt += 1;
        Logger.d("MainProcess", "::: Complet " + dManager.isCalMode() +" , " + dManager.getMaxIteration() + " , " + retryCnt);
        isDataCommunicationg = false;
        boolean isPass = onSocketProcessFinish();
        if(isPass == false)
                return;

        // Normal mode allows getMaxIteration rounds and calibration mode four. Example with
        // getMaxIteration 3: after the first write retryCnt is 1, and 3 > 1 goes on; after the
        // third write it is 3, so calibration completes.
        if((!dManager.isCalMode() && dManager.getMaxIteration() > retryCnt) || (dManager.isCalMode() && (1 + 3) > retryCnt)) {
            isSendCalibrationData = 0;
            isSendReqeustData = 0;
        } else {
            // The count is stepped back, so after completion it is one less than the number of
            // writes.
            retryCnt -= 1;
            isSendCalibrationData = 2;
            mCurrentState = State.STATE_COMPLET;
            Message msg = mHandlerUI.obtainMessage(Handler_Calibration_Complet);
            msg.what = Handler_Calibration_Complet;
            msg.obj = Handler_Calibration_SUCCESS;
            mHandlerUI.sendMessage(msg);
        }
    }

    // Returns true while calibration has to go on, i.e. not every cell is below the maximum delta E yet.
    private boolean isMaxDeltaECheck(ArrayList<float[]> resultArr) {
        // In calibration mode this check always asks to go on, so the round limit decides when the
        // run ends.
        if(dManager.isCalMode() == true) {
            return true;
        }
        // Counts cells whose delta E (entry 6) is below getMaxE. Example: a 2x2 grid with getMaxE
        // 3 and delta E values 1, 2, 2.5 and 4 passes 3 of 4 cells, so the result is true. With no
        // results the count stays 0, and calibration goes on unless the grid has no cells.
        int cnt = 0;
        for (int px = 0; px < dManager.getColumn(); px++) {
            for (int py = 0; py < dManager.getRow(); py++) {
                if(resultArr != null) {
                    float[] resultColor = resultArr.get(py * dManager.getColumn() + px);
                    if (dManager.getMaxE() > resultColor[6])
                        cnt = cnt + 1;
                }
            }
        }
        int totalCnt = dManager.getColumn()*dManager.getRow();
        Logger.d(TAG, "isMaxDeltaECheck ::::::: passCnt " + cnt + " totalCnt " + totalCnt);
        return cnt < dManager.getColumn()*dManager.getRow();
    }

    /**
     * Turns the frame by the ORIENTATIONS angle for the current display rotation and stores that
     * rotation in dManager.currentRotation for handleMessage. The input bitmap is recycled, so
     * callers may only use the returned one.
     */
    private Bitmap imagRotate(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        Matrix m = new Matrix();
        WindowManager winManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        dManager.currentRotation = winManager.getDefaultDisplay().getRotation();
        int rotationDegree = ORIENTATIONS.get(dManager.currentRotation);
        m.postRotate(rotationDegree);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, m,
                true);
        bmp.recycle();
        return rotatedBitmap;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning here, before CameraGrab, is what stops the frame loop while paused.
        if(mCurrentState == State.STATE_PAUSE) {
            return false;
        }

        if(message.what == Handler_Camera_Process) {
            synchronized (mSync) {
                // The next frame is requested before this one is processed, so the loop keeps
                // going even when this frame is dropped below.
                if (mCurrentState != State.STATE_STOP)
                    CameraGrab();
                // After a failure, frames keep arriving but none is processed or shown.
                if (cameraPause == true)
                    return false;

                Bitmap srcimg = message.getData().getParcelable("image");
                // The starting message from onStart and the 300 ms retries carry no image.
                if (srcimg == null)
                    return false;

                int prevRotation = lastRotation;
                srcimg = imagRotate(srcimg);
                lastRotation = dManager.currentRotation;
                Size imgSize = new Size(srcimg.getWidth(), srcimg.getHeight());
                // The measurement location follows the rotated frame size on each frame.
                mCoreData.SetLocation(imgSize);
                // disimg is a mutable copy used for analysis; srcimg gets the drawings and goes to
                // the UI.
                Bitmap disimg = srcimg.copy(srcimg.getConfig(), true);
                // On a rotation change, the vignetting data are rebuilt from this frame and the
                // frame is dropped. lastRotation starts at 0, which is Surface.ROTATION_0, so a
                // first frame at any other rotation also rebuilds them.
                if(prevRotation != lastRotation) {
                    mCoreData.vigMat = null;
                    mCoreData.vigMat2 = null;
                    mCoreData.vigMat3 = null;
                    mCoreData.vigMat4 = null;
                    mCoreData.SetVignetting(disimg, dManager.getModel_n());
                    return false;
                }

                ArrayList<float[]> resultArr = null;

                // The first frame sets up vignetting; READY then matches the else-if chain below
                // in the same frame, which moves on to ADJEST and sends Handler_Calibration_Ready.
                if (mCurrentState == State.STATE_INIT) {
                    mCoreData.SetVignetting(disimg, dManager.getModel_n());
                    setWorkState(State.STATE_READY);
                }

                // Adjust is tried on each frame until it returns true; then Adjust2 runs once, the
                // cells are measured and the state moves to READY_CALIBRATION.
                if (mCurrentState == State.STATE_ADJEST) {
                    mCoreData.VignettingOff(disimg, mcCamera);
                    if (mCoreData != null && mcCamera != null) {
                        if (mCoreData.Adjust(disimg, mcCamera)) {
                            mCoreData.Adjust2(mcCamera);
                            resultArr = mCoreData.getColorArea(disimg);
                            if(resultArr != null) {
                                mCoreData.drawResultdE(srcimg, resultArr);
                            }
                            setWorkState(State.STATE_READY_CALIBRATION);
                        }
                    }
                } else if(mCurrentState == State.STATE_READY_CALIBRATION) {
                    mCoreData.VignettingOff(disimg, mcCamera);
                    resultArr = mCoreData.getColorArea(disimg);
                    if(resultArr != null) {
                        mCoreData.drawResultdE(srcimg, resultArr);
                    }
                    // Tracks the latest frame, so calibrationStart only starts when the last frame
                    // found the cells.
                    if(resultArr != null)
                        isReadyCalibration = true;
                    else
                        isReadyCalibration = false;

                } else if (mCurrentState == State.STATE_CALIBRATION) {
                    if (mCoreData != null) {
                        mCoreData.VignettingOff(disimg, mcCamera);
                        resultArr = mCoreData.getColorArea(disimg);
                        if (resultArr != null) {
                            mCoreData.drawResultdE(srcimg, resultArr);
                        }
                    }

                    // No socket in PC mode: in UI mode, replies are fed straight to sReceiveData
                    // as "1". One frame sends the request, and its reply moves the step to 2. The
                    // next frame stores the results, runs the backlight calculation on round 0,
                    // and replies "1" again, which ends a write round.
                    if(mSocket == null && dManager.isPCMode() == true) {
                        if (dManager.isUIMode() == true && isSendReqeustData == 0 && resultArr != null) {
                            isSendReqeustData = 1;
                            setResultGain(resultArr);
                            sReceiveData.onReceiveData("1");
                        } else if (dManager.isUIMode() == true && isSendReqeustData == 2 && isSendCalibrationData == 0 && resultArr != null) {
                            isSendCalibrationData = 1;
                            if (retryCnt == 0)
                                mCoreData.BacklightCalculation(resultArr);
                            setResultGain(resultArr);
                            dManager.setBeforeCapture(srcimg);
                            sReceiveData.onReceiveData("1");
                        }
                    } else {
                        // Outside calibration mode, the run ends as soon as every cell's delta E
                        // is below getMaxE. The success message waits while an exchange is in
                        // flight, and COMPLET frames send it later.
                        if(isMaxDeltaECheck(resultArr) == false) {
                            isSendCalibrationData = 2;
                            mCurrentState = State.STATE_COMPLET;
                            if(dManager.getBeforeCapture() == null)
                                dManager.setBeforeCapture(srcimg);
                            dManager.setAfterCapture(srcimg);
                            if(isDataCommunicationg == false) {
                                Message msg = mHandlerUI.obtainMessage(Handler_Calibration_Complet);
                                msg.what = Handler_Calibration_Complet;
                                msg.obj = Handler_Calibration_SUCCESS;
                                mHandlerUI.sendMessage(msg);
                            }
                            return false;
                        }

                        // In PC mode this branch always has a socket, because a null socket in PC
                        // mode takes the branch above.
                        if(isSendReqeustData == 0) {
                            isDataCommunicationg = true;
                            if (dManager.isPCMode() == true)
                                mSocket.sendRequestData();
                            else
                                sendPCLessGainRead();
                            isSendReqeustData = 1;
                        }

                        // Once the reply is in, the calibration data goes out once per round;
                        // round 0 keeps this frame as the before capture and computes the
                        // backlight.
                        if(isSendReqeustData == 2 && isSendCalibrationData == 0 && resultArr != null) {
                            isSendCalibrationData = 1;
                            if(retryCnt == 0)
                                dManager.setBeforeCapture(srcimg);
                            if(retryCnt == 0) {
                                mCoreData.BacklightCalculation(resultArr);
                            }

                            isDataCommunicationg = true;
                            if(dManager.isPCMode() == true)
                                mSocket.sendSocketData(srcimg, resultArr);
                            else
                                sendPCLessGainWrite(resultArr);
                        }
                    }

                    // From the first send on, each measured frame replaces the after capture.
                    if(isSendCalibrationData > 0 && resultArr != null)
                        dManager.setAfterCapture(srcimg);

                } else if (mCurrentState == State.STATE_READY) {
                    // Assigned directly, so no message 5 is sent; the UI learns of this step from
                    // Handler_Calibration_Ready.
                    mCurrentState = State.STATE_ADJEST;
                    Message msg = mHandlerUI.obtainMessage(Handler_Calibration_Ready);
                    msg.what = Handler_Calibration_Ready;
                    mHandlerUI.sendMessage(msg);
                } else if(mCurrentState == State.STATE_COMPLET) {
                    if (mCoreData != null) {
                        mCoreData.VignettingOff(disimg, mcCamera);
                        resultArr = mCoreData.getColorArea(disimg);
                        if (resultArr != null) {
                            mCoreData.drawResultdE(srcimg, resultArr);
                        }
                        dManager.setAfterCapture(srcimg);
                    }
                    // Sent again on each COMPLET frame while no exchange is pending.
                    if(isDataCommunicationg == false) {
                        Message msg = mHandlerUI.obtainMessage(Handler_Calibration_Complet);
                        msg.what = Handler_Calibration_Complet;
                        msg.obj = Handler_Calibration_SUCCESS;
                        mHandlerUI.sendMessage(msg);
                    }
                }

                // Guide lines and results are drawn on srcimg for every state that reaches this
                // point.
                mCoreData.DrawGuidLine(srcimg, resultArr != null);
                if(resultArr != null)
                    mCoreData.drawResultdE(srcimg, resultArr);

                CameraCalibration cc = new CameraCalibration();
                // Brightness of the calibration area, kept in mCurrentBright, which reCalibration
                // compares with the targets.
                mCoreData.mCurrentBright = cc.getLuminance(mCoreData.mBrightThreshold, srcimg, mCoreData.mCalibrationRect);

                // State code for the UI. In CALIBRATION, 5 means the reply is in but the data is
                // not yet sent, 2 means the data was sent and is awaiting a reply, and 1 covers
                // every other case. COMPLET gives 3, READY_CALIBRATION 0, and all other states 4.
                int stateType = 0;
                if(mCurrentState == State.STATE_CALIBRATION) {
                    if(isSendReqeustData == 2 && isSendCalibrationData == 0) {
                        stateType = 5;
                    } else if(isSendReqeustData == 2 && isSendCalibrationData == 1) {
                        stateType = 2;
                    } else {
                        stateType = 1;
                    }
                } else if(mCurrentState == State.STATE_COMPLET) {
                    stateType = 3;
                } else if(mCurrentState != State.STATE_READY_CALIBRATION) {
                    stateType = 4;
                }

                Message msg = mHandlerUI.obtainMessage(Handler_Camera_Capture);
                msg.what = Handler_Camera_Capture;
                Bundle bundle = new Bundle();
                bundle.putParcelable("image", srcimg);
                bundle.putInt("state", stateType);
                msg.setData(bundle);
                mHandlerUI.sendMessage(msg);
            }
        }
        return false;
    }

    /**
     * Copies only delta E (entry 6) of each cell into its item, in the same row-major order as
     * setResultGain; a missing item ends its row.
     */
    private void setResultDeltaE(ArrayList<float[]> resultArr) {
        int row = dManager.getRow();
        int column = dManager.getColumn();
        for (int py = 0; py < row; py++) {
            for (int px = 0; px < column; px++) {
                int id = dManager.getIDToRowColmn(py, px);
                Item item = dManager.getItemToID(id);
                if (item == null)
                    break;
                if(resultArr != null) {
                    float[] resultColor = resultArr.get(py * column + px);
                    item.setDeltaE(resultColor[6]);
                }
            }
        }
    }

    /**
     * Copies all seven values of each cell into its item, as sendPCLessGainWrite does, but sends
     * nothing; the UI-mode path in handleMessage uses it.
     */
    private void setResultGain(ArrayList<float[]> resultArr) {
        int row = dManager.getRow();
        int column = dManager.getColumn();
        for (int py = 0; py < row; py++) {
            for (int px = 0; px < column; px++) {
                int id = dManager.getIDToRowColmn(py, px);
                Item item = dManager.getItemToID(id);
                if (item == null)
                    break;
                if(resultArr != null) {
                    float[] resultColor = resultArr.get(py * column + px);
                    item.setRED(resultColor[0]);
                    item.setGREEN(resultColor[1]);
                    item.setBLUE(resultColor[2]);
                    item.setRGain((int) resultColor[3]);
                    item.setGGain((int) resultColor[4]);
                    item.setBGain((int) resultColor[5]);
                    item.setDeltaE(resultColor[6]);
                }
            }
        }
    }
}
