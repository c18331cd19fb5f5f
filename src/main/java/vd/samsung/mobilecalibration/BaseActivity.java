/*
 * Shared base for the calibration screens. onCreate gets the DataManager and CalibrationProcess
 * singletons, records the display rotation, and registers listeners for Wi-Fi state and socket
 * loss. Exit paths run through the appFinish variants. They may send a chain of device commands
 * whose results return on MDC_CallbackHandler or completResetData, and each successful chain ends
 * in finished(), which tears everything down and ends the process. retryCalibrationIntent and
 * resetCalibrationIntent set a step number in DataManager before they relaunch the calibration
 * activity for the current PC or PC-less mode.
 */
package vd.samsung.mobilecalibration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import vd.samsung.mobilecalibration.control.CalibrationProcess;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.control.ShowWifiMonitor;
import vd.samsung.mobilecalibration.control.SoketControl;
import vd.samsung.mobilecalibration.dialog.DialogMessage;
import vd.samsung.mobilecalibration.util.Logger;

public class BaseActivity extends AppCompatActivity {
    private String TAG = "BaseActivity";

    /**
     * Public so subclasses can read it. finished() sets it to null, so code that runs after exit
     * begins must not rely on it.
     */
    public DataManager dManager = null;
    public CalibrationProcess caliProcess = null;

    private ShowWifiMonitor showWifiMonitor= null;
    private ProgressDialog asyncDialog;
    private DialogMessage wifiDialog = null;

    private Context mContext = null;

    /**
     * Drives the PC-less exit chain on the main looper. A backlight-write reply leads to
     * sendVMRNU, its reply leads to sendPetternOff, and the pattern-off reply leads to finished().
     * msg.obj must be an Integer status, or the unboxing cast fails.
     */
    private Handler MDC_CallbackHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == Constants.Handler_PCLess_PetternDisplay_OFF_Complet) {
                // Success and failure here both end in finished(), so a device that does not
                // confirm the pattern-off still lets the app exit.
                if ((Integer) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG, "Handler_PCLess_PetternDisplay_OFF_Complet Handler_Connect_FAIL");

                    // The handler already runs on the main looper, so runOnUiThread runs
                    // finished() at once and does not defer it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finished();
                        }
                    });

                } else {

                    Logger.d(TAG, "Handler_PCLess_PetternDisplay_OFF_Complet Handler_Connect_SUCCESS");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finished();
                        }
                    });
                }
            } else if(msg.what == Constants.Handler_PCLess_Write_BackLight_Complet){
                if ((Integer) msg.obj == Constants.Handler_Connect_FAIL) {
                    // A failed backlight write stops the chain: the progress dialog closes and
                    // rotation unlocks after 500 ms, leaving the app running.
                    closeDialog();
                    orientationUnlock();
                    Logger.d(TAG, "Handler_PCLess_Write_BackLight_Complet Handler_Connect_FAIL");

                } else {
                    Logger.d(TAG, "Handler_PCLess_Write_BackLight_Complet Handler_Connect_SUCCESS");
                    // Sends a copy of the item list so the running request does not share the live
                    // list. The last argument, 2, is passed through as is.
                    dManager.sendVMRNU(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler, 2);

                }
            } else if(msg.what == Constants.Handler_PCLess_VMRNUCheck_Complet){
                if ((Integer) msg.obj == Constants.Handler_Connect_FAIL) {
                    // Same as the backlight failure: the chain stops with the app still open.
                    closeDialog();
                    orientationUnlock();
                    Logger.d(TAG, "Handler_PCLess_VMRNUCheck_Complet Handler_Connect_FAIL");
                } else {
                    Logger.d(TAG, "Handler_PCLess_VMRNUCheck_Complet Handler_Connect_SUCCESS");
                    // Uses the full item list (getItemTotalArr), not getItemArr, so the pattern
                    // goes off on every item.
                    dManager.sendPetternOff(dManager.cloneArray(dManager.getItemTotalArr()), MDC_CallbackHandler);
                }
            }
        }
    };

    // Dat Reset 명령을 받았을경우 끝난 이후 처리하기 위한 핸들러
    private final Handler completResetData =  new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Replies to sendManualDataRead, started from appFinish() in PC mode. The dialog and
            // orientation lock are always released first; then what == 0 exits through finished(),
            // and any other value only shows a toast.
            closeDialog();
            orientationUnlock();

            if( msg.what== 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finished();
                    }
                });
            } else {

                Toast.makeText(getApplicationContext(), "Reset Fail", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * state 0 means the socket disconnected; other states are ignored. Nothing happens at step 0
     * or when dManager is null, which finished() causes.
     */
    SoketControl.OnChangeSocketConnectStatusListener socketConnectListener = new SoketControl.OnChangeSocketConnectStatusListener() {
        @Override
        public void OnChanged(int state) {
            if (state == 0) {
                Logger.d(TAG, ":::::::::Socket Disconnect::::::::::::");

                if (dManager == null)
                    return;
                if(dManager.getCurrentStep() == 0)
                    return;

                // A live activity asks the user first; a finishing one skips the dialog and just
                // resets the shared state and sockets.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final DialogMessage socketDisconnectDialog = new DialogMessage(BaseActivity.this);
                            socketDisconnectDialog.show();
                            socketDisconnectDialog.setOkBt(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    socketDisconnectDialog.dismiss();
                                    // The restart target is CalibrationActivity in PC mode and
                                    // CalibrationPCLessActivity otherwise.
                                    Intent i = new Intent(mContext, CalibrationActivity.class);
                                    if (!dManager.isPCMode()) {
                                        i = new Intent(mContext, CalibrationPCLessActivity.class);
                                    }

                                    if (caliProcess != null)
                                        caliProcess.onDestroy();
                                    if (dManager.getSocket() != null)
                                        dManager.getSocket().onDestroy();

                                    if (!dManager.isPCMode()) {
                                        dManager.socketAllReset();
                                    }

                                    if (dManager != null) {
                                        dManager.reset();
                                    }

                                    // The activity restarts only while the step is still nonzero,
                                    // so a second click after the step has been cleared does not
                                    // launch it again.
                                    if (dManager.getCurrentStep() != 0) {
                                        if (dManager != null) {
                                            dManager.setCurrentStep(0);
                                        }

                                        startActivity(i);
                                    }
                                }
                            });
                            socketDisconnectDialog.setText(getString(R.string.colorexport_disconnect));
                        }
                    });
                } else {

                    if (dManager != null) {
                        dManager.reset();
                    }

                    if (dManager != null) {
                        dManager.setCurrentStep(0);
                    }

                    if (caliProcess != null)
                        caliProcess.onDestroy();
                    if (dManager.getSocket() != null)
                        dManager.getSocket().onDestroy();

                    if (!dManager.isPCMode()) {
                        dManager.socketAllReset();
                    }
                }
            }
        }
    };

    // Wifi change
    ShowWifiMonitor.OnChangeNetworkStatusListener SnowChangedListener = new ShowWifiMonitor.OnChangeNetworkStatusListener() {
        // state 0 is Wi-Fi lost and state 1 is Wi-Fi back. At step 4 the loss dialog can only be
        // dismissed; at every other step its OK button exits the app through appFinish(false).
        @Override
        public void OnChanged(int state) {
            switch (state) {
                case 0:
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                wifiDialog = new DialogMessage(BaseActivity.this);
                                wifiDialog.show();
                                if(dManager.getCurrentStep() != 4) {
                                    wifiDialog.setOkBt(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            wifiDialog.dismiss();
                                            appFinish(false);
                                        }
                                    });
                                    wifiDialog.setText(getString(R.string.wifi_disconnect_1));
                                }else {
                                    wifiDialog.setOkBt(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            wifiDialog.dismiss();
                                        }
                                    });
                                    wifiDialog.setText(getString(R.string.wifi_disconnect_2));
                                }
                            }
                        });
                    }

                    break;
                case 1:
                    // Closes the loss dialog when Wi-Fi returns; wifiDialog stays null until a
                    // loss has been seen.
                    if(wifiDialog != null && wifiDialog.isShowing())
                        wifiDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Subclasses must call this before using dManager or caliProcess, because both are only
     * assigned here.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        dManager = DataManager.getInstance();
        dManager.setContext(mContext);

        caliProcess = CalibrationProcess.getInstance(this);

        // Stored in the shared DataManager so subclasses, such as AllDoneActivity, can pick
        // layouts for the rotation at creation.
        dManager.currentRotation = getWindowManager().getDefaultDisplay().getRotation();

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // In dev mode no Wi-Fi monitor exists, so no receiver is registered, and onDestroy skips
        // unregistering.
        if (!dManager.isDev) {
            showWifiMonitor = new ShowWifiMonitor(this);
            showWifiMonitor.setOnChangeNetworkStatusListener(SnowChangedListener);
        }

        // Each new activity replaces the socket listener, so socket loss is reported to the most
        // recently created screen.
        dManager.setBaseActivityHandler(socketConnectListener);

        if (showWifiMonitor != null) {
            registerReceiver(showWifiMonitor, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        }

        // Spinner used as the "Finishing..." dialog during appFinish(). It cannot be cancelled, so
        // only closeDialog() removes it.
        asyncDialog = new ProgressDialog(this,R.style.progressSpinerTheme);

        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);
    }

    /**
     * PC mode goes back to step 4 and PC-less mode to step 5. The reference items in itemFirstArr
     * are kept, unlike in resetCalibrationIntent.
     */
    public void retryCalibrationIntent(Context context) {
        Intent i;
        if(dManager.isPCMode()) {
            i = new Intent(context, CalibrationActivity.class);

            // calibration 을 멈추고 재수행을 위한 선행지시가 필요함.
            if(dManager != null) {
                dManager.setCurrentStep(4);
            }
        }else {
            i = new Intent(context, CalibrationPCLessActivity.class);
            // calibration 을 멈추고 재수행을 위한 선행지시가 필요함.
            if(dManager != null) {
                dManager.setCurrentStep(5);
            }
        }

        caliProcess.reset();

        dManager.reset();

        startActivity(i);
    }

    public void resetCalibrationIntent(Context context) {
        Intent i;
        if(dManager.isPCMode())
            i = new Intent(context, CalibrationActivity.class);
        else
            i = new Intent(context, CalibrationPCLessActivity.class);

        // allReset (here) is the fuller reset, compared with reset() in retryCalibrationIntent.
        caliProcess.allReset();

        // calibration 을 멈추고 재수행을 위한 선행지시가 필요함.
        if(dManager != null) {
            dManager.setCurrentStep(3);
            dManager.reset();
            // Clearing the reference means a later appFinish() with step > 1 no longer restores
            // first values: in PC mode it exits directly, and in PC-less mode it only turns the
            // pattern off.
            dManager.itemFirstArr = null;
        }

        startActivity(i);
    }

    /**
     * Default for the volume keys: returning false reports them as unhandled. Subclasses can
     * override it to start a calibration.
     */
    public boolean startCalibration() {
        Logger.d(TAG, "startCalibration");
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; both depend on showWifiMonitor being non-null.
        if (showWifiMonitor != null) {
            unregisterReceiver(showWifiMonitor);
        }
    }

    private void closeDialog() {
        if (asyncDialog != null && asyncDialog.isShowing()) {
            // The themed ProgressDialog holds a ContextWrapper; its base context is the activity
            // that owns the window. Dismissal happens only while that activity is neither
            // finishing nor destroyed.
            Context context = ((ContextWrapper) asyncDialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                    asyncDialog.dismiss();
            } else
                asyncDialog.dismiss();
        }
    }

    // Finishing Dialog 의 Message 를 담당하기위해 리셋과 통신중단 부터 진행
    private void finished() {
        // Runs in this order: release the UI, reset every socket, destroy both singletons and drop
        // the references, close every activity in the task, then System.exit(0). The exit means
        // the singletons are created fresh on the next launch.
        closeDialog();
        orientationUnlock();

        if (dManager != null) {
            dManager.socketAllReset();
            dManager.onDestroy();
            dManager = null;
        }

        if (caliProcess != null) {
            caliProcess.onDestroy();
            caliProcess = null;
        }

        finishAffinity();

        System.exit(0);
    }

    public void appFinish(boolean isReset) {
        if(dManager.isPCMode()) {
            // PC mode exits at once. PC-less mode past step 1 first sends pattern-off, and
            // MDC_CallbackHandler calls finished() on either reply. For example, at step 1 it
            // exits directly; at step 3 it waits for the device. isReset is not read.
            finished();
        }else {
           if(dManager.getCurrentStep() > 1) {
                dManager.sendPetternOff(dManager.cloneArray(dManager.getItemTotalArr()), MDC_CallbackHandler);
           }else {
                finished();
           }
        }
    }

    // 초기 항목의 Gain 과 BackLight 값으로 되돌린다.
    private void changeFirstItemArr() {
        // Needs itemFirstArr to be non-null; callers check it first. For each current item, the
        // R/G/B gains and backlight are copied from the first-saved item with the same ID. Items
        // with no match keep their current values.
        ArrayList<Item> itemArr = dManager.getItemArr();
        ArrayList<Item> firstArr = dManager.itemFirstArr;

        for (int i = 0; i < itemArr.size(); i++) {
            Item item = itemArr.get(i);
            Item firstItem = dManager.getItemCheckID(firstArr, item.getItemId());

            Logger.d(TAG, "firstItem " + firstItem);

            if (firstItem != null) {
                item.setRGain(firstItem.getRGain());
                item.setGGain(firstItem.getGGain());
                item.setBGain(firstItem.getBGain());
                item.setBackLight(firstItem.getBackLight());
            }

        }
    }

    private void orientationUnlock() {
        // A one-shot Timer restores sensor rotation 500 ms later. The task cancels its own Timer
        // so the timer thread ends. setRequestedOrientation is called from that timer thread.
        final Timer mTimer = new Timer();
        TimerTask myTask = new TimerTask() {
            public void run() {
                mTimer.cancel();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        };
        mTimer.schedule(myTask, 500);
    }

    public void appFinish() {
        if (dManager.isPCMode()) {
            // 최초 Calibration 진입 후 1, 2번 Calibration 전에 종료 시키는 경우에는 레퍼런스가 없으므로 그대로 진행
            if (dManager.getCurrentStep() > 1) {

                // Reference Item Calibration 을 완료한 경우
                if (dManager.itemFirstArr != null) {
                    asyncDialog.setMessage("Finishing...");
                    asyncDialog.show();
                    // Locks rotation while the exit commands run, so a rotation cannot recreate
                    // the activity mid-chain. The reply handlers unlock it.
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                    if (dManager.sDataProcess != null) {
                        dManager.sendViewPause();

                        // CALIBRATION 중이라면 중단 시점까지 Calibration 을 진행한다.
                        if (CalibrationProcess.getInstance().isDataCommunicationg()) {
                            CalibrationProcess.getInstance().setFinish();
                        } else {

                            // Data communication 중이 아니라면 초기자료로 되돌린다.
                            changeFirstItemArr();

                            if (dManager.sDataProcess != null) {
                                // The result arrives on completResetData, which exits on what ==
                                // 0.
                                dManager.sDataProcess.sendManualDataRead(completResetData);
                            }
                        }
                    } else {
                        // With no data process there is nothing to send, so the app exits right
                        // away. The spinner shown above is closed inside finished().
                        finished();
                        return;
                    }
                } else {
                    finished();
                }
            } else {
                finished();
            }
        } else {

            // 최초 Calibration 진입 후 1, 2번 Calibration 전에 종료 시키는 경우에는 레퍼런스가 없으므로 그대로 진행
            if (dManager.getCurrentStep() > 1) {

                // Reference Item Calibration 을 완료한 경우
                if (dManager.itemFirstArr != null) {
                    asyncDialog.setMessage("Finishing...");
                    asyncDialog.show();
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    dManager.sendViewPause();

                    // CALIBRATION 중이라면 중단 시점까지 Calibration 을 진행한다.
                    if (CalibrationProcess.getInstance().isDataCommunicationg()) {
                        CalibrationProcess.getInstance().setFinish();
                    }else {
                        changeFirstItemArr();

                        // Starts the MDC_CallbackHandler chain: backlight write, then VMRNU check,
                        // then pattern-off, then finished().
                        dManager.sendWriteBackLight(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler,false,0);
                    }
                } else {
                    // With no reference saved, only the pattern is turned off. No progress dialog
                    // or orientation lock is used on this path.
                    dManager.sendPetternOff(dManager.cloneArray(dManager.getItemTotalArr()), MDC_CallbackHandler);
                }
            } else {
                finished();
                return;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // A confirmed back press uses appFinish(), which can restore the first values.
                // Returning false without calling super skips the default back handling.
                case KeyEvent.KEYCODE_BACK:

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.finish_popup_ment)
                            .setPositiveButton(R.string.matrix_popup_bottom_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    appFinish();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return false;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Volume up and down both go to startCalibration, and its result becomes this
                    // method's return value.
                    return startCalibration();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
