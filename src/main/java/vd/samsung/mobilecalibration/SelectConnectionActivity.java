/*
 * Lets the user pick PC or PC-less connection. The choice is stored as the PC-mode flag on the
 * DataManager singleton before the matching calibration screen opens. The next screens read this
 * flag later; for example, CompleteActivity's isPCMode checks decide whether Reset and Apply talk
 * to the device directly.
 */
package vd.samsung.mobilecalibration;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;

import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.dialog.DialogMessage;
import vd.samsung.mobilecalibration.util.Logger;

/**
 * 연결 모드 선택 화면 Activity ( 선택한 모드로 이동함 )
 */
public class SelectConnectionActivity extends BaseActivity implements View.OnClickListener  {
    private static final String TAG = "SelectConnectionActivity";

    private LinearLayout BtPCLess;
    private LinearLayout BtPC;
    private DialogMessage wifiDialog = null; // 네트워크 연결확인 메세지창

    private boolean newtwork = true;

    private Timer mTimer;
    @Override
    protected void onCreate( Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Logger.d(TAG,"onCreate");
        setContentView(R.layout.activity_select_connect);

        // Rotation follows the sensor on this screen.
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        TextView textvertionBotton = findViewById(R.id.calibration_version_select);
        textvertionBotton.setText(Constants.VERSION);

        BtPCLess = (LinearLayout)findViewById(R.id.bt_pc_less_mode);
        BtPCLess.setOnClickListener(this);
        BtPC = (LinearLayout)findViewById(R.id.bt_pc_mode);
        BtPC.setOnClickListener(this);

    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG,"onResume");

    }

    @Override
    public void onClick(View v) {
        if( v == BtPC ) {
            gotoCalibrationActivity();
        }
        else if( v == BtPCLess ){
            gotoCalibrationPCLessActivity();
        }

    }

    /**
     * 색보정 메인화면으로 이동
     */
    private void gotoCalibrationActivity() {
        // The flag is set before the next screen starts, so that screen and every later one
        // already see PC mode.
        DataManager.getInstance().setPCMode(true);
        Intent i = new Intent(this, CalibrationActivity.class);
        startActivity(i);
    }

    /**
     * 색보정 블루투스 메인화면으로 이동
     */
    private void gotoCalibrationPCLessActivity() {
        // With PC mode off, CompleteActivity sends Reset and Save straight to the device through
        // dManager.
        DataManager.getInstance().setPCMode(false);
        Intent i = new Intent(this, CalibrationPCLessActivity.class);
        startActivity(i);
    }

}
