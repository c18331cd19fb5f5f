/*
 * Drives a six-page calibration wizard held in a ViewFlipper, whose displayed child is copied into
 * dManager's current step by setPageChange. Prev and Next ask checkPreviewStep or checkNextStep
 * first. A true result flips the page at once. A false result means a command went to the
 * displays, and the flip waits for its reply. The reply handlers chain further commands and finish
 * the move through checkNextPreviewMove, gotoNextStep or gotoPreviewStep, or they report a failure
 * through mdcConnectFail. While a command is pending, a non-cancelable spinner is shown and the
 * orientation is locked; closeDialog and orientationUnlock release both.
 */
package vd.samsung.mobilecalibration;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vd.samsung.mobilecalibration.control.CalibrationProcess;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.dialog.DialogInputPin;
import vd.samsung.mobilecalibration.dialog.DialogMessage;
import vd.samsung.mobilecalibration.util.Logger;

/**
 * Implements Handler.Callback so that calibration messages reach handleMessage. The instance is
 * registered with dManager through setCalibrationActivityHandler in initView.
 */
public class CalibrationPCLessActivity extends BaseActivity implements Handler.Callback {
    private String TAG = "CalibrationPCLessActivity";

    /**
     * Holds one child per wizard page. Its displayed child index is the page index that
     * setPageChange stores as dManager's current step.
     */
    private ViewFlipper vFlipper;
    private Context mContext;
    private TextView tvTitle, tvGuideMsg, tvGuideMsgSub;
    private ProgressBar mLoading;
    private Button bt_prev, bt_next, bt_prev_full, bt_next_full;
    /**
     * Page indicator dots in page order, filled in initView. setChangeDot indexes this list by
     * page, so it holds six entries, for pages 0 to 5.
     */
    private ArrayList<LinearLayout> dotList = null;
    private LinearLayout dot_0, dot_1, dot_2, dot_3, dot_4, dot_5;
    private ConstraintLayout mainTitle, mainBottom;
    private LinearLayout layout_mainbottom_full, mSwitchUIMode;
    /**
     * Counts title taps toward the debug toggle. It is reset to 0 on every page change.
     */
    private int debugCnt = 0;
    /**
     * Set while a forward move waits on a device reply. checkNextPreviewMove reads it to flip
     * forward and clears it after the flip. It is checked before isPreviewStepGo, so forward wins
     * if both are set.
     */
    private boolean isNextStepGo = false;
    /**
     * Backward counterpart of isNextStepGo. checkNextPreviewMove clears it after calling
     * gotoPreviewStep.
     */
    private boolean isPreviewStepGo = false;
    /**
     * Request code that onRequestPermissionsResult matches to pick out the camera request.
     */
    static final int PERMISSIONS_REQUEST_CODE = 1000;
    /**
     * Spinner shown while a device command is pending. onCreate builds it non-cancelable, so only
     * closeDialog removes it.
     */
    private ProgressDialog asyncDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, ":::::::::::onCreate::::::::::::");
        setContentView(R.layout.activity_calibration_pcless);
        // The application context outlives this activity; it is what dManager and the toasts
        // receive.
        mContext = getApplicationContext();
        dManager.setContext(mContext);
        // Keeps the screen on while this activity is in front, through the waits on device
        // replies.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runtime permission requests exist only from API 23 (M); on older versions, manifest
        // permissions are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!hasPermissions(PERMISSIONS)){
                requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);
            }
        }

        // mLoading must be found before initView runs, because initView hides it at its end.
        mLoading = (ProgressBar)findViewById(R.id.pb_calibration);
        // Tints the indeterminate spinner drawable with the app's blue text colour, using the
        // MULTIPLY blend.
        mLoading.getIndeterminateDrawable().setColorFilter(getColor(R.color.colorBaseBlueText), android.graphics.PorterDuff.Mode.MULTIPLY);
        initView();
        // The themed Dialog constructor wraps this activity in a theme ContextWrapper. closeDialog
        // unwraps that wrapper again to reach the activity.
        asyncDialog = new ProgressDialog(this,R.style.progressSpinerTheme);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Neither an outside touch nor the back key closes the spinner. It stays up until a reply
        // handler or mdcConnectFail calls closeDialog.
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, ":::::::::::onResume::::::::::::");
        // Restores the page from dManager's current step, so the activity shows the step dManager
        // holds rather than the flipper's first child.
        vFlipper.setDisplayedChild(dManager.getCurrentStep());
        // setPageChange also refreshes the titles, buttons and dots, and sends the view pause and
        // resume pair.
        setPageChange(dManager.getCurrentStep());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, ":::::::::::onPause::::::::::::");
        // Tells dManager that the page view is pausing whenever the activity leaves the
        // foreground.
        if(dManager != null){
            dManager.sendViewPause();
        }
    }

    private void initView(){
        Logger.d(TAG, ":::::::::::initView::::::::::::");
        // Every later method uses these views, so initView must run after setContentView and
        // before any page change.
        vFlipper = (ViewFlipper) findViewById(R.id.flipper_container);
        tvTitle = (TextView)findViewById(R.id.tv_title);
        tvGuideMsg = (TextView)findViewById(R.id.tv_guide_msg);
        tvGuideMsgSub = (TextView)findViewById(R.id.tv_guide_msg_sub);
        bt_prev = (Button)findViewById(R.id.bt_pre);
        bt_next = (Button)findViewById(R.id.bt_next);
        bt_prev_full = (Button)findViewById(R.id.bt_pre_full);
        bt_next_full = (Button)findViewById(R.id.bt_next_full);
        // page indicator dots
        dot_0 = (LinearLayout) findViewById(R.id.dot_0);
        dot_1 = (LinearLayout) findViewById(R.id.dot_1);
        dot_2 = (LinearLayout) findViewById(R.id.dot_2);
        dot_3 = (LinearLayout) findViewById(R.id.dot_3);
        dot_4 = (LinearLayout) findViewById(R.id.dot_4);
        dot_5 = (LinearLayout) findViewById(R.id.dot_5);
        // The order of the adds sets which dot lights for each page index.
        dotList = new ArrayList<LinearLayout>();
        dotList.add(dot_0);
        dotList.add(dot_1);
        dotList.add(dot_2);
        dotList.add(dot_3);
        dotList.add(dot_4);
        dotList.add(dot_5);
        // set bottom menu button
        setBottomBT();
        // set full screen
        setFullScreenBT();
        // Registers this activity as the target for the calibration messages handled in
        // handleMessage.
        dManager.setCalibrationActivityHandler(this);
        // The spinner starts hidden. Page flips show it, and setPageChange hides it again.
        mLoading.setVisibility(View.GONE);
    }
    /**
     * Wires the title debug toggle, the UI-test-mode switch, and both sets of Prev and Next
     * buttons. The normal and full-screen sets run the same logic.
     */
    private void setBottomBT(){
        // tapping the title more than five times toggles debug mode
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                debugCnt ++;
                Logger.d(TAG, ":::::::::::debugCnt ::::::::::::"+debugCnt);
                // debugCnt resets only in setPageChange, so every tap from the sixth on flips
                // isDev again: the sixth tap turns it on, the seventh turns it off.
                if(debugCnt >5){
                    if(!dManager.isDev){
                        Toast.makeText(mContext,"Debug Mode On",Toast.LENGTH_SHORT).show();
                        dManager.isDev = true;
                    }else{
                        Toast.makeText(mContext,"Debug Mode Off",Toast.LENGTH_SHORT).show();
                        dManager.isDev = false;
                    }
                }
            }
        });
        // setPageChange shows this switch only on page 0.
        mSwitchUIMode = (LinearLayout) findViewById(R.id.debug_mode);

        mSwitchUIMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UI test mode switch does nothing unless debug mode is on.
                if(dManager.isDev){
                    if(!dManager.getUIMode()){
                        Toast.makeText(mContext,"UI Test Mode On",Toast.LENGTH_SHORT).show();
                        dManager.setUIMode(true);
                    }else{
                        Toast.makeText(mContext,"UI Test Mode Off",Toast.LENGTH_SHORT).show();
                        dManager.setUIMode(false);
                    }
                }
            }
        });

        bt_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disables all four buttons for one second, so a quick double tap cannot start two
                // moves.
                btTimer();
                if(checkPreviewStep()){
                    gotoPreviewStep();
                }
            }
        });
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On page 5, a successful calibration start disables Next. Skipping the timer
                // there keeps it from turning Next back on one second later.
                if(dManager.getCurrentStep() != 5){
                    btTimer();
                }
                if(checkNextStep()){
                    gotoNextStep();
                }
            }
        });
        // Same logic as bt_prev, for the full-screen layout.
        bt_prev_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btTimer();
                if(checkPreviewStep()){
                    gotoPreviewStep();
                }
            }
        });
        bt_next_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dManager.getCurrentStep() != 5){
                    btTimer();
                }
                if(checkNextStep()){
                    gotoNextStep();
                }
            }
        });
    }

    /**
     * Disables every navigation button and re-enables all four after 1000 ms. The TimerTask runs
     * on the Timer's own thread, so it cancels that Timer to end the thread. It posts the
     * re-enabling to the UI thread, where views may be touched.
     */
    private void btTimer(){
        bt_prev.setEnabled(false);
        bt_next.setEnabled(false);
        bt_prev_full.setEnabled(false);
        bt_next_full.setEnabled(false);
        final Timer mTimer = new Timer();
        TimerTask myTask = new TimerTask()
        {
            @Override
            public void run()
            {
                mTimer.cancel();
                runOnUiThread(new Runnable() {
                    public void run() {
                        bt_prev.setEnabled(true);
                        bt_next.setEnabled(true);
                        bt_prev_full.setEnabled(true);
                        bt_next_full.setEnabled(true);
                    }
                });
            }
        };
        mTimer.schedule(myTask, 1000);
    }

    /**
     * Shared failure path for device replies: it drops the spinner, schedules the orientation
     * unlock and shows a message popup. It can be reached from reply handlers, so the popup is
     * built inside runOnUiThread.
     */
    private void mdcConnectFail(Message msg){
        closeDialog();
        orientationUnlock();
        // A failed forward request leaves no move pending, so a later Prev is not taken for Next.
        isNextStepGo = false;
        // The optional "error" bundle string is appended after a Cause label. Without it, only the
        // generic unconnected text is shown.
        final String errFinStr = msg.getData().getString("error", null);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final DialogMessage dialogMessage = new DialogMessage(CalibrationPCLessActivity.this);
                dialogMessage.show();
                dialogMessage.setOkBt(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogMessage.dismiss();
                    }
                });
                if (errFinStr == null) {
                    dialogMessage.setText(getString(R.string.unconnected_pc_less_popup));
                } else {
                    dialogMessage.setText(getString(R.string.unconnected_pc_less_popup)+
                            "\n Cause " + errFinStr);
                }
            }
        });
    }

    /**
     * Dismisses the spinner only if it is showing. The dialog's context is the theme wrapper made
     * in onCreate, so getBaseContext yields the activity. The dismiss is skipped while that
     * activity is finishing or destroyed, when its window may already be gone. Any other base
     * context is dismissed directly.
     */
    private void closeDialog() {
        if (asyncDialog != null && asyncDialog.isShowing()) {
            Context context = ((ContextWrapper) asyncDialog.getContext()).getBaseContext();

            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                    asyncDialog.dismiss();
            } else {
                asyncDialog.dismiss();
            }
        }
    }

    /**
     * Opens the PIN dialog for the item whose id the secure-mode reply named. The linear search
     * over the total item array stops at the first match. With no match, sItem stays null, and
     * that null goes to DialogInputPin. A confirmed PIN comes back through pinInputEvent, which
     * restarts the connection.
     */
    private void inputPinShow(final int itemId){
        closeDialog();
        orientationUnlock();
        runOnUiThread(new Runnable() {
            public void run() {
                Item sItem = null;
                for(int i =0;i<dManager.getItemTotalArr().size();i++){
                    Item item = dManager.getItemTotalArr().get(i);
                    if(item.getItemId() == itemId)
                    {
                        sItem = item;
                        break;
                    }
                }
                Logger.d(TAG,"sItem "+sItem);
                final DialogInputPin dialog = new DialogInputPin(CalibrationPCLessActivity.this,sItem,pinInputEvent);
                dialog.show();
                // Back dismisses the PIN dialog and consumes the key; other keys fall through to
                // the dialog's default handling.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        if(i ==  KeyEvent.KEYCODE_BACK){
                            dialog.dismiss();
                            return true;
                        }else{
                            return false;
                        }
                    }
                });
                closeDialog();
            }
        });
    }
    /**
     * Completes a pending move once its device reply has succeeded: forward if isNextStepGo is
     * set, otherwise backward if isPreviewStepGo is set, and nothing when neither is set. It is
     * called from reply handlers and from a Timer thread, so the flip, spinner close and unlock
     * are posted to the UI thread. The flag is cleared there, after the flip starts.
     */
    private void checkNextPreviewMove() {
        Logger.d(TAG,"checkNextPreviewMove dManager.getCurrentStep() "+dManager.getCurrentStep());
        if(isNextStepGo) {
            runOnUiThread(new Runnable() {
                public void run() {
                    closeDialog();
                    orientationUnlock();
                    gotoNextStep();
                    isNextStepGo = false;
                }
            });
        }else if(isPreviewStepGo) {
            runOnUiThread(new Runnable() {
                public void run() {
                    closeDialog();
                    orientationUnlock();
                    gotoPreviewStep();
                    isPreviewStepGo = false;
                }
            });
        }
    }
    /**
     * Restores each current item's R, G and B gains and its backlight from the entry in
     * dManager.itemFirstArr with the same item id, found through getItemCheckID. Items with no
     * match keep their present values. The items are changed in place before a clone of the array
     * is written to the displays.
     */
    private void changeFirstItemArr(){
        ArrayList<Item> itemArr = dManager.getItemArr();
        ArrayList<Item> firstArr = dManager.itemFirstArr;
        for(int i =0;i < itemArr.size();i++)
        {
            Item item = itemArr.get(i);
            Item firstItem = dManager.getItemCheckID(firstArr,item.getItemId());
            Logger.d(TAG,"firstItem "+firstItem);
            if(firstItem != null){
                item.setRGain(firstItem.getRGain());
                item.setGGain(firstItem.getGGain());
                item.setBGain(firstItem.getBGain());
                item.setBackLight(firstItem.getBackLight());
            }
        }
    }
    /**
     * Decides what Prev does on each page. True lets the caller flip back at once. False means
     * either that the wizard left this page another way, or that a command was sent and the flip
     * waits for its reply with isPreviewStepGo set. Page 4 returns true. Pages 1 and 3 also return
     * true when show-ID is already stopped or no display control exists.
     */
    private boolean checkPreviewStep(){
        Logger.d(TAG, "checkPreviewStep currentStep=" + dManager.getCurrentStep());
        // Page 0 has no previous page, so it restarts at SelectConnectionActivity and clears the
        // task, so this activity is not returned to.
        if (dManager.getCurrentStep() == 0) {
            Intent i = new Intent(this, SelectConnectionActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            return false;
        } else if (dManager.getCurrentStep() == 5) {
            dManager.sendViewPause();
            asyncDialog.setMessage("Reset...");
            asyncDialog.show();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            if(CalibrationProcess.getInstance().isDataCommunicationg()){
                CalibrationProcess.getInstance().setBackPreview();
            }else{
                changeFirstItemArr();
                // The reset chain runs: backlight write, then VMRNU with third argument 2, then
                // the gain write, and its Write_Complet reply flips back.
                dManager.sendWriteBackLight(dManager.cloneArray(dManager.getItemArr()), MDC_Reset_CallbackHandler, false, 0);
            }
            return false;
        } else if (dManager.getCurrentStep() == 1) {
            // Show-ID must be stopped before leaving page 1. sendEndID's reply lands in the
            // ShowStop branch of MDC_CallbackHandler, which resets the connections on a Timer and
            // then flips back.
            if(dManager.getDisplayControl() != null  && dManager.getDisplayControl().isShowIDStop == false){
                asyncDialog.setMessage("Show ID Off");
                asyncDialog.show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                isPreviewStepGo = true;
                dManager.sendEndID(MDC_CallbackHandler);
                return false;
            }
        } else if (dManager.getCurrentStep() == 2) {
            asyncDialog.setMessage("Pattern Off");
            asyncDialog.show();
            isPreviewStepGo = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            dManager.sendPetternOff(dManager.cloneArray(dManager.getItemTotalArr()) ,MDC_CallbackHandler);
            return false;
        }else if (dManager.getCurrentStep() == 3) {
            if(dManager.getDisplayControl() != null  && dManager.getDisplayControl().isShowIDStop == false) {
                asyncDialog.setMessage("Pattern On");
                asyncDialog.show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                isPreviewStepGo = true;
                dManager.sendEndID(MDC_CallbackHandler);
                return false;
            }
        }
        return true;
    }

    /**
     * Decides what Next does on each page, with the same contract as checkPreviewStep: true flips
     * at once, false leaves the flip to a device reply or cancels it. Pages 4 and 5 always return
     * false. Pages 0 and 1 return true only in UI test mode, skipping all device traffic. Page 2
     * always returns true, and page 3 returns true unless it must first stop show-ID.
     */
    private boolean checkNextStep(){
        boolean isConnectInfoSetting;
        if (dManager.getCurrentStep() == 0) {
            // Clears the start id, so page 2 picks it afresh from the item at row 0, column 0.
            dManager.setStartId(-1);
            if (dManager.isUIMode()) {
                return true;
            }
            // When saveCheckConnectInfo fails, only the IP/ID warning popup appears, and no
            // connection starts.
            isConnectInfoSetting = dManager.saveCheckConnectInfo();
            if(!isConnectInfoSetting) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        final DialogMessage dialogMessage = new DialogMessage(CalibrationPCLessActivity.this);
                        dialogMessage.show();
                        dialogMessage.setOkBt(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogMessage.dismiss();
                            }
                        });
                        dialogMessage.setText(getString(R.string.unconnected_pc_less_idip_popup));
                    }
                });
            }else {
                // The all-connect branch and the default branch both send the socket connect; only
                // auto-set mode sends sendAutoSetID instead. pinInputEvent repeats the same
                // choice.
                if (dManager.isAllConnect()) {
                    dManager.sendSocketPCLessConnect(dManager.cloneArray(dManager.getItemTotalArr()), MDC_CallbackHandler);
                } else if (dManager.isAutoSetMode()) {
                    dManager.sendAutoSetID(dManager.cloneArray(dManager.getItemTotalArr()), MDC_CallbackHandler);
                } else {
                    dManager.sendSocketPCLessConnect(dManager.cloneArray(dManager.getItemTotalArr()), MDC_CallbackHandler);
                }
                Logger.d(TAG, "<<<<<<<<<<<<<<<<<<<<<checkNextStep");
                // The flip to page 1 waits for the MDC_CallbackHandler chain: Read_Complet sends
                // VMRNU, its reply writes the backlight, that reply writes the gains, and
                // Write_Complet flips forward.
                asyncDialog.setMessage("Connecting...");
                asyncDialog.show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                dManager.setFirstInit(true);
            }
            // store the last connection info
            SharedPreferences appData = getSharedPreferences("appData", Activity.MODE_PRIVATE);
            // Saves the first total item's IP whether or not the connection info passed the check.
            // PORT is written back with its stored value, or "" if there is none. getItemTotalArr
            // must hold at least one item here, or get(0) throws.
            SharedPreferences.Editor editor = appData.edit();
            editor.putString("IP", dManager.getItemTotalArr().get(0).getConnectIP());
            editor.putString("PORT", appData.getString("PORT", ""));
            editor.commit();
            // Page 0 never flips here; on success, the flip arrives through the reply chain.
            return false;
        } else if (dManager.getCurrentStep() == 1) {
            // In UI test mode, page 1 flips without touching the displays.
            if (dManager.isUIMode()) {
                return true;
            } else {
                //showid set off after move.
                asyncDialog.setMessage("Pattern On");
                asyncDialog.show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                // The flip waits for the ShowStop reply, then for the white pattern on every total
                // item, then for PetternDisplay_Complet, which calls checkNextPreviewMove.
                isNextStepGo = true;
                dManager.sendEndID(MDC_CallbackHandler);
                return false;
            }
        }else if(dManager.getCurrentStep() == 2) {
            // Picks the start id only when page 0 has cleared it. The loop does not break, so if
            // several items sit at row 0, column 0, the last one wins.
            if(dManager.getStartId() == -1) {
                for (int i = 0; i < dManager.getItemTotalArr().size(); i++) {
                    Item item = dManager.getItemTotalArr().get(i);
                    if (item.getRow() == 0 && item.getColumn() == 0) {
                        dManager.setStartId(item.getItemId());
                    }
                }
            }
        }else if (dManager.getCurrentStep() == 3) {
            // setting default id.
            int tempID = 999;
            // Keeps dManager's default id if it is among the item array's ids; otherwise sets it
            // to the smallest id in the array. Example: ids 4, 2 and 7 with default 5 make the
            // default 2. An empty item array sets it to the starting value 999.
            boolean isInDefaultID = false;
            for(int i =0; i < dManager.getItemArr().size();i++)
            {
                Item item = dManager.getItemArr().get(i);
                if(item.getItemId() == dManager.getDefaultId()) {
                    isInDefaultID = true;
                }
                if(!isInDefaultID) {
                    if (tempID > item.getItemId()) {
                        tempID = item.getItemId();
                    }
                }
            }
            if(!isInDefaultID) {
                dManager.setDefaultId(tempID);
            }
            for (Item item : dManager.getItemArr())
            {
                Logger.d(TAG,"item id "+item.getItemId());
            }
            // If show-ID is still running, it is stopped first. The ShowStop reply turns the white
            // pattern on for the item array before PetternDisplay_Complet flips forward.
            if(dManager.getDisplayControl() != null  && dManager.getDisplayControl().isShowIDStop == false) {
                //showid set off after move.
                asyncDialog.setMessage("Pattern On");
                asyncDialog.show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                isNextStepGo = true;
                dManager.sendEndID(MDC_CallbackHandler);
                return false;
            }
        } else if (dManager.getCurrentStep() == 4) {
            // Page 4 always waits on the displays. It stops show-ID if needed, and the ShowStop
            // reply at page 4 then reads the gains; otherwise it reads the gains at once, with
            // arguments 1 and 0.
            asyncDialog.setMessage("Default Gain Setting...");
            asyncDialog.show();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            if(dManager.getDisplayControl() != null  && dManager.getDisplayControl().isShowIDStop == false) {
                dManager.sendEndID(MDC_CallbackHandler);
            }else {
                dManager.sendReadGain(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler, 1, 0);
            }
            return false;
        } else if (dManager.getCurrentStep() == 5) {
            // Page 5 starts calibration instead of flipping. On failure, a not-ready popup
            // appears. On success, Next stays disabled so calibration cannot start twice;
            // handleMessage re-enables buttons on the messages it handles.
            boolean result = CalibrationProcess.getInstance().calibrationStart();
            if(!result){
                final DialogMessage dialogMessage = new DialogMessage(CalibrationPCLessActivity.this);
                dialogMessage.show();
                dialogMessage.setOkBt(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogMessage.dismiss();
                    }
                });
                dialogMessage.setText(getString(R.string.calbration_not_ready));
            }else{
                bt_next.setEnabled(false);
            }

            return false;
        }
        return true;
    }

    @Override
    public boolean startCalibration(){
        super.startCalibration();
        Logger.d(TAG, "startCalibration");
        if (dManager.getCurrentStep() == 5) {
            boolean result = CalibrationProcess.getInstance().calibrationStart();
            if(!result){
                final DialogMessage dialogMessage = new DialogMessage(CalibrationPCLessActivity.this);
                dialogMessage.show();
                dialogMessage.setOkBt(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogMessage.dismiss();
                    }
                });
                dialogMessage.setText(getString(R.string.calbration_not_ready));
            }else{
                bt_next.setEnabled(false);
            }
            return true;
        }
        return false;
    }

    private int getItemID(int row,int column){
        ArrayList<Item> iArr = dManager.getItemArr();
        for(int i =0; i < iArr.size(); i ++){
            Item item = iArr.get(i);
            if(row ==  item.getRow() && column == item.getColumn()){
                return item.getItemId();
            }
        }
        return 0;
    }

    private void setLoadingVisible(int visibility) {
        mLoading.setVisibility(visibility);
    }
    /**
     * Pauses dManager's page view before opening CompleteActivity. This activity itself is not
     * finished.
     */
    private void gotoCompleteActivity() {
        if (dManager != null) {
            dManager.sendViewPause();
        }
        Intent i = new Intent(this, CompleteActivity.class);
        startActivity(i);

    }
    /**
     * Slides the flipper one child back with right-slide animations and shows the spinner
     * meanwhile. Each call attaches a new listener to the freshly loaded in-animation, and when
     * that animation ends, setPageChange records the new child index as the current step. Only
     * bt_prev and bt_next are disabled during the slide; setPageChange enables them again.
     */
    private void gotoPreviewStep(){
        Animation slide_right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        Animation slide_right_out = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        setLoadingVisible(View.VISIBLE);
        vFlipper.setInAnimation(slide_right_in);
        vFlipper.setOutAnimation(slide_right_out);
        vFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bt_prev.setEnabled(false);
                bt_next.setEnabled(false);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                int id = vFlipper.getDisplayedChild();
                setPageChange(id);
            }
        });
        // showPrevious wraps from the first child to the last, so page 0 must not reach here;
        // checkPreviewStep turns Prev on page 0 into an activity restart.
        vFlipper.showPrevious();
    }
    /**
     * Forward twin of gotoPreviewStep, using left-slide animations. The same kind of listener
     * records the displayed child once the in-animation ends.
     */
    private void gotoNextStep(){
        setLoadingVisible(View.VISIBLE);
        Animation slide_left_in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        Animation slide_left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        vFlipper.setInAnimation(slide_left_in);
        vFlipper.setOutAnimation(slide_left_out);
        vFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bt_prev.setEnabled(false);
                bt_next.setEnabled(false);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                int id = vFlipper.getDisplayedChild();
                setPageChange(id);
            }
        });
        vFlipper.showNext();
    }
    /**
     * Sets the title, guide text and sub-guide for a page. Any index outside 0 to 5 falls back to
     * the connection texts.
     */
    private void setChangeTitle(int idx){
        Logger.d(TAG,":::::::::: setChangeTitle "+idx);
        switch (idx){
            case 0:
                tvTitle.setText(R.string.connect);
                tvGuideMsg.setText(R.string.connect_text_land);
                tvGuideMsgSub.setVisibility(View.GONE);
                break;
            case 1:
                tvTitle.setText(R.string.confirm_display_id);
                tvGuideMsg.setText(R.string.displaySync_sub_port);
                // On page 1, the sub-guide names the next display to sync, shown one-based: a next
                // id of 0 displays as 1. It is hidden once dManager reports the next guide as
                // enabled.
                if(dManager.isDisplaySyncNextGuideEnabled()){
                    tvGuideMsgSub.setVisibility(View.GONE);
                }else {
                    tvGuideMsgSub.setVisibility(View.VISIBLE);
                    tvGuideMsgSub.setText(" "+getResources().getString(R.string.displaySync_guide_msg) + " " + (dManager.getDisplaySyncNextId()+1));
                }
                break;
            case 2:
                tvTitle.setText(R.string.type);
                tvGuideMsg.setText(R.string.type_main_text);
                tvGuideMsgSub.setVisibility(View.GONE);
                break;
            case 3:
                tvTitle.setText(R.string.matrixsize);
                tvGuideMsg.setText(R.string.matrix_sub_land);
                tvGuideMsgSub.setVisibility(View.GONE);
                break;
            case 4:
                tvTitle.setText(R.string.picturesetting);
                tvGuideMsg.setText(R.string.pictureSettings_sub);
                tvGuideMsgSub.setVisibility(View.GONE);
                break;
            case 5:
                tvTitle.setText(R.string.calibration);
                // Shows the matrix as row*column; for example, 2*3 for two rows and three columns.
                String inText = getResources().getString(R.string.calibration_text1)+" "+dManager.getRow()+"*"+dManager.getColumn();
                tvGuideMsg.setText(inText);
                tvGuideMsgSub.setVisibility(View.GONE);
                break;
            default:
                tvTitle.setText(R.string.connection);
                tvGuideMsg.setText(R.string.connect_text_land);
                tvGuideMsgSub.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sets the visibility and enabled state of Prev and Next for each page. Next's label is reset
     * first, so only page 0 shows Connect. Page 0 hides Prev. Page 1 starts with Next disabled
     * unless UI test mode is on, and setBtnNextEnabled can enable it later. Pages 2 to 5 enable
     * both. The full-screen buttons are not touched here.
     */
    private void setChangeBottomBt(int idx){
        bt_next.setText(getResources().getString(R.string.next));
        switch (idx) {
            case 0:
                bt_prev.setVisibility(View.INVISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                bt_prev.setEnabled(true);
                bt_next.setEnabled(true);
                bt_next.setText(getResources().getString(R.string.connect));
                break;
            case 1:
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                bt_prev.setEnabled(true);
                bt_next.setEnabled(false);
                if(dManager.isUIMode()){
                    bt_next.setEnabled(true);
                }
                break;
            case 2:
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                bt_prev.setEnabled(true);
                bt_next.setEnabled(true);
                break;
            case 3:
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                bt_prev.setEnabled(true);
                bt_next.setEnabled(true);
                break;
            case 4:
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                bt_prev.setEnabled(true);
                bt_next.setEnabled(true);
                break;
            case 5:
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                bt_prev.setEnabled(true);
                bt_next.setEnabled(true);
                break;
            case 6:
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                bt_prev.setEnabled(true);
                bt_next.setEnabled(false);
                break;
            // Any other index leaves the enabled state as it was.
            default:
                bt_prev.setVisibility(View.INVISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Marks every dot unselected, then selects the dot for idx. idx must be a valid index into
     * dotList, 0 to 5.
     */
    private void setChangeDot(int idx){
        for(int i =0;i < dotList.size();i++){
            dotList.get(i).setBackgroundResource(R.drawable.page_indicator_n);
        }
        dotList.get(idx).setBackgroundResource(R.drawable.page_indicator_s);
    }

    /**
     * The single place where a page change is committed; it is called after each flip animation
     * and from onResume. It pauses dManager's view, stores idx as the current step, and refreshes
     * the title, buttons and dots. Only then does it resume the view, so the resume is sent with
     * the new step already set.
     */
    private void setPageChange(int idx){
        // A page change restarts the debug tap count.
        debugCnt = 0;
        // The spinner stays visible only for index 6; every page from 0 to 5 hides it.
        if(idx != 6)    {
            setLoadingVisible(View.GONE);
        }else{
            setLoadingVisible(View.VISIBLE);
        }
        dManager.sendViewPause();
        dManager.setCurrentStep(idx);
        setChangeTitle(idx);
        setChangeBottomBt(idx);
        setChangeDot(idx);
        // The UI test mode switch is offered only on the connect page.
        if(idx == 0){
            mSwitchUIMode.setVisibility(View.VISIBLE);
        }else{
            mSwitchUIMode.setVisibility(View.GONE);
        }
        dManager.sendViewResume();
    }

    /**
     * Parses the panel list JSON into the item arrays and matrix size.
     *
     * @return 0 on success, 2 on a JSON error
     */
    public int allPanelDataParcel(String msg) {
        Logger.d(TAG,"allPanelDataParcel  ::::::::: + "+msg);
        try {
            JSONObject jObj = new JSONObject(msg);
            JSONArray dataArr = new JSONArray(jObj.getString("ITEM"));
            ArrayList<Item> iArr = new ArrayList<>();
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject resultItem = dataArr.getJSONObject(i);
                // ID, COLUMN and ROW in each entry are one-based and stored zero-based: an entry
                // with ID "3", COLUMN "1", ROW "2" becomes item 2 at column 0, row 1. Each field
                // must be present and numeric; optString gives "" for a missing key, parseInt then
                // throws NumberFormatException, which is caught as a JSON error is.
                int id = Integer.parseInt(resultItem.optString("ID"));
                Item item = new Item(id-1);
                item.setColumn(Integer.parseInt(resultItem.optString("COLUMN"))-1);
                item.setRow(Integer.parseInt(resultItem.optString("ROW"))-1);
                iArr.add(item);
            }
            // The total and working item arrays receive the same list instance.
            dManager.setItemTotalArr(iArr);
            dManager.setItemArr(iArr);

            // The matrix size is read from the top level of the same message. Unlike the per-item
            // fields, it is kept as given: COLUMN "3" sets both totalColumn and column to 3. A bad
            // value here throws after the item arrays have already been replaced.
            jObj = new JSONObject(msg);
            dManager.setTotalColumn(Integer.parseInt(jObj.optString("COLUMN")));
            dManager.setTotalRow(Integer.parseInt(jObj.optString("ROW")));
            dManager.setColumn(Integer.parseInt(jObj.optString("COLUMN")));
            dManager.setRow(Integer.parseInt(jObj.optString("ROW")));

            return 0;
        }catch (JSONException | NumberFormatException e){
            e.printStackTrace();
            return 2;
        }
    }

    private final Handler allPanelDataHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                allPanelDataParcel((String) msg.obj);
                closeDialog();
                gotoNextStep();
                orientationUnlock();
            }
        }
    };
    private final Handler completDefaultGainSet = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            closeDialog();
            if (msg.what == 0) {
                gotoNextStep();
            }else{
                Toast.makeText(getApplicationContext(),"Default setting Fail",Toast.LENGTH_SHORT).show();
            }
            orientationUnlock();
        }
    };
    /**
     * Returns the orientation to sensor-driven after 500 ms, undoing the SCREEN_ORIENTATION_LOCKED
     * set when a command was sent. The task runs on the Timer's thread, which is cancelled first
     * so that the thread ends after this one task.
     */
    private void orientationUnlock(){
        Timer mTimer = new Timer();
        TimerTask myTask = new TimerTask()
        {
            @Override
            public void run()
            {
                mTimer.cancel();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        };
        mTimer.schedule(myTask,500);
    }

    /**
     * Permissions the wizard asks for at start. onRequestPermissionsResult inspects only the first
     * result, which matches this single camera entry.
     */
    String[] PERMISSIONS = {Manifest.permission.CAMERA};

    /**
     * Returns false at the first denied permission. Returns true when all are granted, and also
     * for an empty array.
     */
    private boolean hasPermissions(String[] permissions) {
        for(String perms : permissions){
            if (ContextCompat.checkSelfPermission(this, perms) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A result with no grants is ignored; an interrupted request delivers an empty array.
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.length > 0) {
            boolean cameraPermissionAccepted = grantResults[0]
                    == PackageManager.PERMISSION_GRANTED;
            if (!cameraPermissionAccepted)
                showDialogForPermission(getString(R.string.permission_access));
        }
    }

    /**
     * Non-cancelable prompt after a camera denial. OK asks again, which can lead back here and
     * show the prompt again; Cancel finishes the activity.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showDialogForPermission(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CalibrationPCLessActivity.this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.matrix_popup_bottom_ok)
                , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                  requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        builder.create().show();
    }

    // msg.obj carries the result of each step: 0 means the connection failed
    private Handler MDC_CallbackHandler = new Handler(Looper.getMainLooper()) {
        // Main-looper handler for the forward and backward command chains. Each branch checks for
        // Handler_Connect_FAIL and routes failures to mdcConnectFail. Otherwise it sends the next
        // command with this same handler, or it completes the move. Because this runs on the main
        // looper, the runOnUiThread wrappers inside execute at once.
        public void handleMessage(Message msg) {
            // A successful read is followed by VMRNU on the working items, with third argument 0.
            if (msg.what == Constants.Handler_PCLess_Read_Complet) {

                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG,"Handler_PCLess_Read_Complet Handler_Connect_FAIL");
                    mdcConnectFail(msg);
                }else{
                    Logger.d(TAG,"Handler_PCLess_Read_Complet Handler_Connect_SUCCESS");
                    dManager.sendVMRNU(dManager.cloneArray( dManager.getItemArr()),MDC_CallbackHandler,0);
                }

            } else if (msg.what == Constants.Handler_PCLess_VMRNUCheck_Complet) {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG,"Handler_PCLess_VMRNUCheck_Complet Handler_Connect_FAIL");
                        mdcConnectFail(msg);
                }else{
                    Logger.d(TAG,"Handler_PCLess_VMRNUCheck_Complet Handler_Connect_SUCCESS");
                    dManager.sendWriteBackLight(dManager.cloneArray( dManager.getItemArr()),MDC_CallbackHandler,true,0);
                }
            }else if (msg.what == Constants.Handler_PCLess_PetternDisplay_Complet) {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG,"Handler_PCLess_PetternDisplay_Complet Handler_Connect_FAIL");
                    mdcConnectFail(msg);
                }else{
                    Logger.d(TAG,"Handler_PCLess_PetternDisplay_Complet Handler_Connect_SUCCESS");
                    checkNextPreviewMove();
                }
            }else if (msg.what == Constants.Handler_PCLess_Write_BackLight_Complet) {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG,"Handler_PCLess_Write_BackLight_Complet Handler_Connect_FAIL");
                    mdcConnectFail(msg);
                }else {
                    Logger.d(TAG,"Handler_PCLess_Write_BackLight_Complet Handler_Connect_SUCCESS");
                    dManager.sendWriteGain(dManager.cloneArray( dManager.getItemArr()),MDC_CallbackHandler,true,0);
                }
            }else if (msg.what == Constants.Handler_PCLess_Write_Complet) {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG,"Handler_PCLess_Write_Complet Handler_Connect_FAIL");
                    mdcConnectFail(msg);
                }else{
                    Logger.d(TAG,"Handler_PCLess_Write_Complet Handler_Connect_SUCCESS");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                            orientationUnlock();
                            gotoNextStep();
                        }
                    });
                }
            }else if (msg.what == Constants.Handler_PCLess_DeviceInfo_Complet) {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG,"Handler_PCLess_DeviceInfo_Complet Handler_Connect_FAIL");
                    mdcConnectFail(msg);
                }else{
                    Logger.d(TAG,"Handler_PCLess_DeviceInfo_Complet Handler_Connect_SUCCESS");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeDialog();
                            orientationUnlock();
                            gotoNextStep();
                        }
                    });
                }
            }else if (msg.what == Constants.Handler_PCLess_AutoReset_Complet) {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG,"Handler_PCLess_AutoReset_Complet Handler_Connect_FAIL");
                    mdcConnectFail(msg);
                }else{
                    Logger.d(TAG,"Handler_PCLess_AutoReset_Complet Handler_Connect_SUCCESS");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dManager.sendSocketPCLessConnect(dManager.cloneArray( dManager.getItemTotalArr()),MDC_CallbackHandler);
                        }
                    });
                }
            }else if (msg.what == Constants.Handler_PCLess_ShowStop_Complet) {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG,"Handler_PCLess_ShowStop_Complet Handler_Connect_FAIL");
                    mdcConnectFail(msg);
                }else{
                    Logger.d(TAG,"Handler_PCLess_ShowStop_Complet Handler_Connect_SUCCESS");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Going forward after show-ID stops, or back from step 3, turns on
                            // the white pattern: on step 1 for every item in the total array,
                            // later only for the item array. Its reply comes back as what 9.
                            // Next on step 4 goes on to read the gains, as it does at once when
                            // show-ID is already off.
                            if(isNextStepGo || dManager.getCurrentStep() == 3) {
                                if(dManager.getCurrentStep() == 1) {
                                    dManager.sendPetternWhite(dManager.cloneArray(dManager.getItemTotalArr()), MDC_CallbackHandler);
                                }else{
                                    dManager.sendPetternWhite(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler);
                                }
                            }else if(dManager.getCurrentStep() == 4) {
                                dManager.sendReadGain(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler, 1, 0);
                            }else if(isPreviewStepGo) {
                                Logger.d(TAG, "Handler_PCLess_ShowStop_Complet isPreviewStepGo " + isPreviewStepGo);
                                // Going back from step 1 after show-ID stops waits 1000 ms on a
                                // timer thread, then drops every socket and clears each item's connection,
                                // secure server ID and PIN before the total array is set to null;
                                // the loop must run first because it reads that array.
                                // checkNextPreviewMove posts the page flip back to the UI thread.
                                Timer timer = new Timer();
                                TimerTask myTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        Logger.d(TAG, "dManager.getCurrentStep() " + dManager.getCurrentStep());
                                        dManager.socketAllReset();
                                        if (dManager.getSocket() != null) {
                                            dManager.getSocket().onDestroy();
                                        }
                                        for (int i = 0; i < dManager.getItemTotalArr().size(); i++) {
                                            Item item = dManager.getItemTotalArr().get(i);
                                            item.setConnected(false);
                                            item.setSecureServerID(0);
                                            item.setPinNumber("");
                                            item.setSecureItem(false);
                                        }
                                        dManager.setItemTotalArr(null);
                                        checkNextPreviewMove();
                                    }
                                };
                                timer.schedule(myTask, 1000);
                            }
                        }
                    });
                }
            }
            else if (msg.what == Constants.Handler_PCLess_PetternDisplay_OFF_Complet) {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG, "Handler_PCLess_PetternDisplay_OFF_Complet Handler_Connect_FAIL");
                    mdcConnectFail(msg);
                    // A failed pattern-off while going back from page 2 still leaves page 2. The
                    // step is set to 1 and the flipper is put on child 1; showPrevious then slides
                    // to child 0, so setPageChange records page 0.
                    if(isPreviewStepGo && dManager.getCurrentStep() == 2) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dManager.setCurrentStep(1);
                                vFlipper.setDisplayedChild(dManager.getCurrentStep());
                                gotoPreviewStep();
                            }
                        });
                    }
                }else{
                    Logger.d(TAG,"Handler_PCLess_PetternDisplay_OFF_Complet Handler_Connect_SUCCESS");
                    checkNextPreviewMove();
                }
            }else if (msg.what == Constants.Handler_Connect_Result && (int) msg.obj == Constants.Handler_Connect_SECUREMODE_PIN) {
                Logger.d(TAG,"Handler_Connect_SECUREMODE_PIN pin dialog");
                int itemId = msg.getData().getInt("id");
                inputPinShow(itemId);
            }
        }
    };
    /**
     * Reply chain that restores the first gains, used by Prev on page 5 and by message 10 in
     * handleMessage. It runs a backlight write, then VMRNU with third argument 2, then a gain
     * write with flag false; Write_Complet then flips back to page 4.
     */
    private Handler MDC_Reset_CallbackHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == Constants.Handler_PCLess_Write_Complet)
            {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG,"Handler_PCLess_Write_Complet Handler_Connect_FAIL");
                    mdcConnectFail(msg);
                }else{
                    Logger.d(TAG,"Handler_PCLess_Write_Complet Handler_Connect_SUCCESS");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            gotoPreviewStep();
                            closeDialog();
                            orientationUnlock();
                        }
                    });
                }
            }else if (msg.what == Constants.Handler_PCLess_VMRNUCheck_Complet) {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG,"Handler_PCLess_VMRNUCheck_Complet Handler_Connect_FAIL");
                    mdcConnectFail(msg);
                }else{
                    Logger.d(TAG,"Handler_PCLess_VMRNUCheck_Complet Handler_Connect_SUCCESS");
                    dManager.sendWriteGain(dManager.cloneArray( dManager.getItemArr()),MDC_Reset_CallbackHandler,false,0);
                }
            }else if (msg.what == Constants.Handler_PCLess_Write_BackLight_Complet) {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    Logger.d(TAG,"Handler_PCLess_Write_BackLight_Complet Handler_Connect_FAIL");
                    mdcConnectFail(msg);
                }else{
                    Logger.d(TAG,"Handler_PCLess_Write_BackLight_Complet Handler_Connect_SUCCESS");
                    dManager.sendVMRNU(dManager.cloneArray( dManager.getItemArr()),MDC_Reset_CallbackHandler,2);
                }
            }

        }
    };
    /**
     * Reply handler for the restore-and-exit path from handleMessage. A successful backlight write
     * calls appFinish(false). A failure only closes the spinner, with no popup and no orientation
     * unlock.
     */
    private Handler MDC_Finish_CallbackHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Constants.Handler_PCLess_Write_BackLight_Complet) {
                if ((int) msg.obj == Constants.Handler_Connect_FAIL) {
                    closeDialog();
                    Logger.d(TAG,"Handler_PCLess_Write_BackLight_Complet Handler_Connect_FAIL");
                }else{
                    Logger.d(TAG,"Handler_PCLess_Write_BackLight_Complet Handler_Connect_SUCCESS");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appFinish(false);
                        }
                    });
                }
            }
        }
    };
    /**
     * Receives the PIN dialog's result. A what of 1 restarts the connection with the same branch
     * choice as page 0's Next, but without saving the IP. It shows the spinner and locks the
     * orientation again. Other values do nothing.
     */
    private Handler pinInputEvent = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1) {
                //연결 시작하자.
                if (dManager.isAllConnect()) {
                    dManager.sendSocketPCLessConnect(dManager.cloneArray(dManager.getItemTotalArr()), MDC_CallbackHandler);
                }else if(dManager.isAutoSetMode()) {
                    dManager.sendAutoSetID(dManager.cloneArray( dManager.getItemTotalArr()), MDC_CallbackHandler);
                }else{
                    dManager.sendSocketPCLessConnect(dManager.cloneArray( dManager.getItemTotalArr()),MDC_CallbackHandler);
                }
                Logger.d(TAG,"<<<<<<<<<<<<<<<<<<<<<<<<<<<pinInputEvent");
                asyncDialog.setMessage("Connecting...");
                asyncDialog.show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                dManager.setFirstInit(true);
            }
        }
    };

    /**
     * Handler.Callback entry for calibration messages. It always returns false, which lets the
     * Handler's own handleMessage run after this one. Every branch touches views, so messages must
     * arrive on the main looper.
     */
    @Override
    public boolean handleMessage(Message message) {
        Logger.d(TAG, "handleMessage " + message.what);
        if (message.what == Constants.Handler_Calibration_Complet) {
            // calibration finished: obj 0 means it failed
            Logger.d(TAG, "Handler_Calibration_Complet " + message.obj);
            // On failure, Prev is re-enabled and Next is kept off so the user can step back. On
            // success, the wizard moves to CompleteActivity.
            if ((int) message.obj == Constants.Handler_Calibration_FAIL) {
                showCalibrationErrorPopup();
                bt_prev.setEnabled(true);
                bt_next.setEnabled(false);
            }else{
                gotoCompleteActivity();
            }
        }else if (message.what == 5) {
            bt_prev.setEnabled(true);
            bt_next.setEnabled(false);
        } else if (message.what == Constants.Handler_Calibration_Ready) {
            bt_prev.setEnabled(true);
            bt_next.setEnabled(true);
            setLoadingVisible(View.GONE);
        } else if (message.what == 10) {
            // restore the initial gains and go back
            changeFirstItemArr();
            // Uses the same reset chain as Prev on page 5, ending in a flip back.
            dManager.sendWriteBackLight(dManager.cloneArray(dManager.getItemArr()), MDC_Reset_CallbackHandler, false, 0);
        } else if (message.what == 11) {
            // restore the initial gains and finish the app
            changeFirstItemArr();
            // The finish chain writes only the backlight before MDC_Finish_CallbackHandler ends
            // the app.
            dManager.sendWriteBackLight(dManager.cloneArray(dManager.getItemArr()), MDC_Finish_CallbackHandler, false, 0);
        }
        return false;
    }

    /**
     * Shows the calibration error popup and resets caliProcess when OK is tapped. If the activity
     * is already finishing, no dialog is shown and the reset happens at once.
     */
    private void showCalibrationErrorPopup(){
        if (!isFinishing()) {
            final DialogMessage dialogMessage = new DialogMessage(CalibrationPCLessActivity.this);
            dialogMessage.show();
            dialogMessage.setText(getString(R.string.calibration_erro));
            dialogMessage.setOkBt(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    caliProcess.reset();
                    dialogMessage.dismiss();
                }
            });
        }else{
            caliProcess.reset();
        }
    }

    /**
     * dManager receives this handler and the next three through setFullScreenBT. The no-argument
     * Handler binds to the looper of the thread that builds the activity, the main thread. This
     * handler hides the title bar for what 0 and shows it otherwise.
     */
    private final Handler setBottomOnlyButton = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.d(TAG, "setBottomOnlyButton");
            if(msg.what == 0){
                mainTitle.setVisibility(View.GONE);
            }else {
                mainTitle.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * What 0 disables Next unless UI test mode is on; any other value enables it. The log text is
     * the same as in setBottomOnlyButton.
     */
    private final Handler setBtnNextEnabled = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.d(TAG, "setBottomOnlyButton");
            if(msg.what == 0){
                bt_next.setEnabled(false);
                if(dManager.isUIMode()) {
                    bt_next.setEnabled(true);
                }
            }else {
                bt_next.setEnabled(true);
            }
        }
    };
    /**
     * What 0 hides the title and bottom bars together for full screen; any other value restores
     * both. The full-screen button layout is not changed here.
     */
    private final Handler setFullScreen = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.d(TAG, "setFullScreen");
            if(msg.what == 0){
                mainTitle.setVisibility(View.GONE);
                mainBottom.setVisibility(View.GONE);
            }else {
                mainTitle.setVisibility(View.VISIBLE);
                mainBottom.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Finds the title and bottom bars and hands them, with the UI handlers, to dManager. It must
     * run in initView after setContentView, since the handlers given here use these views.
     */
    private void setFullScreenBT(){
        Logger.d(TAG, "setFullScreenBT");
        mainTitle = (ConstraintLayout) findViewById(R.id.layout_mainTitle);
        mainBottom = (ConstraintLayout) findViewById(R.id.layout_mainbottom);
        layout_mainbottom_full = (LinearLayout) findViewById(R.id.layout_mainbottom_full);
        dManager.setLayoutMainBottom(mainBottom);
        dManager.setLayoutMainBottomHandler(setBottomOnlyButton);
        dManager.setLayoutMainBottomBtnEnabled(setBtnNextEnabled);
        dManager.setLayoutFullScreen(setFullScreen);
        dManager.setDisplaySyncNextHandler(displaySyncSetNextId);
    }

    /**
     * Redraws the page-1 title and sync guide on each message, whatever page is showing, so the
     * guide reflects dManager's current next id.
     */
    private final Handler displaySyncSetNextId = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // refresh the display sync guide text
            setChangeTitle(1);
        }
    };
}
