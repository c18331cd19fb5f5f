/*
 * Shows the calibration result in Before and After tabs and lets the user save it, roll it back,
 * continue with manual calibration or retry. The Item lists held by dManager are shared state:
 * Apply copies the current gains into itemFirstArr, and Reset copies itemFirstArr back into the
 * current list. Without PC mode, each action chains device writes through a main-looper Handler,
 * and each reply starts the next write. With PC mode, Reset goes through sDataProcess and
 * completResetData. Every chain ends by closing the spinner, unlocking rotation after 500 ms, and
 * either opening AllDoneActivity or re-enabling the button with a toast.
 */
package vd.samsung.mobilecalibration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.fragment.CompleteTabPagerAdapter;
import vd.samsung.mobilecalibration.util.Logger;

import static vd.samsung.mobilecalibration.Constants.Handler_Connect_FAIL;
import static vd.samsung.mobilecalibration.Constants.Handler_PCLess_Read_Complet;
import static vd.samsung.mobilecalibration.Constants.Handler_PCLess_VMRNUCheck_Complet;
import static vd.samsung.mobilecalibration.Constants.Handler_PCLess_Write_BackLight_Complet;
import static vd.samsung.mobilecalibration.Constants.Handler_PCLess_Write_Complet;

/**
 * 색 보정 완료
 */
public class CompleteActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = "CompleteActivity";

    private Button buttonReset;
    private Button buttonApply;
    private Button buttonManualCalibration;
    private Button buttonRetry;

    private TextView textViewTitle;
    private TextView afterManualMsg;

    private Context context;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Read from dManager in onCreate before setTabLayout, which passes them to the pager adapter
     * in a Bundle, so this order must be kept.
     */
    private int rowCount;
    private int columnCount;

    /**
     * Built in onCreate so it cannot be cancelled by touch or back, which keeps the spinner up
     * until a handler closes it.
     */
    private ProgressDialog asyncDialog;

    /* Reset 버튼 클릭시 (PC 모드 아님) 쓰기 결과 리스너 */
    private android.os.Handler MDC_CallbackHandler = new android.os.Handler(Looper.getMainLooper()) {

        // Handles the Reset chain without PC mode: write gain, then write backlight, then
        // AllDoneActivity. msg.obj holds the result code, and only Handler_Connect_FAIL (0) counts
        // as failure; any other value continues the chain.
        @Override
        public void handleMessage(Message msg) {
            int iRes = 0;
            if(msg.what == Handler_PCLess_Read_Complet) {
                iRes = (int) msg.obj;
                if (iRes == Handler_Connect_FAIL) {
                    closeDialog();
                    orientationUnlock();

                    Logger.d(TAG, "Handler_PCLess_Read_Complet Handler_Connect_FAIL");

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            buttonReset.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Reset Fail", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // After a successful read, the current items are written as gains, and the
                    // Handler_PCLess_Write_Complet branch below handles the reply.
                    dManager.sendWriteGain(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler, false, 0);
                    Logger.d(TAG, "Handler_PCLess_Read_Complet Handler_Connect_SUCCESS");
                }
            } else if(msg.what == Handler_PCLess_Write_BackLight_Complet) {

                iRes = (int) msg.obj;
                if (iRes == Handler_Connect_FAIL) {
                    closeDialog();
                    orientationUnlock();
                    Logger.d(TAG, "Handler_PCLess_PetternDisplay_Complet Handler_Connect_FAIL");

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            buttonReset.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Reset Fail", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Logger.d(TAG, "Handler_PCLess_PetternDisplay_Complet Handler_Connect_SUCCESS");

                    closeDialog();
                    orientationUnlock();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent(CompleteActivity.this, AllDoneActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            } else if(msg.what == Handler_PCLess_Write_Complet){

                // Each failure branch closes the spinner, unlocks rotation and re-enables Reset,
                // so the user can try again.
                iRes = (int)msg.obj;
                if(iRes == Handler_Connect_FAIL )
                {
                    closeDialog();
                    orientationUnlock();
                    Logger.d(TAG, "Handler_PCLess_Write_Complet Handler_Connect_FAIL");

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            buttonReset.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Reset Fail", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {

                    Logger.d(TAG, "Handler_PCLess_Write_Complet Handler_Connect_SUCCESS");
                    // When the gain write succeeds, the backlight is written next, with this same
                    // handler, so the chain ends in the Handler_PCLess_Write_BackLight_Complet
                    // branch.
                    dManager.sendWriteBackLight(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler, false, 0);
                }
            }
        }
    };

    /* BLE Save버튼 클릭시 리스너*/
    private android.os.Handler MDC_DoneCallbackHandler = new android.os.Handler(Looper.getMainLooper()) {

        // Handles the Save chain started by Apply without PC mode: the VMRNU check (17) succeeds,
        // then the gain write (11) succeeds, then AllDoneActivity opens. A failure at either step
        // re-enables Apply with a "Save Fail" toast.
        @Override
        public void handleMessage(Message msg) {
            int iRes = 0;
            if(msg.what == Handler_PCLess_Write_Complet){

                iRes = (int)msg.obj;
                if(iRes == Handler_Connect_FAIL) {
                    Logger.d(TAG, "Handler_PCLess_Write_Complet Handler_Connect_FAIL");
                    closeDialog();
                    orientationUnlock();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            buttonApply.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Save Fail", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Logger.d(TAG, "Handler_PCLess_Write_Complet Handler_Connect_SUCCESS");
                    closeDialog();
                    orientationUnlock();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent(CompleteActivity.this, AllDoneActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            } else if(msg.what == Handler_PCLess_VMRNUCheck_Complet) {
                iRes = (int)msg.obj;
                if(iRes == Handler_Connect_FAIL) {
                    Logger.d(TAG, "Handler_PCLess_VMRNUCheck_Complet Handler_Connect_FAIL");
                    closeDialog();
                    orientationUnlock();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            buttonApply.setEnabled(true);
                            Toast.makeText(getApplicationContext(), "Save Fail", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Logger.d(TAG, "Handler_PCLess_VMRNUCheck_Complet Handler_Connect_SUCCESS");
                    // This call passes an extra true argument that the Reset chain's sendWriteGain
                    // call does not. Its reply comes back to this handler as
                    // Handler_PCLess_Write_Complet.
                    dManager.sendWriteGain(dManager.cloneArray(dManager.getItemArr()), MDC_DoneCallbackHandler, false, 0, true);
                }
            }
        }
    };

    /* PC 모드 Reset 결과 처리 */
    private final Handler completResetData = new Handler(Looper.getMainLooper()) {
        // Result of a PC-mode Reset: msg.what 0 means success and opens AllDoneActivity, and any
        // other value re-enables Reset. The spinner is closed first in both cases.
        @Override
        public void handleMessage(Message msg) {
            closeDialog();
            orientationUnlock();
            if( msg.what == 0 ) {
                Intent intent = new Intent(CompleteActivity.this, AllDoneActivity.class);
                startActivity(intent);
            } else {
                buttonReset.setEnabled(true);
                Toast.makeText(getApplicationContext(), "Reset Fail", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Inflates the layout, builds the tabs from dManager's row and column counts, wires the four
     * buttons to onClick, and prepares the spinner dialog. The afterManualMsg view is looked up
     * here after setTabLayout, and only the tab listener uses it later.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept for resetCalibrationIntent and retryCalibrationIntent, which are called from dialog
        // and button callbacks.
        context = this;

        setContentView(R.layout.activity_complete);

        rowCount = dManager.getRow();
        columnCount = dManager.getColumn();

        setTabLayout();

        setLayoutView();

        buttonReset = (Button)findViewById(R.id.completeResetButton);
        buttonReset.setOnClickListener(this);
        buttonApply = (Button)findViewById(R.id.completeApplyButton);
        buttonApply.setOnClickListener(this);
        buttonManualCalibration = (Button)findViewById(R.id.completeManualCalibrationButton);
        buttonManualCalibration.setOnClickListener(this);
        buttonRetry = (Button)findViewById(R.id.completeManualRetryButton);
        buttonRetry.setOnClickListener(this);

        // ProgressDialog 추가 및 테마 변경
        asyncDialog = new ProgressDialog(this, R.style.progressSpinerTheme);
        asyncDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);

        afterManualMsg = (TextView)findViewById(R.id.afterManualMessage);
        afterManualMsg.setVisibility(View.INVISIBLE);

        // Only logs each item's id and gains for debugging. Nothing is changed.
        ArrayList<Item> arr = dManager.getItemArr();

        for(Item item : arr) {
            Logger.d(TAG,">> --------------- << ");
            Logger.d(TAG,">> id << " + item.getItemId());
            Logger.d(TAG,">> rgain << " + item.getRGain());
            Logger.d(TAG,">> ggain << " + item.getGGain());
            Logger.d(TAG,">> bgain << " + item.getBGain());
            Logger.d(TAG,">> --------------- << ");
        }
    }

    /**
     * XML 레이아웃 설정
     */
    private void setLayoutView() {

        textViewTitle = (TextView)findViewById(R.id.tv_title);
        TextView view = (TextView)findViewById(R.id.tv_guide_msg);

        // The landscape guide message is used whatever the current orientation is.
        view.setText(R.string.complete_message_landscape);
        textViewTitle.setText(R.string.complete_title);
    }

    /**
     * 윈도우 변경시 호출
     * @param newConfig new config
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 알림창 종료
     */
    private void closeDialog() {
        // Does nothing when no dialog is showing, so handlers can call it on every path.
        if(asyncDialog != null && asyncDialog.isShowing()){
            // Unwraps the dialog's context one level to reach the Activity it was built on. If
            // that Activity is finishing or destroyed, dismiss is skipped because its window is
            // going away.
            Context m = ((ContextWrapper) asyncDialog.getContext()).getBaseContext();
            if (m instanceof Activity){
                if(!((Activity)m).isFinishing() && !((Activity)m).isDestroyed() ) asyncDialog.dismiss();
            }
            else
                asyncDialog.dismiss();
        }
    }

    /**
     * 버튼 클릭시 이벤트
     * @param view  뷰
     */
    @Override
    public void onClick(View view) {

        Logger.d(TAG,"onClick");

        // This blocks repeated taps while work runs. A failed reset or save enables its button
        // again.
        view.setEnabled(false);

        if(view == buttonApply) {
            Logger.d(TAG,"onClick buttonApply");

            // Makes the current values the confirmed baseline. Each item in itemFirstArr takes the
            // gains and backlight of the current item with the same id. An item with no match
            // keeps its old values.
            ArrayList<Item> arr = dManager.getItemArr();
            ArrayList<Item> firstArr = dManager.itemFirstArr;

            for (int i = 0; i < firstArr.size(); i++) {
                Item targetItem = firstArr.get(i);
                Item item = dManager.getItemCheckID(arr,targetItem.getItemId());
                Logger.d(TAG,"firstItem "+item);
                if(item != null) {
                    targetItem.setRGain(item.getRGain());
                    targetItem.setGGain(item.getGGain());
                    targetItem.setBGain(item.getBGain());
                    targetItem.setBackLight(item.getBackLight());
                }
            }

            // 최종 확정 데이터 롤 처리
            if( dManager.isPCMode()) {
                // PC mode does no device write here and goes straight to AllDoneActivity. A
                // RuntimeException from startActivity is only logged.
                try {
                    Intent intent = new Intent(CompleteActivity.this, AllDoneActivity.class);
                    startActivity(intent);
                } catch (RuntimeException e) {
                    Logger.d(TAG,"onClick buttonApply RuntimeException "+e);
                }
            }else{
                asyncDialog.setMessage("Save Calibration");
                asyncDialog.show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                // The reply arrives in MDC_DoneCallbackHandler as
                // Handler_PCLess_VMRNUCheck_Complet, which starts the gain write.
                dManager.sendVMRNU( dManager.cloneArray(dManager.getItemArr()), MDC_DoneCallbackHandler,2);
            }
        }else if(view == buttonManualCalibration) {

            Intent intent = new Intent(CompleteActivity.this, ManualCalibrationActivity.class);
            startActivity(intent);

        }else if(view == buttonRetry) {

            retryAction();
        }else if(view == buttonReset) {

            // The message is set before either branch, so the spinner shows "Reset Calibration"
            // wherever it is shown.
            asyncDialog.setMessage("Reset Calibration");
            ArrayList<Item> arr = dManager.getItemArr();
            ArrayList<Item> firstArr = dManager.itemFirstArr;

            // 최종 확정 이전 데이터로 롤 백
            for (int i = 0; i < arr.size(); i++) {
                Item targetItem = arr.get(i);
                Item item = dManager.getItemCheckID(firstArr,targetItem.getItemId());
                Logger.d(TAG,"firstItem "+item);
                if(item != null) {
                    targetItem.setRGain(item.getRGain());
                    targetItem.setGGain(item.getGGain());
                    targetItem.setBGain(item.getBGain());
                    targetItem.setBackLight(item.getBackLight());
                }
            }
            for( Item item : dManager.getItemArr()){
                Logger.d(TAG,item.toString());
            }
            // In PC mode, completResetData receives the result. If sDataProcess is null, nothing
            // needs to be read, so success (what 0) is posted at once without showing the spinner.
            if( dManager.isPCMode()) {
                if( dManager.sDataProcess != null) {
                    asyncDialog.show();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    dManager.sDataProcess.sendManualDataRead(completResetData); //ManualCalibration Data Read
                }else {
                    Message msg = completResetData.obtainMessage(0);
                    msg.what = 0;
                    completResetData.sendMessage(msg);
                }
            }else{
                asyncDialog.show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                // Starts the Reset chain in MDC_CallbackHandler, whose gain-write reply leads on
                // to the backlight write.
                dManager.sendWriteGain(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler, false, 0);
            }
        }
    }

    /**
     * 전체 레이아웃 탭으로 구성
     */
    private void setTabLayout() {

        // Tab 0 is "before" and tab 1 is "after"; both are added before the selection listener, so
        // adding them fires no listener code.
        tabLayout = (TabLayout)findViewById(R.id.completeTabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.before));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.after));

        viewPager = (ViewPager)findViewById(R.id.completeViewPager);

        Bundle bundle = new Bundle();
        bundle.putInt("rowCount",rowCount);
        bundle.putInt("columnCount",columnCount);

        CompleteTabPagerAdapter completeTabPagerAdapter = new CompleteTabPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(),bundle);
        viewPager.setAdapter(completeTabPagerAdapter);

        // Keeps the tab indicator in step with swipes, and the selection listener below moves the
        // pager when a tab is tapped, without animation.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Logger.d(TAG,">> onTabSelected << "+tab.getPosition());

                // The after-manual message is visible only on the "after" tab, and only once
                // dManager reports manual calibration done.
                if(tab.getPosition() == 1) {
                    if(dManager.isManualCompleted()) {
                        afterManualMsg.setVisibility(View.VISIBLE);
                    } else {
                        afterManualMsg.setVisibility(View.INVISIBLE);
                    }
                } else {
                    afterManualMsg.setVisibility(View.INVISIBLE);
                }


                viewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops parent views from taking the touch, so horizontal swipes reach the pager.
                // Returning false lets the pager handle the event as usual.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    // 500ms 후 화면 회전 잠금 해제
    private void orientationUnlock() {
        // Each call makes its own Timer; its single task cancels that Timer, which ends the
        // Timer's thread, and then lets the sensor drive rotation again.
        final Timer mTimer = new Timer();
        TimerTask myTask = new TimerTask()
        {
            @Override
            public void run()
            {
                mTimer.cancel();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        };
        mTimer.schedule(myTask,500 );

    }

    /**
     * 추가 보정 여부 확인 다이얼로그
     */
    private void applyAction() {

        // Asks whether to calibrate further: Yes calls resetCalibrationIntent, and No opens
        // AllDoneActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(CompleteActivity.this);
        builder.setMessage(R.string.more_calibration)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                resetCalibrationIntent(context);
            }
        })
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                startActivity(new Intent(CompleteActivity.this, AllDoneActivity.class));
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 재시도 버튼 클릭시 이벤트
     */
    private void retryAction() {
        // Passes the stored context to the shared retry helper.
        retryCalibrationIntent(context);
    }
}
