/*
 * Checks the network when the app starts. With no Wi-Fi, and outside dev builds, a dialog is shown
 * whose OK closes the screen. Otherwise a one-shot Timer opens the PC-less calibration screen,
 * with PC mode off, after 2000 ms. Rotation is locked while the timer waits, and onDestroy cancels
 * the Timer so a splash that is left early does not navigate.
 */
package vd.samsung.mobilecalibration;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.dialog.DialogMessage;
import vd.samsung.mobilecalibration.util.Logger;

/**
 * 색보정 초기화면 Activity ( 네트워크 연결 체크 )
 */
public class SplashActivity extends BaseActivity{

    private static final String TAG = "SplashActivity";

    private LinearLayout BtPCLess;
    private LinearLayout BtPC;
    private DialogMessage wifiDialog = null; // 네트워크 연결확인 메세지창

    private boolean newtwork = true;
    public static final String WIFE_STATE = "WIFE";  //wifi연결
    public static final String NONE_STATE = "NONE";    // 네트워크 모두 접속X

    private Timer mTimer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Logger.d(TAG,"onCreate");
        setContentView(R.layout.activity_splash);
        TextView textvertionBotton = findViewById(R.id.calibration_version);
        textvertionBotton.setText(Constants.VERSION);

        // 색보정 서비스는 네트워크 접속이 되어 있을때만 설정함
        String strNetState = getWhatKindOfNetwork(getApplication());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // The isDev flag skips the Wi-Fi requirement. A network that is not Wi-Fi, such as mobile
        // data, also gives NONE_STATE here.
        if ( strNetState.equals(NONE_STATE) && !DataManager.getInstance().isDev) {
            // onCreate already runs on the UI thread, so this Runnable runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wifiDialog = new DialogMessage(SplashActivity.this);
                    wifiDialog.show();
                    wifiDialog.setOkBt(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            wifiDialog.dismiss();
                            finish();
                        }
                    });
                    // The text is set after show, so it is filled in on the dialog that is already
                    // showing.
                    wifiDialog.setText(getString(R.string.wifi_disconnect_1));

                }
            });
        } else {

            // 2초 후 색보정 메인화면으로 이동
            mTimer = new Timer();
            TimerTask myTask = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends the Timer's thread after its single run.
                    mTimer.cancel();
                    gotoCalibrationPCLessActivity();
                }
            };
            mTimer.schedule(myTask, 2000);

            // This overrides the sensor setting above, but only on the waiting branch; the
            // no-network dialog keeps sensor rotation.
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LOCKED); // 화면 잠금
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG,"onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left within the two seconds cancels its pending move to the calibration screen.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Returns WIFE_STATE only when an active network exists and its type is Wi-Fi. No active
     * network, or any other type, gives NONE_STATE.
     */
    public static String getWhatKindOfNetwork(final Context c) {
        String strRet = NONE_STATE;
            ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);

            //Wi-Fi
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if(activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI))
            {
                strRet = WIFE_STATE;
            }

        return strRet;
    }

    /**
     * 색보정 메인화면으로 이동
     */
    private void gotoCalibrationPCLessActivity() {
        // Clears PC mode explicitly, because the flag lives on a singleton that can hold a value
        // from earlier.
        DataManager.getInstance().setPCMode(false);
        Intent i = new Intent(this, CalibrationPCLessActivity.class);
        startActivity(i);

    }
}
