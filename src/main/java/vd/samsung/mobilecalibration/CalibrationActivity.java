/*
 * Runs a five-page calibration wizard held in a ViewFlipper, where the page index 0–4 is mirrored
 * in dManager's current step. Each Prev or Next press runs checkPreviewStep or checkNextStep.
 * These either allow an immediate animated flip or start asynchronous work (socket connect and
 * panel download, default gain setting, data reset) behind a non-cancelable progress dialog with
 * orientation locked. The work reports back through main-looper Handler fields, which dismiss the
 * dialog, schedule the orientation unlock and then flip the page, finish the app or show a toast.
 * Status codes from dManager arrive through the Handler.Callback method. After every flip,
 * setPageChange updates the stored step, title, buttons and indicator dots between sendViewPause
 * and sendViewResume.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vd.samsung.mobilecalibration.control.CalibrationProcess;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.dialog.DialogMessage;
import vd.samsung.mobilecalibration.util.Logger;

/**
 * Implements Handler.Callback so that initView can hand this activity to dManager, and
 * handleMessage at the bottom dispatches the status codes it sends.
 */
public class CalibrationActivity extends BaseActivity implements Handler.Callback {
    private Context mContext;
    private ViewFlipper vFlipper;
    private TextView tvTitle,tvGuideMsg;
    private ProgressBar mLoading;
    private String TAG = "CalibrationActivity";
    private Button bt_prev,bt_next;
    /**
     * One shared spinner dialog is reused for connect, reset and default-gain work; its message is
     * set before each show, and it is only dismissed through closeDialog.
     */
    private  ProgressDialog asyncDialog;
    /**
     * dot_5 is hidden and left out of dotList, so the five dots in the list line up with steps 0–4
     * and setChangeDot can index them by step.
     */
    private LinearLayout dot_0,dot_1,dot_2,dot_3,dot_4,dot_5;
    private ArrayList<LinearLayout> dotList = null;
    /**
     * Counts taps on the title and is reset to 0 on every page change. Once it passes 5, every
     * further tap flips dManager.isDev: the 6th tap turns debug on, the 7th turns it off, and so
     * on.
     */
    private int debugCnt = 0;
    private LinearLayout mSwitchUIMode;
    /**
     * Matched in onRequestPermissionsResult to recognise the camera request made in onCreate and
     * in the permission popup.
     */
    static final int PERMISSIONS_REQUEST_CODE = 1000;
    private ConstraintLayout mainTitle;
    private ConstraintLayout mainBottom;
    private Button bt_prev_full,bt_next_full;
    private LinearLayout layout_mainbottom_full;

    public static final int REQUEST_CAMERA = 1;

    /**
     * Reply handler for sendManualDataRead on the reset path (step 4 Prev, or status code 10). The
     * dialog is closed and the unlock scheduled before branching, so both outcomes leave the UI
     * usable; what 0 slides back one page.
     */
    private final Handler completResetData = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            closeDialog();
            orientationUnlock();
            if(msg.what == 0){
                gotoPreviewStep();
            }else{
                Toast.makeText(getApplicationContext(), "Reset Fail", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same as completResetData, but used for status code 11: on what 0 it ends the app through
     * appFinish(false) instead of going back a page.
     */
    private final Handler completFinshResetData = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            closeDialog();
            orientationUnlock();
            if(msg.what == 0){
                appFinish(false);
            }else{
                Toast.makeText(getApplicationContext(), "Reset Fail", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Gets the Handler_Connect_Result message forwarded from handleMessage. msg.obj must carry an
     * Integer, because the cast unboxes it.
     */
    private Handler connectResponseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if((int)msg.obj == Constants.Handler_Connect_FAIL){
                // The popup is skipped once the activity is finishing, since a dialog needs a live
                // window. The cleanup below still runs either way.
                if(!isFinishing()) {
                    DialogMessage dialogMessage = new DialogMessage(CalibrationActivity.this);
                    dialogMessage.show();
                    dialogMessage.setOkBt(v -> dialogMessage.dismiss());
                    dialogMessage.setText(getString(R.string.unconnected_pc_connection_fail_popup));
                }
                // Failure restores the step 0 screen: spinner hidden, progress dialog closed,
                // rotation allowed again.
                setLoadingVisible(View.GONE);
                closeDialog();
                orientationUnlock();
            }else{
                // On success, the handler registers allPanelDataHandler for the reply, then
                // requests every panel.
                if(dManager.sDataProcess != null) {
                    dManager.sDataProcess.allPanelDataRead(allPanelDataHandler);
                    dManager.sDataProcess.sendRequestGetAllPanel();
                }
          }
        }
    };

    /**
     * Only what 0 is acted on. The panel list is parsed first so that the page being shown already
     * finds the item arrays and grid size set in dManager.
     */
    private final Handler allPanelDataHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                allPanelDataParcel((String)msg.obj);
                closeDialog();
                gotoNextStep();
                orientationUnlock();
            }
        }
    };

    /**
     * Reply to sendDefaultSetRead from step 3: what 0 slides on to step 4; any other value shows a
     * toast and leaves the user on step 3.
     */
    private final Handler completDefaultGainSet = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            closeDialog();
            if(msg.what == 0){
                gotoNextStep();
            }else{
                Toast.makeText(getApplicationContext(), "Default setting Fail", Toast.LENGTH_SHORT).show();
            }
            orientationUnlock();
        }
    };
    /**
     * Holds only the camera permission, so onRequestPermissionsResult looks only at
     * grantResults[0].
     */
    String[] PERMISSIONS = {Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG,":::::::::::onCreate::::::::::::");
        setContentView(R.layout.activity_calibration);
        mContext = getApplicationContext();
        // Keeps the display awake while the wizard is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Runtime permission requests exist only from API 23 (M); below that, requestPermissions
        // is not called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(PERMISSIONS)) {
                requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);
            }
        }
        // mLoading must be found before initView, because initView ends by hiding it.
        mLoading = (ProgressBar) findViewById(R.id.pb_calibration);
        // Tints the indeterminate spinner with the app's blue by multiplying its drawable colours.
        mLoading.getIndeterminateDrawable().setColorFilter(
                this.getColor(R.color.colorBaseBlueText), PorterDuff.Mode.MULTIPLY);

        initView();

        // Back presses and outside touches can't cancel the dialog. It stays up until a reply
        // handler calls closeDialog.
        asyncDialog = new ProgressDialog(this,R.style.progressSpinerTheme);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);
    }

    /**
     * Turns each pair of hex digits into one byte: the high digit shifted left by 4 plus the low
     * digit. For example, "ff80" gives 0xFF and 0x80, which log as -1 and -128. The input needs an
     * even length, or charAt(i+1) runs past the end.
     */
    private byte[] hexStringToByteArray(String s) throws IOException {
        int len = s.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {

            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }

        return data;
    }

    /**
     * Masking with 0xff gives the unsigned value 0–255, so each byte prints as exactly two
     * uppercase digits; for example, -128 prints as 80. An empty array gives an empty string.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b&0xff));
        }
        return sb.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG,":::::::::::onResume::::::::::::");
        // Restores the flipper to the step dManager remembers, then setPageChange brings the
        // title, buttons and dots in line with it.
        vFlipper.setDisplayedChild(dManager.getCurrentStep());
        setPageChange(dManager.getCurrentStep());

        // Logs round trips for 0xFF80 and stores nothing. toHexString gives "ff80", which parses
        // to bytes -1 and -128 (the same as the literal array) and turns back into "FF80".
        int testInt = 0xFF80;
        String hex = Integer.toHexString(testInt);
        Logger.d(TAG,"hex  " +hex);
        try {
            byte[] ByteArray = hexStringToByteArray(hex);
            for(byte b : ByteArray){
                Logger.d(TAG,"b  " +b);
            }

            byte[] BytetArray = {(byte) 0xFF, (byte) 0x80};
            for(byte b : BytetArray){
                Logger.d(TAG,"b tt  " +b);
            }

            String str = byteArrayToHexString(ByteArray);
            Logger.d(TAG,"            str  " +str);

            // Splits the int into four bytes, most significant first, by masking each byte and
            // shifting it down. For 0xFF80 this gives 0, 0, -1, -128.
            byte[] b2 = { (byte)((testInt&0xFF000000)>>24),
                    (byte)((testInt&0x00FF0000)>>16),
                    (byte)((testInt&0x0000FF00)>>8),
                    (byte)(testInt&0x000000FF)
            };

            for(byte baa : b2){
                Logger.d(TAG,"baa  " +baa);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG,":::::::::::onPause::::::::::::");
        // Tells dManager the view is paused whenever the activity leaves the foreground.
        if(dManager != null)
            dManager.sendViewPause();
    }

    /**
     * Finds the views and wires the buttons. Both setBottomBT and setFullScreenBT run before
     * dManager gets this activity, so the fields that the message handlers touch (buttons,
     * mainTitle) are already set.
     */
    private void initView(){
        Logger.d(TAG,":::::::::::initView::::::::::::");
        vFlipper = (ViewFlipper) findViewById(R.id.flipper_container);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvGuideMsg = (TextView) findViewById(R.id.tv_guide_msg);
        bt_prev = (Button) findViewById(R.id.bt_pre);
        bt_next = (Button) findViewById(R.id.bt_next);

        bt_prev_full = (Button) findViewById(R.id.bt_pre_full);
        bt_next_full = (Button) findViewById(R.id.bt_next_full);

        dot_0 = (LinearLayout) findViewById(R.id.dot_0);
        dot_1 = (LinearLayout) findViewById(R.id.dot_1);
        dot_2 = (LinearLayout) findViewById(R.id.dot_2);
        dot_3 = (LinearLayout) findViewById(R.id.dot_3);
        dot_4 = (LinearLayout) findViewById(R.id.dot_4);
        dot_5 = (LinearLayout) findViewById(R.id.dot_5);

        dot_5.setVisibility(View.GONE);
        dotList =  new ArrayList<LinearLayout>();
        dotList.add(dot_0);
        dotList.add(dot_1);
        dotList.add(dot_2);
        dotList.add(dot_3);
        dotList.add(dot_4);

        setBottomBT();
        setFullScreenBT();

        // Passes this activity to dManager; the status codes it later sends are handled in
        // handleMessage below.
        dManager.setCalibrationActivityHandler(this);
        mLoading.setVisibility(View.GONE);
    }

    private void setBottomBT(){
        tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // debugCnt is not reset here, so each tap after the fifth toggles debug mode
                // again.
                debugCnt++;
                Logger.d(TAG,":::::::::::debugCnt ::::::::::::" + debugCnt);
                if(debugCnt > 5){
                    if(!dManager.isDev){
                        Toast.makeText(mContext, "Debug Mode On", Toast.LENGTH_SHORT).show();
                        dManager.isDev = true;
                    }else{
                        Toast.makeText(mContext, "Debug Mode Off", Toast.LENGTH_SHORT).show();
                        dManager.isDev = false;
                    }
                }
            }
        });

        // Switches UI test mode only while debug mode is on. setPageChange shows this control on
        // step 0 alone.
        mSwitchUIMode = (LinearLayout) findViewById(R.id.debug_mode);
        mSwitchUIMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dManager.isDev) {
                    if (!dManager.getUIMode()) {
                        Toast.makeText(mContext, "UI Test Mode On "+ dManager.getRegionModel(), Toast.LENGTH_SHORT).show();
                        dManager.setUIMode(true);
                    } else {
                        Toast.makeText(mContext, "UI Test Mode Off "+ dManager.getRegionModel(), Toast.LENGTH_SHORT).show();
                        dManager.setUIMode(false);
                    }
                }
            }
        });

        Animation slide_right_in  = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        Animation slide_right_out  = AnimationUtils.loadAnimation(this, R.anim.push_right_out);

        // Prev runs the step's leave-backward checks; a false result means the check has already
        // opened another screen or started async work that flips the page itself.
        bt_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean check = checkPreviewStep();
                if(check) gotoPreviewStep();
            }
        });

        // Next flips at once only when checkNextStep returns true. Otherwise the flip, if any,
        // comes from a reply handler.
        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean result = checkNextStep();
                if(result){
                    gotoNextStep();
                }
            }
        });

        // The full-screen button pair repeats the same Prev/Next logic as the bottom pair.
        bt_prev_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean check = checkPreviewStep();
                if(check) gotoPreviewStep();
            }
        });

        bt_next_full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean result = checkNextStep();
                if(result){
                    gotoNextStep();
                }
            }
        });
    }

    /**
     * Copies R, G and B gain and backlight from dManager.itemFirstArr into the current items,
     * matching them by item id. Items without a match keep their values. It is called just before
     * each sendManualDataRead on a reset path.
     */
    private void changeFirstItemArr(){

        ArrayList<Item> itemArr = dManager.getItemArr();
        ArrayList<Item> firstArr = dManager.itemFirstArr;

       for(int i=0; i<itemArr.size(); i++){
           Item item = itemArr.get(i);
           Item firstItem = dManager.getItemCheckID(firstArr, item.getItemId());

           Logger.d(TAG,"firstItem " + firstItem);

           if(firstItem != null){
               item.setRGain(firstItem.getRGain());
               item.setGGain(firstItem.getGGain());
               item.setBGain(firstItem.getBGain());
               item.setBackLight(firstItem.getBackLight());
           }
       }


    }
    /**
     * Returns true when the caller should slide back one page right away. Step 0 opens
     * SelectConnectionActivity instead. Step 4 starts a reset and returns false. Step 1 destroys
     * the socket first, step 2 turns the ID display off first, and step 3 goes straight back.
     */
    private boolean checkPreviewStep(){
        if(dManager.getCurrentStep() == 0){

            Intent i = new Intent(this, SelectConnectionActivity.class);
            startActivity(i);
            return false;
        }else if(dManager.getCurrentStep() == 4){
            dManager.sendViewPause();
            asyncDialog.setMessage("Reset...");
            asyncDialog.show();
            // Orientation stays locked while the dialog is up; the reply handlers restore sensor
            // rotation through orientationUnlock.
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            if (dManager.sDataProcess != null){

                // If the calibration process is still exchanging data, it is asked to go back
                // itself. Otherwise the gains are restored here and the reset reply goes to
                // completResetData, which slides back on success.
                if(CalibrationProcess.getInstance().isDataCommunicationg()){
                    CalibrationProcess.getInstance().setBackPreview();
                }else{
                    changeFirstItemArr();
                    dManager.sDataProcess.sendManualDataRead(completResetData);
                }
            }
           return false;
        }else if(dManager.getCurrentStep() == 1){
              // Leaving step 1 for the connection page closes the current socket.
              if(dManager.getSocket() != null)
                    dManager.getSocket().onDestroy();
        }else if(dManager.getCurrentStep() == 2){
            if (dManager.sDataProcess != null)
                dManager.sDataProcess.sendShowID(false);
        }
        return true;
    }

    /**
     * Returns true only when the caller may slide forward at once. Step 0 connects, which advances
     * later through allPanelDataHandler. Step 3 sets default gains, which advances through
     * completDefaultGainSet. Step 4 starts calibration and never slides.
     */
    private boolean checkNextStep(){
        if(dManager.getCurrentStep() == 0){
            // Clears the start id so that step 1 picks it again from freshly loaded data.
            dManager.setStartId(-1);
            // UI test mode skips the connection: the address is saved and the page advances
            // without any panel download.
            if(dManager.isUIMode()){
                dManager.setUITestMode();
                // IP and port go into the private "appData" preferences as strings; commit writes
                // them synchronously.
                SharedPreferences appData = getSharedPreferences("appData", MODE_PRIVATE);
                SharedPreferences.Editor editor = appData.edit();
                editor.putString("IP", dManager.getConnectIP());
                editor.putString("PORT", String.valueOf(dManager.getConnectPort()));
                editor.commit();

                return true;
            }else if(!dManager.isSocketURL()){
                DialogMessage dialogMessage = new DialogMessage(this);
                dialogMessage.show();
                dialogMessage.setOkBt(v -> dialogMessage.dismiss());
                dialogMessage.setText(getString(R.string.unconnected_popup));
                return false;
            } else{
                setLoadingVisible(View.VISIBLE);

                asyncDialog.setMessage("Connect & Data loading");
                asyncDialog.show();
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                // The connect result comes back through handleMessage to connectResponseHandler,
                // which requests the panel list; this branch always returns false.
                dManager.sendSocketConnect();
                dManager.setFirstInit(true);
                SharedPreferences appData = getSharedPreferences("appData", MODE_PRIVATE);
                SharedPreferences.Editor editor = appData.edit();
                editor.putString("IP", dManager.getConnectIP());
                editor.putString("PORT", String.valueOf(dManager.getConnectPort()));
                editor.commit();
            }
            return false;
        } else if(dManager.getCurrentStep() == 1){
            if(!dManager.isUIMode()){
                // Picks the item at row 0, column 0 (zero-based after parsing) as the start id. If
                // several match, the last one wins; if none do, it stays -1.
                if(dManager.getStartId() == -1){
                    for (int i=0; i < dManager.getItemTotalArr().size(); i++){
                        Item item = dManager.getItemTotalArr().get(i);
                        if ((item.getRow() == 0) && (item.getColumn() == 0) )
                            dManager.setStartId(item.getItemId());
                    }
                }
            }
        } else if(dManager.getCurrentStep() == 2){
            // Keeps the default id if it is one of the current items. Otherwise it uses the
            // smallest id, because tempID is only lowered before a match is found. For ids 3, 1, 2
            // and default 5, the default becomes 1; with no items, it becomes 999.
            boolean isInDefaultID = false;
            int tempID = 999;
            for (int j=0; j<dManager.getItemArr().size(); j++) {
                Item item = dManager.getItemArr().get(j);

                if (item.getItemId() == dManager.getDefaultId())
                    isInDefaultID = true;

                if (!isInDefaultID) {
                    if(tempID > item.getItemId()){
                        tempID = item.getItemId();
                    }
                }
            }

            if(!isInDefaultID)
                dManager.setDefaultId(tempID);
            if (dManager.sDataProcess != null){
                dManager.sDataProcess.sendShowID(false);
            }

        }else if(dManager.getCurrentStep() == 3){
            // In UI test mode no gains are sent, so the page advances at once.
            if(dManager.isUIMode()) {
                return true;
            }else{
                asyncDialog.setMessage("Default Gain Setting");
                asyncDialog.show();
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                if(dManager.sDataProcess != null)
                    dManager.sDataProcess.sendDefaultSetRead(completDefaultGainSet);
                return false;
            }
        } else if(dManager.getCurrentStep() == 4){
            // A false result shows the not-ready popup and leaves Next enabled. On success, Next
            // stays disabled until a status message enables it again.
            boolean result = CalibrationProcess.getInstance().calibrationStart();
            if(!result){
                DialogMessage dialogMessage = new DialogMessage(this);
                dialogMessage.show();
                dialogMessage.setOkBt(v -> dialogMessage.dismiss());
                dialogMessage.setText(getString(R.string.calbration_not_ready));
            }else{
                bt_next.setEnabled(false);
            }
            return false;
        }
        return true;
    }


    /**
     * Runs the same start as the step 4 Next branch after the base class version. It returns true
     * whenever the wizard is on step 4, whether or not calibration started, and false on any other
     * step.
     */
    @Override
    public boolean startCalibration(){
        super.startCalibration();
        Logger.d(TAG,"startCalibration");
        if(dManager.getCurrentStep() == 4){
            boolean result = CalibrationProcess.getInstance().calibrationStart();
            if(!result){
                DialogMessage dialogMessage = new DialogMessage(this);
                dialogMessage.show();
                dialogMessage.setOkBt(v -> dialogMessage.dismiss());
                dialogMessage.setText(getString(R.string.calbration_not_ready));
            }else{
                bt_next.setEnabled(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Finds the first current item at the given row and column by linear search. It returns 0 when
     * none matches, which is also the id of a panel whose ID field was 1.
     */
    private int getItemID(int row, int column){

        ArrayList<Item> iArr = dManager.getItemArr();
        for(int i=0 ;i < iArr.size(); i++){
            Item item = iArr.get(i);

            if( (row == item.getRow()) && (column == item.getColumn()) ) {
                return item.getItemId();
            }else{
                continue;
            }
        }

        return 0;
    }



    private void setLoadingVisible(int visibility){
        mLoading.setVisibility(visibility);
    }

    /**
     * Pauses dManager's view before opening CompleteActivity; this activity is not finished, so it
     * stays on the back stack.
     */
    private void gotoCompleteActivity(){
        if(dManager != null)
            dManager.sendViewPause();

        Intent i = new Intent(this, CompleteActivity.class);
        startActivity(i);
    }
    /**
     * The slide-in direction is set on every call because forward and backward moves use opposite
     * animations. Both buttons are disabled for the whole animation. setPageChange runs only when
     * the in-animation ends, so dManager's step keeps its old value during the slide.
     */
    private void gotoPreviewStep(){

        Animation slide_right_in  = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        Animation slide_right_out  = AnimationUtils.loadAnimation(this, R.anim.push_right_out);

        // The spinner shows during the slide; setPageChange hides it again on every page except
        // step 4.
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

        vFlipper.showPrevious();
    }

    /**
     * Mirror of gotoPreviewStep using left-sliding animations and showNext.
     */
    private void gotoNextStep(){

        setLoadingVisible(View.VISIBLE);

        Animation slide_left_in  = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
        Animation slide_left_out  = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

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
     * Sets the page title and guide text for each step. Step 4 adds the grid size from dManager,
     * for example "... 2*3" for 2 rows and 3 columns. Any other index falls back to the step 0
     * texts.
     */
    private void setChangeTitle(int idx){
        Logger.d(TAG,":::::::::: setChangeTitle " + idx);
        switch(idx){
            case 0 :
                tvTitle.setText(R.string.connection);
                tvGuideMsg.setText(R.string.connect_text_land);
                break;
            case 1 :
                tvTitle.setText(R.string.type);
                tvGuideMsg. setText(R.string.type_main_text);

                break;
            case 2 :
                tvTitle.setText(R.string.matrixsize);
                tvGuideMsg. setText(R.string.matrix_sub_land);
                break;
            case 3 :
                tvTitle.setText(R.string.picturesetting);
                tvGuideMsg. setText(R.string.pictureSettings_sub);
                break;
            case 4 :
                tvTitle.setText(R.string.calibration);

                String inText = getResources().getString(R.string.calibration_text1) + " " +
                        dManager.getRow() + "*" + dManager.getColumn();

                tvGuideMsg. setText(inText);
                break;
            default :
                tvTitle.setText(R.string.connection);
                tvGuideMsg.setText(R.string.connect_text_land);
                break;
        }
    }

    /**
     * Steps 0–3 show and enable both buttons. Step 4 enables only Prev, because Next waits for
     * Handler_Calibration_Ready. The default case changes visibility only and leaves the enabled
     * state as it was.
     */
    private void setChangeBottomBt(int idx){
        switch(idx){
            case 0 :
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);

                bt_prev.setEnabled(true);
                bt_next.setEnabled(true);

                break;
            case 1 :
            case 2 :
            case 3 :
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);

                bt_prev.setEnabled(true);
                bt_next.setEnabled(true);
                break;
            case 4 :
                bt_prev.setVisibility(View.VISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                bt_prev.setEnabled(true);
                bt_next.setEnabled(false);
                break;
            default :
                bt_prev.setVisibility(View.INVISIBLE);
                bt_next.setVisibility(View.VISIBLE);
                break;
        }


    }

    /**
     * Marks every dot as unselected and then selects the one for idx. idx must be 0–4, or
     * dotList.get throws.
     */
    private void setChangeDot(int idx){

        for(int i=0; i<dotList.size(); i++){
            dotList.get(i).setBackgroundResource(R.drawable.page_indicator_n);
        }
        dotList.get(idx).setBackgroundResource(R.drawable.page_indicator_s);
    }


    /**
     * Single place where a page becomes current. The tap counter resets, the spinner stays visible
     * only on step 4 (until calibration reports ready), and the new step is stored in dManager
     * between the view pause and resume calls.
     */
    private void setPageChange(int idx){
        debugCnt = 0;

        if(idx != 4){
            setLoadingVisible(View.GONE);
        }else{
            setLoadingVisible(View.VISIBLE);
        }
        dManager.sendViewPause();
        dManager.setCurrentStep(idx);
        setChangeTitle(idx);
        setChangeBottomBt(idx);
        setChangeDot(idx);

        if(idx == 0){
            mSwitchUIMode.setVisibility(View.VISIBLE);

        }else{
            mSwitchUIMode.setVisibility(View.GONE);

        }

        dManager.sendViewResume();
    }

    /**
     * A dialog's context wraps the activity, so the base context is read to check the owner.
     * Dismissing once the activity is finishing or destroyed is skipped, since its window is going
     * away.
     */
    private void closeDialog(){

        if (asyncDialog != null && asyncDialog.isShowing()) {
            Context context = ((ContextWrapper) asyncDialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                    asyncDialog.dismiss();
            } else
                asyncDialog.dismiss();
        }
    }


    /**
     * Reads {"ITEM": [...], "COLUMN", "ROW"}. Each item's one-based ID, COLUMN and ROW become
     * zero-based; for example, ID "1", COLUMN "2", ROW "1" gives item 0 at column 1, row 0. The
     * top-level COLUMN and ROW are stored unchanged as both total and current grid size.
     */
    public  int allPanelDataParcel(String msg){
        Logger.d(TAG, "allPanelDataParcel  ::::::::: + " + msg);

        try {
            JSONObject jsonObject = new JSONObject(msg);
            // ITEM is read as text and then parsed again as an array.
            JSONArray dataArr = new JSONArray(jsonObject.getString("ITEM"));
            ArrayList<Item> iArr = new ArrayList<Item>();
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject resultItem = dataArr.getJSONObject(i);
                // A missing or non-numeric field makes optString give text that parseInt rejects;
                // its NumberFormatException is caught below as a JSON error is.
                int id = Integer.parseInt(resultItem.optString("ID"));
                Item item  = new Item(id - 1);
                item.setColumn(Integer.parseInt(resultItem.optString("COLUMN")) - 1);
                item.setRow(Integer.parseInt(resultItem.optString("ROW")) - 1);
                iArr.add(item);
            }

            // One list object becomes both the total and the current item array in dManager. These
            // two calls run before the top-level fields are read, so a failure below leaves the
            // new items set.
            dManager.setItemTotalArr(iArr);
            dManager.setItemArr(iArr);

            JSONObject jObj = new JSONObject(msg);
            dManager.setTotalColumn(Integer.parseInt(jObj.optString("COLUMN")));
            dManager.setTotalRow(Integer.parseInt(jObj.optString("ROW")));
            dManager.setColumn(Integer.parseInt(jObj.optString("COLUMN")));
            dManager.setRow(Integer.parseInt(jObj.optString("ROW")));
            return 0;

        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        // 0 means parsed. 2 means the JSON could not be read or lacked a number.
        return 2;

    }


    /**
     * Each call creates its own Timer, which restores sensor-driven rotation after 500 ms and then
     * cancels itself so its thread ends. The task runs on the Timer's thread, not the main thread.
     */
    private void orientationUnlock (){
        Timer mTimer = new Timer();

        final TimerTask myTask = new TimerTask() {
            @Override
            public void run() {
                mTimer.cancel();
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        };

        mTimer.schedule(myTask, 500);
    }

    /** 요청한 권한이 모두 허용되었는지 체크 */
    private boolean hasPermissions(String[] permissions) {
        // Returns false at the first denied permission; an empty array returns true.
        for (String perms : permissions) {
            int result = ContextCompat.checkSelfPermission(this, perms);
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /** 퍼미션 체크 리스너 */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked, which matches the single camera entry in PERMISSIONS.
        // A denial opens the explanation dialog.
        if (requestCode == PERMISSIONS_REQUEST_CODE && grantResults.length > 0) {
            boolean cameraPermissionAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (!cameraPermissionAccepted) {
                showDialogForPermission(getString(R.string.permission_access));
            }
        }
    }

    /** 권한 설정 팝업 표기 */
    @TargetApi(Build.VERSION_CODES.M)
    private void showDialogForPermission(String msg) {

        // The dialog can't be dismissed without a choice. OK asks again, which can repeat until
        // the user grants or cancels, and cancel closes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(CalibrationActivity.this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.matrix_popup_bottom_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_CODE);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.create().show();

    }



    /**
     * caliProcess is reset either when the user presses OK or, if the activity is already
     * finishing, at once without a popup.
     */
    private void showCalibrationErrorPopup(){
        if(!isFinishing()) {
            DialogMessage dialogMessage = new DialogMessage(this);
            dialogMessage.show();
            dialogMessage.setText(getString(R.string.calibration_erro));
            dialogMessage.setOkBt(v -> {
                caliProcess.reset();
                dialogMessage.dismiss();
            });

        }else{
            caliProcess.reset();
        }
    }

    /**
     * Given to dManager in setFullScreenBT. what 0 hides the title bar and any other value shows
     * it. It relies on mainTitle, which setFullScreenBT assigns.
     */
    private final Handler setBottomOnlyButton = new Handler(){
        @Override
        public void handleMessage(Message msg){

            Logger.d(TAG, "setBottomOnlyButton");

            if(msg.what == 0){
                mainTitle.setVisibility(View.GONE);
            }else{
                mainTitle.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Dispatches dManager's status codes. Returning false lets the Handler that delivered the
     * message run its own handleMessage as well.
     */
    @Override
    public boolean handleMessage(Message message) {
        Logger.d(TAG, "handleMessage " + message.what);
        switch (message.what){
            case Constants.Handler_Connect_Result:
                // The connect outcome is forwarded to connectResponseHandler, which reads it from
                // message.obj.
                connectResponseHandler.sendMessage(message);
                break;
            case 1:
                break;
            case Constants.Handler_Calibration_Complet:
                Logger.d(TAG, "Handler_Calibration_Complet " + message.obj);
                // On failure, calibration can be retried after the popup, so Prev is enabled and
                // Next stays disabled. Any other result opens the completion screen.
                if((int)message.obj == Constants.Handler_Calibration_FAIL){

                    showCalibrationErrorPopup();
                    bt_prev.setEnabled(true);
                    bt_next.setEnabled(false);
                } else{
                    gotoCompleteActivity();
                }
                break;
            case 5:
                bt_prev.setEnabled(true);
                bt_next.setEnabled(false);
                break;
            // Calibration can start: both buttons are enabled and the step 4 spinner is hidden.
            case Constants.Handler_Calibration_Ready:
                bt_prev.setEnabled(true);
                bt_next.setEnabled(true);
                setLoadingVisible(View.GONE);
                break;
            case 10:
                // Restores the first gains and requests a reset; completResetData slides back a
                // page on success.
                changeFirstItemArr();
                dManager.sDataProcess.sendManualDataRead(completResetData);
                break;
            case 11:
                // Same reset, but the reply goes to completFinshResetData, which ends the app on
                // success.
                changeFirstItemArr();
                dManager.sDataProcess.sendManualDataRead(completFinshResetData);
            default:
                break;
        }
        return false;
    }

    /**
     * Gives dManager the bottom bar layout and the handler that toggles the title bar, so that it
     * can switch between full-screen and normal layouts.
     */
    private void setFullScreenBT(){
        Logger.d(TAG, "setFullScreenBT");

        mainTitle	= (ConstraintLayout) findViewById(R.id.layout_mainTitle);
        mainBottom = (ConstraintLayout) findViewById(R.id.layout_mainbottom);
        layout_mainbottom_full = (LinearLayout)findViewById(R.id.layout_mainbottom_full);

        dManager.setLayoutMainBottom(mainBottom);
        dManager.setLayoutMainBottomHandler(setBottomOnlyButton);

    }

}
