/*
 * Holds the shared integer codes passed through Handler messages, plus the version label and log
 * tag. Values repeat across groups (Handler_Connect_FAIL and Handler_Calibration_FAIL are both 0),
 * so a code only has meaning next to the field it is read from. CompleteActivity, for example,
 * compares the PCLess codes with msg.what and the Connect results with msg.obj.
 */
package vd.samsung.mobilecalibration;

/**
 * Constants
 */
public class Constants {
    /**
     * Shown on the splash and connection-select screens.
     */
    public final static String VERSION = "Ver 1.204.3G";

    /**
     * Log Tag
     */
    public final static String TAG = "MobileCalibration";

    public final static int Handler_Connect_Result = 0;
    /**
     * CompleteActivity treats only this value in msg.obj as failure and any other value as
     * success.
     */
    public final static int Handler_Connect_FAIL = 0;
    public final static int Handler_Connect_SUCCESS = 1;
    public final static int Handler_Connect_SECUREMODE_PIN = 2;

    public final static int Handler_Calibration_FAIL = 0;
    public final static int Handler_Calibration_SUCCESS = 1;
    public final static int Handler_Calibration_Complet = 2;

    public final static int Handler_Calibration_Ready = 7;
    public final static int Handler_Camera_Capture = 3;
    public final static int Handler_Camera_Process = 4;
    public final static int Handler_Calibration_Retry = 5;
    public final static int Handler_Disconnect_ColorExpert = 6;

    public final static int Handler_Socket_Receive = 1;
    /**
     * These are message what codes reported when device operations without PC mode finish.
     * CompleteActivity handles Write (11), Read (12), Write_BackLight (13) and VMRNUCheck (17).
     */
    public final static int Handler_PCLess_DeviceInfo_Complet = 8;
    public final static int Handler_PCLess_PetternDisplay_Complet = 9;
    public final static int Handler_PCLess_PetternDisplay_OFF_Complet = 10;
    public final static int Handler_PCLess_Write_Complet = 11;
    public final static int Handler_PCLess_Read_Complet = 12;
    public final static int Handler_PCLess_Write_BackLight_Complet = 13;
    public final static int Handler_PCLess_TimeOut = 14;
    public final static int Handler_PCLess_AutoReset_Complet = 15;
    public final static int Handler_PCLess_ShowStop_Complet = 16;
    public final static int Handler_PCLess_VMRNUCheck_Complet = 17;
}
