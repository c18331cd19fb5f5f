/*
 * Central shared state for a mobile tool that calibrates a wall of display panels, kept in one
 * lazily built singleton. It holds the wall layout, the calibration targets, several lists of Item
 * objects, the socket address and the listeners of each wizard step view. Its send* methods reuse
 * or lazily create one control object per task from the mdc package, hand it the items and a
 * result Handler, and start it. JSON replies from the socket are parsed into gain, backlight and
 * grid data on the Items, and Handler messages are routed to the activity callbacks. Callers must
 * set the context, the socket address and the activity callbacks before the flows that read them
 * run.
 */
package vd.samsung.mobilecalibration.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vd.samsung.mobilecalibration.mdc.AutoSetIDControl;
import vd.samsung.mobilecalibration.mdc.BackLightDataControl;
import vd.samsung.mobilecalibration.mdc.DeviceInfoControl;
import vd.samsung.mobilecalibration.mdc.DisplayIDOfMointorControl;
import vd.samsung.mobilecalibration.mdc.PatternDisplayControl;
import vd.samsung.mobilecalibration.mdc.ReadDataControl;
import vd.samsung.mobilecalibration.mdc.VMRNUDataControl;
import vd.samsung.mobilecalibration.mdc.WriteDataControl;
import vd.samsung.mobilecalibration.util.Logger;

/**
 * Process-wide singleton; it also serves as the Handler.Callback that sendSocketConnect hands to
 * SoketControl.getInstance, so socket events come back through handleMessage.
 */
public class DataManager implements Handler.Callback {
    private static final String CLASSNAME = "DataManager";
    /**
     * Before and after screen captures of the calibration; reset() drops both references.
     */
    private Bitmap beforeCapture;
    private Bitmap afterCapture;
    /**
     * Each control object is created lazily by its send* method and then reused, with its inputs
     * replaced on every call; sendStopControl stops and nulls the first six, while VMRNUControl
     * and autoSetIDControl are kept across it.
     */
    private DisplayIDOfMointorControl displayControl; // 모니터별 ID 디스플레이
    private DeviceInfoControl deviceInfoControl; // Tablet별 접속 정보
    private PatternDisplayControl patternDisplayControl; // Pattern 표시
    private ReadDataControl readDataControl; // Read Gain
    private WriteDataControl writeDataControl; // Write Gain
    private BackLightDataControl backLightDataControl; // BackLight
    private VMRNUDataControl VMRNUControl; // Gain조정
    private AutoSetIDControl autoSetIDControl; // Auto Set ID
    /**
     * Null until the first getInstance call, and set back to null by onDestroy so the next
     * getInstance builds fresh state, rerunning addItemArr and getModel.
     */
    private static DataManager instance = null;
    /**
     * Receives the messages with what 0, 2 and 7 from handleMessage; it must be set before those
     * messages arrive, because it is called without a null check.
     */
    public Handler.Callback mCalibrationActivityHandler; // Calibration Handler
    public SoketControl.OnChangeSocketConnectStatusListener mBaseActivityHandler; // MainAction Handler
    /**
     * sControl is created by sendSocketConnect; sPcControl is only destroyed and cleared here, in
     * socketAllReset, next to the per-item controls.
     */
    public SoketControl sControl;
    public SoketControlPCLess sPcControl;
    public SocketDataProcess sDataProcess;
    //View 변경 Handler
    private ViewFliperInterface connectionViewInterface;
    /**
     * Each step view registers itself through a set...Listener method; sendViewResume and
     * sendViewPause pick the one that matches currentStep and isPCMode.
     */
    private ViewFliperConnectSettingsInterface connectSettingsInterface;
    private ViewFliperInterface typeViewInterface;
    private ViewFliperInterface matrixViewInterface;
    private ViewFliperInterface picturesettingViewInterface;
    private ViewFliperInterface calibrationViewInterface;
    //Display Sync
    private ViewFliperInterface displaySyncInterface;
    //LayoutMainBottom
    private ConstraintLayout layoutMainBottom;
    //LayoutMainBottomHandler
    private Handler layoutMainBottomHandler;
    //LayoutMainBottomBntEnable
    private Handler layoutMainBottomBtnEnabled;
    //layoutFullScreen
    private Handler layoutFullScreen;
    //DisplaySyncNext
    private Handler displaySyncNextHandler;


    private Context mContext;
    /**
     * The numbering in the trailing note holds in PC mode; with isPCMode false the view methods
     * read 0 as connect settings, 1 as display sync, 2 as type, 3 as matrix, 4 as picture and 5 as
     * calibration.
     */
    private int currentStep = 0; // Connection 0, Type 1, Matrix 2, Picture 3, Calibration 4
    private String connectIP;
    private int connectPort = 0;

    /**
     * Selects which of the two step numberings the view methods use, and which mode-specific views
     * sendAllViewPause pauses.
     */
    private boolean isPCMode = true;
    private int wallType = 0; // Video 1 , Pannel 0
    /**
     * mRow and mColumn size the grid that addItemArr builds; changing them through setRow or
     * setColumn does not rebuild itemArr until addItemArr is called again.
     */
    private int mRow = 2;

    private int mColumn = 2;
    private int mDefaultId = 0;
    /**
     * Stored and returned only; no method here reads it.
     */
    private int mStartId = -1;
    /**
     * Calibration targets with their defaults; this class only stores and returns them.
     */
    private int pLuminence = 500;

    private int pColorTemperature = 10000;
    private double pColorTemperatureX = 0.2807;
    private double pColorTemperatureY = 0.2883;
    private double pMaxE = 0.5;
    private int pMaxIteration = 5;
    private boolean isCalMode = true;
    /**
     * Set once by getModel from the device model prefix, with 0 for any unlisted device.
     */
    private int model_n = 0;
    /**
     * itemArr is the main item list, read by every id and row/column lookup that takes no list
     * argument and extended by socketReciveDataParcel; the other lists are only stored here, apart
     * from the cleanup in socketAllReset.
     */
    public ArrayList<Item> itemFirstArr = null;
    private ArrayList<Item> itemArr = new ArrayList<Item>();
    private ArrayList<Item> itemTempArr = null;
    private ArrayList<Item> itemApplyTempArr = null;
    private boolean isUIMode = false;
    public boolean isDev = false;

    /**
     * Total wall size, overwritten by allPanelReciveDataParcel from the COLUMN and ROW fields of
     * the reply.
     */
    private int mTotalRow = 2;
    private int mTotalColumn = 2;

    /**
     * Filled with a new list on each successful or partial parse in allPanelReciveDataParcel.
     */
    private ArrayList<Item> itemTotalArr = null;
    private ArrayList<Item> matrixItemTempArr = null;

    /**
     * Flags with getters and setters only; nothing in this class reads them.
     */
    private boolean isAllConnect = false;
    private int selectId = 0;
    public int currentRotation = 0;

    private boolean manualCompleted = false;
    /**
     * Derived in getModel from the full model name; setRegionModel can override it afterwards.
     */
    private int regionModel = 0; // 0 = 국내 , 1 =국외

    /**
     * Stored for callers through getFirstInit and setFirstInit; it starts as true.
     */
    private boolean firstInit = true;
    private boolean isSync = false;
    private boolean isAutoSetMode = false;
    private int displaySyncNextId = 0;
    private boolean displaySyncNextGuideEnabled = true;
    /**
     * Raw list that setCopyItemIDArr fills with a shallow clone of the list it is given.
     */
    private ArrayList copyItemIDArr = null;


    /**
     * Private so that getInstance is the only way in; it builds the default grid of mRow by
     * mColumn items (four with the defaults) and reads the device model.
     */
    private DataManager() {
        addItemArr();
        getModel();
    }

    /**
     * Creates the instance on the first call and returns the same object until onDestroy clears
     * it.
     */
    public static DataManager getInstance() {
        if (instance == null)
            instance = new DataManager();
        return instance;
    }

    /**
     * Views are paused first while their listeners are still registered; the socket control is
     * then destroyed and the singleton dropped, but any caller still holding the old object keeps
     * its fields.
     */
    public void onDestroy() {
        sendAllViewPause();
        if (sControl != null) {
            sControl.onDestroy();
        }
        instance = null;

    }

    /**
     * Clears only the per-run calibration results; the grid, the item lists and the connection
     * settings stay as they are.
     */
    public void reset() {
        beforeCapture = null;
        afterCapture = null;
        manualCompleted = false;
        itemTempArr = null;
    }

    /**
     * The running control objects are stopped before any socket control is destroyed. Each Item in
     * the four lists is marked disconnected and loses its own PC-less control; because the
     * reference is nulled once destroyed, an Item shared by two lists is destroyed only once.
     * matrixItemTempArr and itemApplyTempArr are not visited.
     */
    public void socketAllReset(){
        sendStopControl();
        if (sPcControl != null) {
            sPcControl.onDestroy();
            sPcControl = null;
        }

        if (itemArr != null) {
            for (Item it : itemArr) {
                it.setConnected(false);
                if (it.getsPcControl() != null) {
                    it.getsPcControl().onDestroy();
                    it.setsPcControl(null);
                }
            }
        }
        if (itemFirstArr != null) {
            for (Item it : itemFirstArr) {
                it.setConnected(false);
                if (it.getsPcControl() != null) {
                    it.getsPcControl().onDestroy();
                    it.setsPcControl(null);
                }
            }
        }
        if (itemTotalArr != null) {
            for (Item it : itemTotalArr) {
                it.setConnected(false);
                if (it.getsPcControl() != null) {
                    it.getsPcControl().onDestroy();
                    it.setsPcControl(null);
                }
            }
        }

        if (itemTempArr != null) {
            for (Item it : itemTempArr) {
                it.setConnected(false);
                if (it.getsPcControl() != null) {
                    it.getsPcControl().onDestroy();
                    it.setsPcControl(null);
                }
            }
        }

    }

    /**
     * Replaces itemArr with a new list of mRow*mColumn items with ids 0 to n-1; for example a 3 by
     * 4 grid gives 12 items with ids 0 to 11, and a product of zero or less gives an empty list.
     */
    public void addItemArr() {
        ArrayList<Item> iArr = new ArrayList<Item>();
        for (int i = 0; i < (mRow * mColumn); i++) {
            //보여주는 item note List에는 ID + 1 처리함.
            Item it = new Item(i);
            iArr.add(it);
        }
        itemArr = iArr;
    }

    public void setUITestMode() {

    }

    private void getModel() {
        String modelName = Build.MODEL;
        // Only the first 7 characters are compared, so variant suffixes are ignored: "SM-G950F"
        // and "SM-G950U" both give model_n 3. Any other prefix, or a shorter name, gives 0.
        String sub = modelName.substring(0, Math.min(7, modelName.length()));

        if (sub.equals("SM-G965")) {
            model_n = 6;
        } else if (sub.equals("SM-G960")) {
            model_n = 5;
        } else if (sub.equals("SM-G955")) {
            model_n = 4;
        } else if (sub.equals("SM-G950")) {
            model_n = 3;
        } else if (sub.equals("SM-G935")) {
            model_n = 2;
        } else if (sub.equals("SM-G930")) {
            model_n = 1;
        }else if (sub.equals("SM-N950")) { //노트8
            model_n = 7;
        }else
            model_n = 0;
        
        // 국가별 구분 하기 위해 SM-G950U가 리턴 되면 국외용으로 판단.
        if(modelName.startsWith("SM-G950U")) {
            // The region check uses startsWith on the full name, so any model name that begins
            // with this prefix, including longer ones, counts as overseas.
            regionModel = 1;
        }else
            regionModel = 0;
    }

    /**
     * currentStep selects the step view that sendViewResume and sendViewPause address.
     */
    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int step) {
        currentStep = step;
    }


    public void setConnectIP(String ip) {
        connectIP = ip;

    }

    public void setConnectPort(int port) {
        connectPort = port;

    }

    public String getConnectIP() {
        return connectIP;
    }


    public int getConnectPort() {
        return connectPort;
    }

    /**
     * True once any non-null IP and a nonzero port have been set; the values themselves are not
     * checked.
     */
    public boolean isSocketURL() {
        if (connectIP != null && connectPort != 0) {
            return true;
        }
        return false;
    }

    /**
     * setConnectIP and setConnectPort must be called first. Each call also replaces sDataProcess
     * with a new instance.
     */
    public void sendSocketConnect() {
        sControl = SoketControl.getInstance(this);
        sControl.socketConnect(connectIP, connectPort);
        sDataProcess = new SocketDataProcess();
    }

    /**
     * Every control object is nulled after it is stopped, so the next send* call builds a fresh
     * one instead of reusing a stopped object.
     */
    public void sendStopControl() {
        if (displayControl != null) {
            displayControl.stop();
        }
        if (deviceInfoControl != null) {
            deviceInfoControl.stop();
        }

        if (patternDisplayControl != null) {
            patternDisplayControl.stop();
        }

        if (readDataControl != null) {
            readDataControl.stop();
        }
        if (writeDataControl != null) {
            writeDataControl.stop();
        }
        if (backLightDataControl != null) {
            backLightDataControl.stop();
        }
        displayControl = null;
        deviceInfoControl = null;
        patternDisplayControl = null;
        readDataControl = null;
        writeDataControl = null;
        backLightDataControl = null;
    }


    /**
     * The listener only takes effect when the control is first created; a later call with another
     * Handler keeps the first one, while the item list is replaced and the control restarted.
     */
    public void sendSocketPCLessConnect(ArrayList<Item> _itemArr,Handler _listener) {
        Logger.d(CLASSNAME, ">>>> sendSocketPCLessConnect <<<");

        if (deviceInfoControl == null) {
            deviceInfoControl = new DeviceInfoControl(_listener);
        }
        deviceInfoControl.setConnectItems(_itemArr);
        deviceInfoControl.start();
    }

    /**
     * While the IDs are already showing, the call does nothing, so a new item list is ignored
     * until sendEndID has ended the display.
     */
    public void sendShowID(ArrayList<Item> _itemArr) {
        if (displayControl == null) {
            displayControl = new DisplayIDOfMointorControl();
        }
        Logger.d(CLASSNAME, ">>>> sendShowID <<< " + displayControl.isShowing());
        if (!displayControl.isShowing()) {
            displayControl.setConnectItems(_itemArr);
            displayControl.start();
        }
    }

    /**
     * The listener is cleared before end(), so ending the ID display this way reports to no
     * Handler; the overload below reports to the given one.
     */
    public void sendEndID() {
        if (displayControl != null) {
            displayControl.setListener(null);
            displayControl.end();
        }
    }
    public void sendEndID(Handler _listener) {
        if (displayControl != null) {
            displayControl.setListener(_listener);
            displayControl.end();
        }
    }

    /**
     * Mode 0 is passed for the white pattern and mode 1 by sendPetternOff; both share the same
     * control, so the newer call's setInit replaces the listener and items of the older one.
     */
    public void sendPetternWhite(ArrayList<Item> _itemArr,Handler _listener){
        Logger.d(CLASSNAME, ">>>> sendPetternWhite <<<");
        if(patternDisplayControl == null){
            patternDisplayControl = new PatternDisplayControl();
        }
        patternDisplayControl.setInit(_listener, _itemArr,0);
        patternDisplayControl.start();
    }

    public void sendPetternOff(ArrayList<Item> _itemArr, Handler _listener){
        Logger.d(CLASSNAME, ">>>> sendPetternOff <<<");
        if(patternDisplayControl == null){
            patternDisplayControl = new PatternDisplayControl();
        }
        patternDisplayControl.setInit(_listener, _itemArr,1);
        patternDisplayControl.start();
    }

    /**
     * The save flag is passed through unchanged; the overload below adds a delay for the control.
     */
    public void sendReadGain(ArrayList<Item> _itemArr, Handler _listener,int _saveFlag){
        if(readDataControl == null){
            readDataControl = new ReadDataControl();
        }
        readDataControl.setInit(_listener, _itemArr,_saveFlag);
        readDataControl.start();
    }

    public void sendReadGain(ArrayList<Item> _itemArr, Handler _listener,int _saveFlag,int delayTime){
        if(readDataControl == null){
            readDataControl = new ReadDataControl();
        }
        readDataControl.setInit(_listener, _itemArr,_saveFlag,delayTime);
        readDataControl.start();
    }

    /**
     * Only this overload forwards isSaved; the others pass false, and the three-argument form
     * passes no delay.
     */
    public void sendWriteGain(ArrayList<Item> _itemArr, Handler _listener,boolean _isDefault,int delayTime,boolean isSaved){
        if(writeDataControl == null){
            writeDataControl = new WriteDataControl();
        }
        writeDataControl.setInit(_listener, _itemArr, _isDefault, delayTime,isSaved);
        writeDataControl.start();
    }

    public void sendWriteGain(ArrayList<Item> _itemArr, Handler _listener,boolean _isDefault,int delayTime){
        if(writeDataControl == null){
            writeDataControl = new WriteDataControl();
        }
        writeDataControl.setInit(_listener, _itemArr, _isDefault, delayTime,false);
        writeDataControl.start();
    }

    /**
     * Same as the gain write but flagged as manual through the extra setInit argument, with
     * isSaved fixed to false.
     */
    public void sendWriteManualGain(ArrayList<Item> _itemArr, Handler _listener,boolean _isDefault,int delayTime,boolean isManual){
        if(writeDataControl == null){
            writeDataControl = new WriteDataControl();
        }
        writeDataControl.setInit(_listener, _itemArr, _isDefault, delayTime,false,isManual);
        writeDataControl.start();
    }

    public void sendWriteGain(ArrayList<Item> _itemArr, Handler _listener,boolean _isDefault){
        if(writeDataControl == null){
            writeDataControl = new WriteDataControl();
        }
        writeDataControl.setInit(_listener, _itemArr, _isDefault,false);
        writeDataControl.start();
    }

    /**
     * The backlight writes follow the same pattern as the gain writes, with the manual flag and
     * the delay being optional in the overloads below.
     */
    public void sendWriteBackLight(ArrayList<Item> _itemArr, Handler _listener,boolean _isDefault,int delayTime,boolean isManual){
        if(backLightDataControl == null){
            backLightDataControl = new BackLightDataControl();
        }
        backLightDataControl.setInit(_listener, _itemArr, _isDefault, delayTime,isManual);
        backLightDataControl.start();
    }
    public void sendWriteBackLight(ArrayList<Item> _itemArr, Handler _listener,boolean _isDefault,int delayTime){
        if(backLightDataControl == null){
            backLightDataControl = new BackLightDataControl();
        }
        backLightDataControl.setInit(_listener, _itemArr, _isDefault, delayTime);
        backLightDataControl.start();
    }

    public void sendWriteBackLight(ArrayList<Item> _itemArr, Handler _listener,boolean _isDefault){
        if(backLightDataControl == null){
            backLightDataControl = new BackLightDataControl();
        }
        backLightDataControl.setInit(_listener, _itemArr, _isDefault);
        backLightDataControl.start();
    }

    /**
     * The control is reused across calls, with the items and listener replaced each time before it
     * starts.
     */
    public void sendAutoSetID(ArrayList<Item> _itemArr, Handler _listener){

        if(autoSetIDControl == null){
            autoSetIDControl = new AutoSetIDControl();
        }
        autoSetIDControl.setConnectItems(_itemArr,_listener);
        autoSetIDControl.start();

    }

    /**
     * The step index selects which gain adjustment step the control runs; it is passed through as
     * given.
     */
    public void sendVMRNU(ArrayList<Item> _itemArr, Handler _listener, int _stepIdx){
        if(VMRNUControl == null){
            VMRNUControl = new VMRNUDataControl();
        }
        VMRNUControl.setInit(_listener, _itemArr, _stepIdx);
        VMRNUControl.start();
    }

    public SoketControl getSocket() {
        return sControl;
    }

    public int getWallType() {
        return wallType;
    }

    public void setWallType(int wallType) {
        this.wallType = wallType;
    }

    public int getRow() {
        return mRow;
    }

    public void setRow(int mRow) {
        this.mRow = mRow;
    }

    public int getColumn() {
        return mColumn;
    }

    public void setColumn(int mColumn) {
        this.mColumn = mColumn;
    }

    public int getDefaultId() {
        return mDefaultId;
    }

    public void setDefaultId(int mDefaultId) {
        this.mDefaultId = mDefaultId;
    }

    public int getStartId() {
        return mStartId;
    }

    public void setStartId(int mStartId) {
        this.mStartId = mStartId;
    }

    public int getLuminence() {
        return pLuminence;
    }

    public void setLuminence(int pLuminence) {
        this.pLuminence = pLuminence;
    }

    public int getColorTemperature() {
        return pColorTemperature;
    }

    public void setColorTemperature(int pColorTemperature) {
        this.pColorTemperature = pColorTemperature;
    }

    public double getColorTemperatureX() {
        return pColorTemperatureX;
    }

    public void setColorTemperatureX(double pColorTemperatureX) {
        this.pColorTemperatureX = pColorTemperatureX;
    }

    public double getColorTemperatureY() {
        return pColorTemperatureY;
    }

    public void setColorTemperatureY(double pColorTemperatureY) {
        this.pColorTemperatureY = pColorTemperatureY;
    }

    public double getMaxE() {
        return pMaxE;
    }

    public void setMaxE(double pMaxE) {
        this.pMaxE = pMaxE;
    }

    public int getMaxIteration() {
        return pMaxIteration;
    }

    public void setMaxIteration(int pMaxIteration) {
        this.pMaxIteration = pMaxIteration;
    }

    public void setConnectionViewListener(ViewFliperInterface listener) {
        connectionViewInterface = listener;
    }

    public void setTypeViewListener(ViewFliperInterface listener) {
        typeViewInterface = listener;
    }

    public void setMatrixViewListener(ViewFliperInterface listener) {
        matrixViewInterface = listener;
    }

    public void setPictureViewListener(ViewFliperInterface listener) {
        picturesettingViewInterface = listener;
    }

    public void setCalibrationViewListener(ViewFliperInterface listener) {
        calibrationViewInterface = listener;
    }

    public void setConnectionSettingsListener(ViewFliperConnectSettingsInterface listener) {
        connectSettingsInterface = listener;
    }

    public void setDisplaySyncListener(ViewFliperInterface listener) {
        displaySyncInterface = listener;
    }

    /**
     * For each step and mode at most one condition below holds, so at most one view resumes; for
     * example step 2 resumes the matrix view in PC mode and the type view otherwise. Steps outside
     * the listed ranges resume nothing.
     */
    public void sendViewResume() {
        if (connectionViewInterface != null) {
            if (currentStep == 0 && isPCMode) {
                connectionViewInterface.viewResume();
            }
        }
        if (typeViewInterface != null) {
            if ((currentStep == 1 && isPCMode) || (currentStep == 2 && !isPCMode)) {
                typeViewInterface.viewResume();
            }
        }
        if (matrixViewInterface != null) {
            if ((currentStep == 2 && isPCMode) || (currentStep == 3 && !isPCMode)) {
                matrixViewInterface.viewResume();
            }
        }
        if (picturesettingViewInterface != null) {
            if ((currentStep == 3 && isPCMode) || (currentStep == 4 && !isPCMode)) {
                picturesettingViewInterface.viewResume();
            }
        }
        if (calibrationViewInterface != null) {
            if ((currentStep == 4 && isPCMode) || (currentStep == 5 && !isPCMode)) {
                calibrationViewInterface.viewResume();
            }
        }

        if (connectSettingsInterface != null) {
            if (currentStep == 0 && !isPCMode) {
                connectSettingsInterface.viewResume();
            }
        }

        if (displaySyncInterface != null) {
            if (currentStep == 1 && !isPCMode) {
                displaySyncInterface.viewResume();
            }
        }

    }

    /**
     * Unlike sendViewPause, this ignores currentStep and pauses every registered step view, though
     * the connection view only in PC mode and the connect settings and display sync views only
     * outside it.
     */
    public void sendAllViewPause() {
        if (connectionViewInterface != null && isPCMode) {
            connectionViewInterface.viewPause();
        }
        if (typeViewInterface != null) {
            typeViewInterface.viewPause();
        }
        if (matrixViewInterface != null) {
            matrixViewInterface.viewPause();
        }
        if (picturesettingViewInterface != null) {
            picturesettingViewInterface.viewPause();
        }
        if (calibrationViewInterface != null) {
            calibrationViewInterface.viewPause();
        }

        if (connectSettingsInterface != null && !isPCMode) {
            connectSettingsInterface.viewPause();
        }

        if (displaySyncInterface != null && !isPCMode) {
            displaySyncInterface.viewPause();
        }
    }

    /**
     * Mirrors sendViewResume: only the view that matches currentStep and isPCMode is paused.
     */
    public void sendViewPause() {
        if (connectionViewInterface != null) {
            if (currentStep == 0 && isPCMode) {
                connectionViewInterface.viewPause();
            }
        }
        if (typeViewInterface != null) {
            if ((currentStep == 1 && isPCMode) || (currentStep == 2 && !isPCMode)) {
                typeViewInterface.viewPause();
            }
        }
        if (matrixViewInterface != null) {
            if ((currentStep == 2 && isPCMode) || (currentStep == 3 && !isPCMode)) {
                matrixViewInterface.viewPause();
            }
        }
        if (picturesettingViewInterface != null) {
            if ((currentStep == 3 && isPCMode) || (currentStep == 4 && !isPCMode)) {
                picturesettingViewInterface.viewPause();
            }
        }
        if (calibrationViewInterface != null) {
            if ((currentStep == 4 && isPCMode) || (currentStep == 5 && !isPCMode)) {
                calibrationViewInterface.viewPause();
            }
        }

        if (connectSettingsInterface != null) {
            if (currentStep == 0 && !isPCMode) {
                connectSettingsInterface.viewPause();
            }
        }

        if (displaySyncInterface != null) {
            if (currentStep == 1 && !isPCMode) {
                displaySyncInterface.viewPause();
            }
        }

    }

    /**
     * connectSettingsInterface must be registered first, since it is dereferenced without a null
     * check.
     */
    public boolean saveCheckConnectInfo() {
        return connectSettingsInterface.saveConnectInfo();
    }

    public ArrayList<Item> getItemArr() {
        return itemArr;
    }

    /**
     * Builds a new list holding the same Item objects, so later adds or removes on the caller's
     * list do not reach itemArr, while changes to the Items themselves do.
     */
    public void setItemArr(ArrayList<Item> itemArr) {
        this.itemArr = new ArrayList<Item>();
        for (int i = 0; i < itemArr.size(); i++) {
            Item it = itemArr.get(i);
            this.itemArr.add(it);
        }
    }

    public boolean isCalMode() {
        return isCalMode;
    }

    public void setCalMode(boolean calMode) {
        isCalMode = calMode;
    }

    public boolean isUIMode() {
        return isUIMode;
    }

    public void setUIMode(boolean UIMode) {
        isUIMode = UIMode;
    }

    /**
     * Returns the same flag as isUIMode.
     */
    public boolean getUIMode() {
        return isUIMode;
    }

    public void setSelectId(int id) {
        selectId = id;
    }

    public int getSelectId() {
        return selectId;
    }

    public Bitmap getBeforeCapture() {
        return beforeCapture;
    }

    public void setBeforeCapture(Bitmap beforeCapture) {
        this.beforeCapture = beforeCapture;
    }

    public Bitmap getAfterCapture() {
        return afterCapture;
    }

    public void setAfterCapture(Bitmap afterCapture) {
        this.afterCapture = afterCapture;
    }

    public ArrayList<Item> getItemTempArr() {
        return itemTempArr;
    }

    /**
     * Stores the caller's list itself; reset() sets it back to null.
     */
    public void setItemTempArr(ArrayList<Item> itemTempArr) {
        this.itemTempArr = itemTempArr;
    }


    public void setCalibrationActivityHandler(Handler.Callback h) {
        mCalibrationActivityHandler = h;
    }

    public void setBaseActivityHandler(SoketControl.OnChangeSocketConnectStatusListener h) {
        mBaseActivityHandler = h;
    }

    /**
     * The reply must be a JSON object whose ITEM field holds the item array. Each entry's ID is
     * reduced by one before the lookup, so ID "3" updates item 2 and an unknown ID appends a new
     * Item to itemArr. Items updated before a parse failure keep their new values.
     */
    public int socketReciveDataParcel(String msg) {
        Logger.d(CLASSNAME, "socketReciveDataParcel  ::::::::: + " + msg);
        if ("1".equals(msg)) {
            Logger.d(CLASSNAME, "Update OK");
            return 1;
        } else if ("2".equals(msg)) {
            Logger.d(CLASSNAME, "Update ERROR");
            return 2;
        }
        try {
            JSONObject resultObj = new JSONObject(msg);
            JSONArray dataArr = new JSONArray(resultObj.getString("ITEM"));
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject resultItem = dataArr.getJSONObject(i);
                // Panel ID 는 소켓과의 통신에서 0부터 시작한다. (0,1,2)
                int id = Integer.parseInt(resultItem.optString("ID"));
                // getItemID searches only itemArr, so items held only in the other lists are never
                // updated here.
                Item item = getItemID(id - 1);
                // 있으면 그대로 업데이트
                if (item != null) {
                    item.setRGain(Integer.parseInt(resultItem.optString("RGain")));
                    item.setGGain(Integer.parseInt(resultItem.optString("GGain")));
                    item.setBGain(Integer.parseInt(resultItem.optString("BGain")));
                    item.setBackLight(Integer.parseInt(resultItem.optString("BackLight")));
                } else {
                    Item it = new Item(id - 1);
                    it.setRGain(Integer.parseInt(resultItem.optString("RGain")));
                    it.setGGain(Integer.parseInt(resultItem.optString("GGain")));
                    it.setBGain(Integer.parseInt(resultItem.optString("BGain")));
                    it.setBackLight(Integer.parseInt(resultItem.optString("BackLight")));
                    itemArr.add(it);

                }

            }
            // Return codes: 0 means the JSON was applied, 1 means the message was exactly "1", and
            // 2 means the message was exactly "2", could not be parsed as JSON or lacked a number.
            return 0;
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     * COLUMN and ROW are stored before the items are read, so a failure in the ITEM part still
     * leaves the new totals and a partly filled itemTotalArr. As above, an ID of 5 becomes item 4
     * at its given row and column; returns 0 on success and 2 on any parse or number error.
     */
    public int allPanelReciveDataParcel(String msg) {
        Logger.d(CLASSNAME, "allPanelReciveDataParcel  ::::::::: + " + msg);
        try {
            JSONObject resultObj = new JSONObject(msg);
            mTotalColumn = Integer.parseInt(resultObj.getString("COLUMN"));
            mTotalRow = Integer.parseInt(resultObj.getString("ROW"));
            itemTotalArr = new ArrayList<Item>();
            JSONArray dataArr = new JSONArray(resultObj.getString("ITEM"));
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject resultItem = dataArr.getJSONObject(i);
                // Panel ID 는 소켓과의 통신에서 0부터 시작한다. (0,1,2)
                int id = Integer.parseInt(resultItem.optString("ID"));
                Item it = new Item(id - 1);
                it.setRow(Integer.parseInt(resultItem.optString("ROW")));
                it.setColumn(Integer.parseInt(resultItem.optString("COLUMN")));
                itemTotalArr.add(it);
            }
            return 0;
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     * Linear search of itemArr by item id; returns null when no item matches.
     */
    public Item getItemID(int id) {
        for (int i = 0; i < itemArr.size(); i++) {
            Item item = itemArr.get(i);
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Always returns false. Messages with what 0, 2 and 7 are passed on to the calibration
     * callback, 6 reports status 0 to the base listener when one is set, and all other values are
     * dropped.
     */
    @Override
    public boolean handleMessage(Message message) {
        // DisplayControl에서 보내준다.
        // DeviceInfoControl 에서 보내준다.
        switch (message.what) {
            case 0: // DisplayIdOfMonitor , DeviceInfo
                // Calibration Activity -> Socket Search.
                mCalibrationActivityHandler.handleMessage(message);
                break;
            case 1:
                break;
            case 2: // DeviceInfo
                mCalibrationActivityHandler.handleMessage(message);
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6: // Socket Connect
                if(mBaseActivityHandler != null) {
                    mBaseActivityHandler.OnChanged(0);
                }
                break;
            case 7: // Socket DisConnect
                mCalibrationActivityHandler.handleMessage(message);
                break;
            default:
                break;
        }
        return false;
    }

    public int getModel_n() {
        return model_n;
    }

    /**
     * Same search as getItemID, over itemArr, with null when no item matches.
     */
    public Item getItemToID(int id) {
        for (int i = 0; i < itemArr.size(); i++) {
            Item item = itemArr.get(i);
            if (item.getItemId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first item in the given list at that row and column, or null; the list must not
     * be null.
     */
    public Item getItemRowColmn(int row, int column, ArrayList<Item> iArr) {
        for (int i = 0; i < iArr.size(); i++) {
            Item item = iArr.get(i);
            if (row == item.getRow() && column == item.getColumn()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns 0 when no item sits at that position, which cannot be told apart from a match on the
     * item with id 0.
     */
    public int getIDToRowColmn(int row, int column) {
        for (int i = 0; i < itemArr.size(); i++) {
            Item item = itemArr.get(i);
            if (row == item.getRow() && column == item.getColumn()) {
                return item.getItemId();
            }
        }
        return 0;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public ArrayList<Item> getItemTotalArr() {
        return itemTotalArr;
    }

    public void setItemTotalArr(ArrayList<Item> itemTotalArr) {
        this.itemTotalArr = itemTotalArr;
    }

    public int getTotalRow() {
        return mTotalRow;
    }

    public void setTotalRow(int mTotalRow) {
        this.mTotalRow = mTotalRow;
    }

    public int getTotalColumn() {
        return mTotalColumn;
    }

    public void setTotalColumn(int mTotalColumn) {
        this.mTotalColumn = mTotalColumn;
    }

    public ArrayList<Item> getMatrixItemTempArr() {
        return matrixItemTempArr;
    }

    public void setMatrixItemTempArr(ArrayList<Item> matrixItemTempArr) {
        this.matrixItemTempArr = matrixItemTempArr;
    }


    public Handler getLayoutMainBottomHandler() {
        return layoutMainBottomHandler;
    }

    public void setLayoutMainBottomHandler(Handler layoutMainBottomHandler) {
        this.layoutMainBottomHandler = layoutMainBottomHandler;
    }

    public ConstraintLayout getLayoutMainBottom() {
        return layoutMainBottom;
    }

    public void setLayoutMainBottom(ConstraintLayout layoutMainBottom) {
        this.layoutMainBottom = layoutMainBottom;
    }

    /**
     * Each Item is cloned through its own clone(); an Item that refuses to clone is skipped, so
     * the result can be shorter than the input.
     */
    public ArrayList<Item> cloneArray(ArrayList<Item> org) {
        ArrayList<Item> temp = new ArrayList<Item>();
        for (Item item : org) {
            try {
                temp.add(item.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        return temp;
    }

    public void setManualCompleted(boolean completed) {
        manualCompleted = completed;
    }

    public boolean isManualCompleted() {
        return manualCompleted;
    }

    public boolean isAllConnect() {
        return isAllConnect;
    }

    public void setAllConnect(boolean allConnect) {
        isAllConnect = allConnect;
    }

    public boolean isPCMode() {
        return isPCMode;
    }

    public void setPCMode(boolean PCMode) {
        isPCMode = PCMode;
    }

    // Sum of all bytes after the first, truncated to one byte
    public byte getChecksum(byte[] bytes) {
        // Example: for bytes 0x10, 0x01, 0x02, 0xFF the first byte is skipped and 1 + 2 + 255 =
        // 258 is masked to 2; an empty or one-byte array gives 0.
        int result = 0;
        for (int i = 1; i < bytes.length; i++) {
            result += bytes[i] & 0xff;
        }
        return (byte) (result & 0xff);
    }

    public DisplayIDOfMointorControl getDisplayControl() {
        return displayControl;

    }

    public boolean getFirstInit() {
        return firstInit;
    }

    public void setFirstInit(boolean firstInit) {
        this.firstInit = firstInit;
    }


    public Handler getLayoutMainBottomBtnEnabled() {
        return layoutMainBottomBtnEnabled;
    }

    public void setLayoutMainBottomBtnEnabled(Handler layoutMainBottomBtnEnabled) {
        this.layoutMainBottomBtnEnabled = layoutMainBottomBtnEnabled;
    }


    public boolean isSync() {
        return isSync;
    }

    public void setSync(boolean sync) {
        isSync = sync;
    }

    public Handler getLayoutFullScreen() {
        return layoutFullScreen;
    }

    public void setLayoutFullScreen(Handler layoutFullScreen) {
        this.layoutFullScreen = layoutFullScreen;
    }


    public boolean isAutoSetMode() {
        return isAutoSetMode;
    }

    public void setAutoSetMode(boolean autoSetMode) {
        isAutoSetMode = autoSetMode;
    }

    /**
     * Same id search as getItemID but over the list the caller passes, with null when the id is
     * absent.
     */
    public Item getItemCheckID(ArrayList<Item> org, int  id) {
        for (int i=0;i<org.size();i++){
            Item item = org.get(i);
            if(item.getItemId() == id){
                return item;
            }
        }
        return null;
    }

    public ArrayList<Item> getItemApplyTempArr() {
        return itemApplyTempArr;
    }

    public void setItemApplyTempArr(ArrayList<Item> itemApplyTempArr) {
        this.itemApplyTempArr = itemApplyTempArr;
    }

    public ArrayList getCopyItemIDArr() {
        return copyItemIDArr;
    }

    /**
     * Stores a shallow clone, so later changes to the caller's list do not show here; a null list
     * throws.
     */
    public void setCopyItemIDArr(ArrayList li) {
        copyItemIDArr = (ArrayList)li.clone();
    }

    public int getRegionModel() {
        return regionModel;
    }

    /**
     * Overrides the region that getModel derived from the device model.
     */
    public void setRegionModel(int regionModel) {
        this.regionModel = regionModel;
    }

    public Handler getDisplaySyncNextHandler() {
        return displaySyncNextHandler;
    }

    public void setDisplaySyncNextHandler(Handler displaySyncNextHandler) {
        this.displaySyncNextHandler = displaySyncNextHandler;
    }

    public int getDisplaySyncNextId() {
        return displaySyncNextId;
    }

    public void setDisplaySyncNextId(int displaySyncNextId) {
        this.displaySyncNextId = displaySyncNextId;
    }

    public boolean isDisplaySyncNextGuideEnabled() {
        return displaySyncNextGuideEnabled;
    }

    public void setDisplaySyncNextGuideEnabled(boolean displaySyncNextGuideEnabled) {
        this.displaySyncNextGuideEnabled = displaySyncNextGuideEnabled;
    }
}
