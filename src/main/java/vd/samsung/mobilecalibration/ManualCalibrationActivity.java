/*
 * Lets the user edit red, green and blue gain plus backlight for each cell of a grid, then test,
 * apply, reset or cancel those edits. dManager holds three lists of Item: itemArr with the
 * committed values, itemTempArr as the working copy the screen edits, and itemApplyTempArr as the
 * snapshot taken before any Test. Selecting a grid cell loads that cell's values into four
 * EditTexts through setGain. Text watchers and the plus/minus buttons write edits back into the
 * temp item, and setButtonStatus compares temp against itemArr to decide which buttons are
 * enabled. Test copies temp into itemArr and sends it, either through sDataProcess in PC mode or
 * through the read-then-write chain in MDC_CallbackHandler. Both result handlers end in
 * manualWirteSuccess or manualWirteFail.
 */
package vd.samsung.mobilecalibration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.util.Logger;
import vd.samsung.mobilecalibration.util.OnKeyboardVisibilityListener;
import vd.samsung.mobilecalibration.view.RadioGridGroup;

/**
 * Acts as the click listener for every button and stepper on the screen and receives keyboard
 * open/close notices from its own layout observer.
 */
public class ManualCalibrationActivity extends BaseActivity implements View.OnClickListener, OnKeyboardVisibilityListener {

    private static final String TAG = "ManualCalibrationActivity";

    /**
     * Same object as this; kept so the grid-building code and anonymous listeners can create views
     * without qualifying the outer class.
     */
    private Context context;
    private RadioGridGroup tableLayout;
    /**
     * Grid size read from dManager in onCreate; createTable sizes its row and button arrays from
     * these, so they must be set before it runs.
     */
    private int rowCount;
    private int columnCount;

    /**
     * Item id of the checked grid cell, not a view id. It is mirrored into dManager.setSelectId so
     * a recreated screen can check the same cell again; dManager holds -1 when nothing is
     * selected.
     */
    private int selectedItemId;
    private CheckBox cbRGBLinked;
    private Button buttonTest, buttonApply, buttonReset, buttonResetAll, buttonCancel;
    private RelativeLayout buttonMinus_R, buttonPlus_R,buttonMinus_G, buttonPlus_G, buttonMinus_B, buttonPlus_B, buttonMinus_BL, buttonPlus_BL;

    private EditText etRGain, etGGain, etBGain, etBackLight;

    /**
     * True when itemTempArr already existed at creation, meaning earlier edits are being shown
     * again and the previously selected cell must be re-checked after the grid is built.
     */
    private boolean isReLoad = false;
    /**
     * Restored into itemArr when a write fails or when Cancel is pressed after a Test, so the
     * device can be put back to the values it had before testing.
     */
    private ArrayList<Item> itemApplyTempArr = null; // 패턴 테스트 헷던 진입전 값 저장하기 위함.
    /**
     * Set by Test and cleared once its result arrives or by Cancel; the result handlers read it to
     * choose between "test passed, enable Apply" and "final write done, open the completion
     * screen".
     */
    private boolean selectTest = false; // 값 복원하기 위한.

    /**
     * Becomes true after a successful Test; setButtonStatus enables Apply only while this is true
     * and no cell differs from itemArr.
     */
    private boolean completedTest = false;

    /**
     * Shared by all eight repeat runnables. Each repeat lowers it by 1 until it reaches 30, so a
     * held button speeds up from one step per 100 ms to one per 30 ms after 70 steps; ACTION_UP
     * puts it back to 100.
     */
    private int longPressDelayMillis = 100; // 길게 눌렀을대 반복 실행을 위한 지연 시간 100ms

    /**
     * Spinner shown while waiting for the device. While it is showing, onClick and the grid cells
     * ignore input.
     */
    private ProgressDialog asyncDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_calibration);

        context = this;

        // Read before createTable, which builds rowCount by columnCount radio buttons from these
        // values.
        rowCount = dManager.getRow();
        columnCount = dManager.getColumn();

        // First entry has no working copy, so itemArr is cloned into itemTempArr and the selection
        // is cleared. A later entry keeps the earlier edits and reads back the selected cell id.
        if (dManager.getItemTempArr() == null) {
            dManager.setItemTempArr(dManager.cloneArray(dManager.getItemArr()));
            isReLoad = false;
            dManager.setSelectId(-1);
        } else {
            selectedItemId = dManager.getSelectId();
            if(selectedItemId < 0) isReLoad = true;
            else isReLoad = true;
        }

        // setButton must run before anything calls setButtonStatus, because that method
        // dereferences the buttons. createTable writes view ids into the temp items, so it needs
        // itemTempArr, which was prepared above.
        initView();
        createTable();
        setButton();
        addEditTextChangeListener();

        TextView titleTv = findViewById(R.id.tv_title);
        TextView tvGuideMsg = findViewById(R.id.tv_guide_msg);
        titleTv.setText(R.string.manual_calibration);
        tvGuideMsg.setText(R.string.manualCalibration_message_landscape);

        // The layout observer reports keyboard changes to onVisibilityChanged, where typed values
        // are normalized and buttons refreshed.
        setKeyboardVisibilityListener(this);
        //뒤로가기 눌렀을때 복구 시키기 위한 로직
        itemApplyTempArr = dManager.getItemApplyTempArr();
        // With no stored snapshot, the current itemArr becomes the snapshot, which is the state
        // Cancel-after-Test and failed writes fall back to.
        if(itemApplyTempArr == null) {
            itemApplyTempArr = dManager.cloneArray(dManager.getItemArr());
        }

        // The dialog can be closed neither by Back nor by an outside tap, so only closeDialog,
        // reached from a result handler, removes it.
        asyncDialog = new ProgressDialog(this, R.style.progressSpinerTheme);
        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);   // 바깥 부분 클릭 차단
        asyncDialog.setCancelable(false);   // 뒤 로 가기 차단

        // For a reload, the stored state is applied now; createTable has already posted the
        // delayed re-check of the selected cell.
        if (isReLoad) {
            setReloadLayoutSetting();
        }
    }

    /**
     * Writes the checkbox's current state into the linked flag of the selected temp item, then
     * refreshes the buttons to match the restored edits.
     */
    private void setReloadLayoutSetting() {
        ArrayList<Item> iArr = dManager.getItemTempArr();

        for (int i = 0; i < iArr.size(); i++) {
            Item item = iArr.get(i);
            if (item.getItemId() == selectedItemId) {
                item.setRGBLinked(cbRGBLinked.isChecked());
            }
        }

        setButtonStatus();
    }

    /**
     * Receives the PC-mode result. what 0 means success and any other value means failure; both
     * paths close the dialog and schedule the orientation unlock before reporting.
     */
    private final Handler completManualData = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            closeDialog();
            orientationUnlock();
            if(message.what == 0){
                manualWirteSuccess();
            }else{
                manualWirteFail();
            }
        }
    };

    /**
     * Releases the orientation lock that Test and Cancel set while the dialog is shown. The Timer
     * fires once after 500 ms and cancels itself inside run, so its background thread ends after
     * that single task.
     */
    private void orientationUnlock(){
        Timer mTimer = new Timer();
        TimerTask myTask = new TimerTask() {
            public void run() {
                mTimer.cancel();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        };

        mTimer.schedule(myTask, 500);
    }

    /**
     * Bound to the main looper, so every callback in the chain runs on the UI thread and may touch
     * views directly.
     */
    private Handler MDC_CallbackHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // This chain serves the non-PC path. What 12 is the read result, which goes on to
            // write the gains. What 11 is the gain write result, which goes on to write the
            // backlight. What 13 closes the dialog and reports the outcome, as a failed 12 or 11
            // does. msg.obj carries 0 for a communication failure and anything else for success.
            if (msg.what == Constants.Handler_PCLess_Read_Complet) {
                if (((int) msg.obj) == Constants.Handler_Connect_FAIL) { //통신 실패.
                    closeDialog();
                    orientationUnlock();
                    Logger.d(TAG, "Handler_PCLess_Read_Complet Handler_Connect_FAIL");
                    manualWirteFail();
                } else{
                    Logger.d(TAG, "Handler_PCLess_Read_Complet Handler_Connect_SUCCESS");
                    dManager.sendWriteManualGain(dManager.cloneArray(dManager.getItemArr()),MDC_CallbackHandler,false,0,true);
                }
            } else if (msg.what == Constants.Handler_PCLess_PetternDisplay_OFF_Complet) {
                if (((int) msg.obj) == Constants.Handler_Connect_FAIL) { //통신 실패.
                    Logger.d(TAG, "Handler_PCLess_PetternDisplay_OFF_Complet Handler_Connect_FAIL");
                } else{
                    Logger.d(TAG, "Handler_PCLess_PetternDisplay_OFF_Complet Handler_Connect_SUCCESS");
                }
            } else if (msg.what == Constants.Handler_PCLess_Write_BackLight_Complet) {
                if (((int) msg.obj) == Constants.Handler_Connect_FAIL) { //통신 실패.
                    closeDialog();
                    orientationUnlock();
                    Logger.d(TAG, "Handler_PCLess_PetternDisplay_Complet Handler_Connect_FAIL");
                    manualWirteFail();
                }else{
                    Logger.d(TAG, "Handler_PCLess_PetternDisplay_Complet Handler_Connect_SUCCESS");
                    closeDialog();
                    orientationUnlock();
                    manualWirteSuccess();
                }
            }else if(msg.what == Constants.Handler_PCLess_Write_Complet){
                if (((int) msg.obj) == Constants.Handler_Connect_FAIL) { //통신 실패.
                    closeDialog();
                    orientationUnlock();
                    Logger.d(TAG, "Handler_PCLess_Write_Complet Handler_Connect_FAIL");
                    manualWirteFail();
                } else{
                    Logger.d(TAG, "Handler_PCLess_Write_Complet Handler_Connect_SUCCESS");
                    dManager.sendWriteBackLight(dManager.cloneArray(dManager.getItemArr()),MDC_CallbackHandler,false,0,true);
                }
            }
        }
    };

    /**
     * Only delegates to the superclass; nothing on this screen is rebuilt or reloaded here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Binds the four fields and the link checkbox. It also sets up listeners that select all text
     * on focus, clamp fields when they lose focus, show the keyboard on touch, and clamp
     * everything and hide the keyboard on a touch anywhere else.
     */
    private void initView(){
        etRGain =  findViewById(R.id.manualCalibrationRgainEditText);
        etGGain =  findViewById(R.id.manualCalibrationGgainEditText);
        etBGain =  findViewById(R.id.manualCalibrationBgainEditText);
        etBackLight =  findViewById(R.id.manualCalibrationBacklightEditText);

        etRGain.setOnClickListener(this);
        etGGain.setOnClickListener(this);
        etBGain.setOnClickListener(this);

        cbRGBLinked = findViewById(R.id.manualCalibrationCheckBox);
        // Unchecked before its listener is attached, so this initial state is not written into any
        // item.
        cbRGBLinked.setChecked(false);
        cbRGBLinked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stores the linked flag into every temp item whose id equals selectedItemId.
                // setGain's setChecked also fires this and writes back the same value it just
                // read.
                ArrayList<Item> iArr = dManager.getItemTempArr();

                for (int i = 0; i < iArr.size(); i++) {
                    Item item = iArr.get(i);
                    if (item.getItemId() == selectedItemId) {
                        item.setRGBLinked(cbRGBLinked.isChecked());
                    }
                }
            }
        });

        TextView[] edList = new TextView[]{etRGain, etGGain, etBGain, etBackLight};

        for (TextView editText : edList) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {

                    // Selecting all text on focus makes a typed value replace the old one instead
                    // of being appended to it.
                    if (view == etRGain) {
                        etRGain.setSelectAllOnFocus(true);
                        etRGain.selectAll();
                    } else if (view == etGGain) {
                        etGGain.setSelectAllOnFocus(true);
                        etGGain.selectAll();
                    } else if (view == etBGain) {
                        etBGain.setSelectAllOnFocus(true);
                        etBGain.selectAll();
                    } else if (view == etBackLight) {
                        etBackLight.setSelectAllOnFocus(true);
                        etBackLight.selectAll();
                    }


                    // Any field that no longer has focus and is not empty is truncated and
                    // clamped. Empty fields are left alone because checkText would fail to parse
                    // them.
                    if (!etRGain.hasFocus() && etRGain.getText().toString().length() > 0) {
                        checkText(etRGain);
                    }
                    if (!etGGain.hasFocus() && etGGain.getText().toString().length() > 0) {
                        checkText(etGGain);
                    }
                    if (!etBGain.hasFocus() && etBGain.getText().toString().length() > 0) {
                        checkText(etBGain);
                    }
                    if (!etBackLight.hasFocus() && etBackLight.getText().toString().length() > 0) {
                        checkText(etBackLight);
                    }
                }
            });
        }

        for (TextView editText : edList) {
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (v == etRGain) {
                            showKeyboard(etRGain);
                        } else if (v == etGGain) {
                            showKeyboard(etGGain);
                        } else if (v == etBGain) {
                            showKeyboard(etBGain);
                        }else if (v == etBackLight) {
                            showKeyboard(etBackLight);
                        }
                    }
                    // Returning false leaves the EditText's own touch handling, focus and cursor
                    // placement, in place.
                    return false;
                }
            });
        }

        // A touch on the content root outside the fields normalizes all non-empty fields, clears
        // focus and hides the keyboard. It returns false so the touch still reaches the view.
        View cView = getWindow().getDecorView().findViewById(android.R.id.content);
        cView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (etRGain.getText().length() > 0) {
                    checkText(etRGain);
                }
                if (etGGain.getText().length() > 0) {
                    checkText(etGGain);
                }
                if (etBGain.getText().length() > 0) {
                    checkText(etBGain);
                }
                if (etBackLight.getText().length() > 0) {
                    checkText(etBackLight);
                }

                view.clearFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                View currentFocus = getCurrentFocus();
                if (currentFocus != null) {
                    inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Drops everything from the first dot on, so "18.07" becomes "18" and ".5" becomes "0", then
     * caps backlight at 100 and gains at 512. Each setText fires the field's watcher, which stores
     * the corrected value in the selected item.
     */
    public void checkText(EditText editName) {
        // 소수점 이하 버림. ex)18.07 => 18 , 7.09 => 7,
        if (editName.getText().toString().contains(".")) {
            int index = editName.getText().toString().indexOf(".");
            if (index > 0)
                editName.setText(String.format("%d", Integer.parseInt(editName.getText().toString().substring(0, index))));
            else
                editName.setText(String.format("%d", 0));
        }
        // 최대값 체크 
        if (editName == etBackLight ) {
            if (Integer.parseInt(etBackLight.getText().toString()) > 100) {
                editName.setText(String.format("%d", 100));
            }
        } else {
            if (Integer.parseInt(editName.getText().toString()) > 512) {
                editName.setText(String.format("%d", 512));
            }
        }
    }

    /**
     * SHOW_IMPLICIT asks for the soft keyboard as a response to the user's touch; selecting all
     * text first makes the next keystroke replace the value.
     */
    public void showKeyboard(EditText editName) {
        editName.setSelectAllOnFocus(true);
        editName.selectAll();
        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(editName, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Scales by the physical horizontal dpi rather than the logical density; with xdpi 320,
     * 320/160 gives 2, so 10 dp returns 20 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Parses the field text and stores it in the matching channel of the selected temp item. An
     * empty field falls back to the item's stored value, so clearing a field whose item holds
     * R=256 keeps 256 rather than writing 0.
     */
    private void setItemGain(EditText etGain) {
        String strGain = "";
        if (etGain.getText().length() > 0) {
            strGain = etGain.getText().toString();
        }else{
            for(int i =0 ; i < dManager.getItemTempArr().size() ; i ++) {
                Item item = dManager.getItemTempArr().get(i);
                if (item.getItemId() == selectedItemId) {
                    if(etGain.getId() == R.id.manualCalibrationRgainEditText)
                        strGain = "0".equals(String.valueOf(item.getRGain())) ? "" : String.valueOf(item.getRGain());
                    else if (etGain.getId() == R.id.manualCalibrationGgainEditText)
                        strGain = "0".equals(String.valueOf(item.getGGain())) ? "" : String.valueOf(item.getGGain());
                    else if (etGain.getId() == R.id.manualCalibrationBgainEditText)
                        strGain = "0".equals(String.valueOf(item.getBGain())) ? "" : String.valueOf(item.getBGain());
                    else if (etGain.getId() == R.id.manualCalibrationBacklightEditText)
                        strGain = "0".equals(String.valueOf(item.getBackLight())) ? "" : String.valueOf(item.getBackLight());
                }
            }
        }

        // An empty string, either typed or produced from a stored 0, is stored as 0.
        int intGain = "".equals(strGain) ? 0 : Integer.parseInt(strGain);

        for(int i =0 ; i < dManager.getItemTempArr().size() ; i ++) {
            Item item = dManager.getItemTempArr().get(i);
            Logger.d(TAG,"setItemGain itemId=>"+item.getItemId());
            Logger.d(TAG,"selectedItemId=>"+selectedItemId);
            // The field's resource id chooses the channel; every temp item with the selected id
            // gets the value.
            if (item.getItemId() == selectedItemId) {
                if(etGain.getId() == R.id.manualCalibrationRgainEditText)
                    item.setRGain(intGain);
                else if (etGain.getId() == R.id.manualCalibrationGgainEditText)
                    item.setGGain(intGain);
                else if (etGain.getId() == R.id.manualCalibrationBgainEditText)
                    item.setBGain(intGain);
                else if (etGain.getId() == R.id.manualCalibrationBacklightEditText)
                    item.setBackLight(intGain);
            }
        }
    }

    /**
     * With the link checked, a value typed into one gain field is copied into the other two;
     * backlight is never linked. The copies fire the other fields' watchers, but those fields are
     * not focused, so the copying stops there.
     */
    private void setEditTextValue(EditText etGain) {
        if (!cbRGBLinked.isChecked()) return;

        if (etGain.getId() == R.id.manualCalibrationRgainEditText) {
            etGGain.setText(etGain.getText());
            etBGain.setText(etGain.getText());
        } else if (etGain.getId() == R.id.manualCalibrationGgainEditText) {
            etRGain.setText(etGain.getText());
            etBGain.setText(etGain.getText());
        } else if (etGain.getId() == R.id.manualCalibrationBgainEditText) {
            etRGain.setText(etGain.getText());
            etGGain.setText(etGain.getText());
        }
    }


    /**
     * Loads the item with the given id into the four fields and the checkbox and enables them;
     * Apply disables them again. Each setText fires a watcher that stores the same value back.
     * setButtonStatus runs even when no item matches.
     */
    private void setGain(int id) {
        ArrayList<Item> iArr = dManager.getItemTempArr();
        for(int i = 0 ; i < iArr.size() ; i ++ ){
            Item item = iArr.get(i);

            if (item.getItemId() == id) {
                Logger.d(TAG,"setGain :::::::");
                String strRgain = "0".equals(String.valueOf(item.getRGain())) ? "0" : String.valueOf(item.getRGain());
                String strGgain = "0".equals(String.valueOf(item.getGGain())) ? "0" : String.valueOf(item.getGGain());
                String strBgain = "0".equals(String.valueOf(item.getBGain())) ? "0" : String.valueOf(item.getBGain());
                String strBackLight = "0".equals(String.valueOf(item.getBackLight())) ? "0" : String.valueOf(item.getBackLight());

                etRGain.setText(strRgain);
                etGGain.setText(strGgain);
                etBGain.setText(strBgain);
                etBackLight.setText(strBackLight);

                cbRGBLinked.setChecked(item.isRGBLinked());

                etRGain.setEnabled(true);
                etGGain.setEnabled(true);
                etBGain.setEnabled(true);
                etBackLight.setEnabled(true);
                cbRGBLinked.setEnabled(true);
            }
        }

        setButtonStatus();
    }

    /**
     * Each gain watcher copies to the linked fields only while its own field has focus. This keeps
     * programmatic setText calls on the other fields from copying in turn. Every watcher then
     * stores the field into the selected item.
     */
    private void addEditTextChangeListener() {
        etRGain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(etRGain.isFocused()){ setEditTextValue(etRGain); }
                setItemGain(etRGain);
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        etGGain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(etGGain.isFocused()) setEditTextValue(etGGain);
                setItemGain(etGGain);
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });

        etBGain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(etBGain.isFocused()) setEditTextValue(etBGain);
                setItemGain(etBGain);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etBackLight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Backlight takes no part in the link, so its watcher only stores the value.
                setItemGain(etBackLight);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Finds the action buttons and the eight steppers, which are RelativeLayouts routed through
     * onClick. Test, Apply, Reset and Reset All start disabled until setButtonStatus finds a
     * difference; Cancel stays enabled.
     */
    private void setButton() {
        buttonTest = (Button) findViewById(R.id.manualCalibrationTestButton);
        buttonTest.setOnClickListener(this);

        buttonApply = (Button) findViewById(R.id.manualCalibrationApplyButton);
        buttonApply.setOnClickListener(this);

        buttonReset = (Button) findViewById(R.id.manualCalibrationResetButton);
        buttonReset.setOnClickListener(this);

        buttonResetAll = (Button) findViewById(R.id.manualCalibrationResetAllButton);
        buttonResetAll.setOnClickListener(this);

        buttonCancel = (Button) findViewById(R.id.manualCalibrationCancelButton);
        buttonCancel.setOnClickListener(this);


        buttonTest.setEnabled(false);
        buttonApply.setEnabled(false);
        buttonReset.setEnabled(false);
        buttonResetAll.setEnabled(false);

        buttonMinus_R = (RelativeLayout) findViewById(R.id.manualCalibration_minus_Rgain);
        buttonMinus_R.setOnClickListener(this);
        buttonPlus_R = (RelativeLayout) findViewById(R.id.manualCalibration_plus_Rgain);
        buttonPlus_R.setOnClickListener(this);
        buttonMinus_G = (RelativeLayout) findViewById(R.id.manualCalibration_minus_Ggain);
        buttonMinus_G.setOnClickListener(this);
        buttonPlus_G = (RelativeLayout) findViewById(R.id.manualCalibration_plus_Ggain);
        buttonPlus_G.setOnClickListener(this);
        buttonMinus_B = (RelativeLayout) findViewById(R.id.manualCalibration_minus_Bgain);
        buttonMinus_B.setOnClickListener(this);
        buttonPlus_B = (RelativeLayout) findViewById(R.id.manualCalibration_plus_Bgain);
        buttonPlus_B.setOnClickListener(this);

        buttonMinus_BL = (RelativeLayout) findViewById(R.id.manualCalibration_minus_Backlight);
        buttonMinus_BL.setOnClickListener(this);
        buttonPlus_BL = (RelativeLayout) findViewById(R.id.manualCalibration_plus_Backlight);
        buttonPlus_BL.setOnClickListener(this);

        setLongPressButton();
    }

    /**
     * Test and Reset All are enabled when any cell's temp values differ from itemArr. Reset is
     * enabled when the selected cell's values differ. Items are compared by index, so both arrays
     * must have the same length and order. Apply needs a successful Test and stays off while the
     * values differ from the tested ones.
     */
    private void setButtonStatus() {
        // Everything starts disabled and the loop only enables, so a state with no differences
        // leaves all four off.
        buttonTest.setEnabled(false);
        buttonApply.setEnabled(false);
        buttonResetAll.setEnabled(false);
        buttonReset.setEnabled(false);


        for(int i = 0 ; i < dManager.getItemTempArr().size() ; i ++){
            Item item = dManager.getItemTempArr().get(i);
            // Pairs each temp item with the itemArr entry at the same index, not by item id.
            Item orgItem = dManager.getItemArr().get(i);

            // test / reset all 버튼 활성화 조건: tempArr 임시 값이 org 값과 다르면 활성화
            if(item.getRGain() != orgItem.getRGain() ||
                    item.getGGain() != orgItem.getGGain() ||
                    item.getBGain() != orgItem.getBGain() ||
                    item.getBackLight() != orgItem.getBackLight()){
                buttonTest.setEnabled(true);
                buttonResetAll.setEnabled(true);
            }
            // reset 버튼 활성화 조건: 선택된 항목의 tempArr 임시 값이 org 값과 다르면 활성화
            if (item.getItemId() == selectedItemId ){
                if( item.getRGain() != orgItem.getRGain() ||
                        item.getGGain() != orgItem.getGGain() ||
                        item.getBGain() != orgItem.getBGain() ||
                        item.getBackLight() != orgItem.getBackLight()){
                    buttonReset.setEnabled(true);
                }
            }
        }

        // 테스트 성공후 apply 버튼 활성화 처리...
        if(completedTest && !buttonTest.isEnabled()){
            buttonApply.setEnabled(true);
        }
    }

    /**
     * Builds one TableRow per grid row with one weighted radio button per column. Each button's
     * generated view id is written into the item at that row and column, which is how getItemId
     * maps a checked button back to its item. The label is the item id plus 1.
     */
    private void createTable() {
        tableLayout = (RadioGridGroup) findViewById(R.id.manualCalibrationTableLayout);

        int id = 1; // Index를 나타내는 변수
        Logger.d(TAG, "rowCount : " + rowCount + " columnCount : " + columnCount);
        TableRow[] tableRow = new TableRow[rowCount];
        RadioButton[][] radioButton = new RadioButton[rowCount][columnCount];
        RadioButton reloadBt = new RadioButton(context);

        for (int i = 0; i < rowCount; i++) {

            tableRow[i] = new TableRow(context);

            for (int j = 0; j < columnCount; j++) {
                // Finds the item placed at this row and column; if none matches, the cell takes
                // item id 0.
                int itemId = getItemID(i, j);
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                params.weight = 1.0f;

                radioButton[i][j] = new RadioButton(context);
                // A transparent button drawable hides the radio circle, so only the background
                // selector shows the checked state.
                radioButton[i][j].setButtonDrawable(R.color.colorTransparency);
                radioButton[i][j].setId(View.generateViewId());
                setViewItemId(itemId, radioButton[i][j].getId());

                radioButton[i][j].setText(String.valueOf(itemId + 1));
                radioButton[i][j].setTextSize(15f);
                radioButton[i][j].setTypeface(Typeface.create("samsungone_600", Typeface.NORMAL));
                radioButton[i][j].setGravity(Gravity.CENTER);

                radioButton[i][j].setBackground(getResources().getDrawable(R.drawable.actionbar_button_selector));
                radioButton[i][j].setLayoutParams(params);
                radioButton[i][j].setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Consuming the touch while the dialog shows keeps the selected cell from
                        // changing during device communication.
                        if(asyncDialog.isShowing())  return true;
                        else return false;
                    }
                });
                radioButton[i][j].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (asyncDialog.isShowing()) {
                            return;
                        }

                        // The listener fires on both the cell being unchecked and the cell being
                        // checked; only the newly checked one updates the selection and loads its
                        // values.
                        if (compoundButton.isChecked()) {
                            int selectedRadioButtonId = compoundButton.getId();
                            selectedItemId = getItemId(selectedRadioButtonId);
                            dManager.setSelectId(selectedItemId);
                            setGain(selectedItemId);
                        }
                    }
                });

                // Remembers the button of the previously selected item so it can be checked again
                // once the grid exists.
                if (isReLoad && itemId == selectedItemId) {
                    reloadBt = radioButton[i][j];
                }

                tableRow[i].addView(radioButton[i][j]);
                id++;
            }

            TableLayout.LayoutParams params_layoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);
            params_layoutParams.weight = 1.0f;
            tableRow[i].setLayoutParams(params_layoutParams);
            tableLayout.addView(tableRow[i]);

        }
        // Runs 100 ms later on the current thread's looper. performClick checks the saved cell,
        // whose listener loads its values, and setGain then runs again. If no cell matched,
        // reloadBt is the detached placeholder, and only setGain takes effect.
        if (isReLoad) {
            RadioButton finalReloadBt = reloadBt;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finalReloadBt.performClick();
                    setGain(selectedItemId);
                }
            }, 100);
        }
    }

    /**
     * Maps a radio button view id to an item id by linear search over the temp items, returning 0
     * when no item holds that view id.
     */
    private int getItemId(int itemViewId) {
        ArrayList<Item> iArr = dManager.getItemTempArr();

        for (int i = 0; i < iArr.size(); i++) {
            Item item = iArr.get(i);

            if (item.getItemViewId() == itemViewId) {
                return item.getItemId();
            }
        }
        return 0;
    }

    /**
     * Records the view id on every temp item carrying the given item id, so getItemId can later
     * map the button back.
     */
    private void setViewItemId(int itemId, int itemViewId) {
        ArrayList<Item> iArr = dManager.getItemTempArr();

        for (int i = 0; i < iArr.size(); i++) {
            Item item = iArr.get(i);

            if (item.getItemId() == itemId) {
                item.setItemViewId(itemViewId);
            }
        }
    }

    /**
     * Maps a grid position to an item id. It returns the first match, or 0 when no item sits at
     * that row and column.
     */
    private int getItemID(int row, int column) {
        ArrayList<Item> iArr = dManager.getItemTempArr();

        for (int i = 0; i < iArr.size(); i++) {
            Item item = iArr.get(i);

            if (row == item.getRow() && column == item.getColumn()) {
                return item.getItemId();
            }
        }
        return 0;
    }

    /**
     * Copies the original values into the selected temp item. It takes them from the itemArr entry
     * at the same index, so both lists must share their order. It then reloads the fields, whose
     * watchers store the same values again. Reset is disabled last, after setGain's own
     * setButtonStatus call.
     */
    private void resetCurrentPanel() {
        ArrayList<Item> iTempArr = dManager.getItemTempArr();
        ArrayList<Item> iArr = dManager.getItemArr();

        for (int i = 0; i < iTempArr.size(); i++) {
            Item item = iTempArr.get(i);

            if (item.getItemId() == selectedItemId) {
                item.setRGain(iArr.get(i).getRGain());
                item.setGGain(iArr.get(i).getGGain());
                item.setBGain(iArr.get(i).getBGain());
                item.setBackLight(iArr.get(i).getBackLight());
                item.setRGBLinked(iArr.get(i).isRGBLinked());
            }
        }

        setGain(selectedItemId);

        buttonReset.setEnabled(false);
    }

    /**
     * Copies every itemArr entry into the temp entry at the same index, reloads the selected
     * cell's fields, then forces all four action buttons off after setGain has refreshed them.
     */
    private void resetAllPanel() {
        ArrayList<Item> iTempArr = dManager.getItemTempArr();
        ArrayList<Item> iArr = dManager.getItemArr();

        for (int i = 0; i < iTempArr.size(); i++) {
            Item item = iTempArr.get(i);
            item.setRGain(iArr.get(i).getRGain());
            item.setGGain(iArr.get(i).getGGain());
            item.setBGain(iArr.get(i).getBGain());
            item.setBackLight(iArr.get(i).getBackLight());
            item.setRGBLinked(iArr.get(i).isRGBLinked());
        }

        setGain(selectedItemId);

        buttonReset.setEnabled(false);
        buttonResetAll.setEnabled(false);
        buttonApply.setEnabled(false);
        buttonTest.setEnabled(false);
    }

    /**
     * A failed write restores itemArr to the pre-Test snapshot; after Cancel, which has already
     * put the snapshot back in itemArr and dropped it, itemArr is kept. The toast appears only for
     * a non-test write; a failed Test just clears selectTest.
     */
    private void manualWirteFail(){
        // The callers run on main-looper handlers, so runOnUiThread runs the body right away.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!selectTest) {
                    Toast.makeText(getApplicationContext(), "Manual Apply Fail", Toast.LENGTH_SHORT).show();
                }else{
                    selectTest = false;
                }
                if (itemApplyTempArr != null) {
                    dManager.setItemArr(dManager.cloneArray(itemApplyTempArr));
                }
            }
        });
    }

    /**
     * A non-test success follows the write that Cancel starts after a Test: it clears selection
     * and snapshot, opens the completion screen, re-clones the working copy and resets the panel.
     * A test success re-clones temp from the tested itemArr, so no cell differs, Test turns off
     * and Apply turns on.
     */
    private void manualWirteSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!selectTest){
                    completedTest = false;

                    dManager.setSelectId(-1);

                    Intent intent = new Intent(ManualCalibrationActivity.this, CompleteActivity.class);
                    startActivity(intent);

                    itemApplyTempArr = null;
                    dManager.setItemApplyTempArr(null);
                    dManager.setItemTempArr(null);

                    dManager.setSelectId(-1);
                    dManager.setItemTempArr(dManager.cloneArray(dManager.getItemArr()));
                    dManager.setManualCompleted(true);
                    resetAllPanel();
                }else{
                    // 테스트 성공

                    completedTest = true;
                    dManager.setItemTempArr(null);
                    dManager.setItemTempArr(dManager.cloneArray(dManager.getItemArr()));
                    setButtonStatus();
                }
            }
        });
    }

    /**
     * Dismisses only when the dialog is showing and its activity is neither finishing nor
     * destroyed. A themed dialog wraps its context, so the base context is unwrapped to reach the
     * activity.
     */
    private void closeDialog(){
        if(asyncDialog != null && asyncDialog.isShowing()){
            Context context = ((ContextWrapper)asyncDialog.getContext()).getBaseContext();
            if(context instanceof Activity){
                if(!((Activity)context).isFinishing() && !((Activity)context).isDestroyed())
                    asyncDialog.dismiss();
            }else{
                asyncDialog.dismiss();
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Every button is ignored while a device exchange is in progress.
        if(asyncDialog.isShowing()) return;

        if (view == buttonTest) {
            // Set before sending so the result handler treats the outcome as a Test rather than a
            // final write.
            selectTest = true;

            asyncDialog.setMessage(getString(R.string.progressing_calbration));
            asyncDialog.show();
            // Orientation stays locked while the dialog shows; orientationUnlock releases it after
            // the result.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            // itemArr takes the edited values before sending, so both paths send what is on
            // screen. After a successful Test, temp and itemArr match.
            dManager.setItemArr(dManager.cloneArray(dManager.getItemTempArr()));
            if(dManager.isPCMode()){
                if(dManager.sDataProcess != null){
                    dManager.sDataProcess.sendManualDataRead(completManualData);
                }else{
                    Message message = completManualData.obtainMessage(0);
                    message.what = 0;
                    completManualData.sendMessage(message);
                }
            } else{
                // The non-PC path starts with a read; MDC_CallbackHandler then writes the gains
                // and then the backlight.
                dManager.sendReadGain(dManager.cloneArray(dManager.getItemArr()), MDC_CallbackHandler, 3, 0);
            }
        } else if (view == buttonApply) {
            // Apply locks the inputs and commits the working copy locally without a new send.
            // setButtonStatus only enables Apply after a successful Test, and that Test already
            // sent these values.
            etRGain.setEnabled(false);
            etGGain.setEnabled(false);
            etBGain.setEnabled(false);
            etBackLight.setEnabled(false);
            cbRGBLinked.setEnabled(false);

            dManager.setItemArr(dManager.cloneArray(dManager.getItemTempArr()));

            dManager.setSelectId(-1);

            dManager.setItemTempArr(null);
            dManager.setItemTempArr(dManager.cloneArray(dManager.getItemArr()));
            dManager.setManualCompleted(true);
            resetAllPanel();

            Intent intent = new Intent(ManualCalibrationActivity.this, CompleteActivity.class);
            startActivity(intent);

        } else if (view == buttonReset) {
            resetCurrentPanel();

        } else if (view == buttonResetAll) {
            resetAllPanel();

        } else if (view == buttonCancel) {
            // Cancel without a Test drops the working copy and snapshot and opens the completion
            // screen, leaving itemArr as it was.
            if(!selectTest) {
                dManager.setItemTempArr(null);
                dManager.setSelectId(-1);

                Intent intent = new Intent(ManualCalibrationActivity.this, CompleteActivity.class);
                startActivity(intent);

                itemApplyTempArr = null;
                dManager.setItemApplyTempArr(null);
            }else{
                // 테스트 이후 종료 눌렀을때 원래 값 저장해야함.
                dManager.setItemArr(dManager.cloneArray(itemApplyTempArr));
                itemApplyTempArr = null;
                dManager.setItemApplyTempArr(null);

                selectTest = false;
                asyncDialog.setMessage(getString(R.string.progressing_calbration));
                if(dManager.isPCMode()){
                    if(dManager.sDataProcess != null){
                        dManager.sDataProcess.sendManualDataRead(completManualData);
                        asyncDialog.show();
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    }else{
                        Message message = completManualData.obtainMessage(0);
                        message.what = 0;
                        completManualData.sendMessage(message);
                    }
                }else{
                    asyncDialog.show();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    dManager.sendWriteManualGain(dManager.cloneArray(dManager.getItemArr()),MDC_CallbackHandler,false,0,true);
                }
            }
        } else if (view == buttonMinus_R || view == buttonMinus_G || view == buttonMinus_B || view == buttonMinus_BL) {
            // Steps are ignored until setGain has enabled the gain fields for a selected cell, and
            // while the backlight field is being typed into. Integer.valueOf parses each field's
            // text directly, so a cleared field first shows the cell's stored value again.
            if( !(etRGain.isEnabled() || etGGain.isEnabled() || etBGain.isEnabled()) || etBackLight.isFocused())return;
            if (etRGain.length() == 0 || etGGain.length() == 0 || etBGain.length() == 0 || etBackLight.length() == 0) setGain(selectedItemId);

            //더 추가 눌렀께  키패드 닫자.
            if (cbRGBLinked.isChecked()) {
                if(view == buttonMinus_BL){
                    if(Integer.valueOf(etBackLight.getText().toString()) > 0) {
                        etBackLight.clearFocus();
                        etBackLight.setText(String.format("%d",Integer.valueOf(etBackLight.getText().toString())-1));
                    }
                }else {
                    if(Integer.valueOf(etRGain.getText().toString()) > 0) {
                        etRGain.clearFocus();
                        etRGain.setText(String.format("%d",Integer.valueOf(etRGain.getText().toString())-1));
                    }

                    if(Integer.valueOf(etGGain.getText().toString()) > 0) {
                        etGGain.clearFocus();
                        etGGain.setText(String.format("%d",Integer.valueOf(etGGain.getText().toString())-1));
                    }

                    if(Integer.valueOf(etBGain.getText().toString()) > 0) {
                        etBGain.clearFocus();
                        etBGain.setText(String.format("%d",Integer.valueOf(etBGain.getText().toString())-1));
                    }
                }
            } else {
                // When unlinked, only the pressed channel steps down, never below 0.
                if (view == buttonMinus_R) {
                    if(Integer.valueOf(etRGain.getText().toString()) > 0) {
                        etRGain.setText(String.format("%d",Integer.valueOf(etRGain.getText().toString())-1));
                    }
                } else if (view == buttonMinus_G) {
                    if(Integer.valueOf(etGGain.getText().toString()) > 0){
                        etGGain.setText(String.format("%d",Integer.valueOf(etGGain.getText().toString())-1));
                    }
                } else if (view == buttonMinus_B) {
                    if(Integer.valueOf(etBGain.getText().toString()) > 0){
                        etBGain.setText(String.format("%d",Integer.valueOf(etBGain.getText().toString())-1));
                    }
                } else if (view == buttonMinus_BL) {
                    if(Integer.valueOf(etBackLight.getText().toString()) > 0){
                        etBackLight.setText(String.format("%d",Integer.valueOf(etBackLight.getText().toString())-1));
                    }
                }
            }

            // UI 값 저장...
            for(int i =0 ; i < dManager.getItemTempArr().size() ; i ++) {
                Item item = dManager.getItemTempArr().get(i);
                if (item.getItemId() == selectedItemId) {
                    if(cbRGBLinked.isChecked()) {
                        if(view == buttonMinus_BL){
                            item.setBackLight(Integer.parseInt(etBackLight.getText().toString()));
                        }else {
                            item.setRGain(Integer.parseInt(etRGain.getText().toString()));
                            item.setGGain(Integer.parseInt(etGGain.getText().toString()));
                            item.setBGain(Integer.parseInt(etBGain.getText().toString()));
                        }
                    }
                    else{
                        if(view == buttonMinus_R){
                            item.setRGain(Integer.parseInt(etRGain.getText().toString()));
                        }else if(view == buttonMinus_G){
                            item.setGGain(Integer.parseInt(etGGain.getText().toString()));
                        }else if(view == buttonMinus_B){
                            item.setBGain(Integer.parseInt(etBGain.getText().toString()));
                        }else if(view == buttonMinus_BL){
                            item.setBackLight(Integer.parseInt(etBackLight.getText().toString()));
                        }
                    }
                }
            }
            setButtonStatus();

        } else if (view == buttonPlus_R || view == buttonPlus_G || view == buttonPlus_B || view == buttonPlus_BL)  {
            // Same guards as the minus branch: nothing happens before a cell is selected or while
            // backlight is being typed, and cleared fields are reloaded first.
            if( !(etRGain.isEnabled() || etGGain.isEnabled() || etBGain.isEnabled()) || etBackLight.isFocused())return;
            if (etRGain.length() == 0 || etGGain.length() == 0 || etBGain.length() == 0 || etBackLight.length() == 0) setGain(selectedItemId);

            //더 추가 눌렀께  키패드 닫자.
            if (cbRGBLinked.isChecked()) {
                if(view == buttonPlus_BL){
                    if(Integer.valueOf(etBackLight.getText().toString()) < 100) {
                        etBackLight.clearFocus();
                        etBackLight.setText(String.format("%d",Integer.valueOf(etBackLight.getText().toString())+1));
                    }
                }else {
                    if(Integer.valueOf(etRGain.getText().toString()) < 512) {
                        etRGain.clearFocus();
                        etRGain.setText(String.format("%d",Integer.valueOf(etRGain.getText().toString())+1));
                    }

                    if(Integer.valueOf(etGGain.getText().toString()) < 512) {
                        etGGain.clearFocus();
                        etGGain.setText(String.format("%d",Integer.valueOf(etGGain.getText().toString())+1));
                    }

                    if(Integer.valueOf(etBGain.getText().toString()) < 512) {
                        etBGain.clearFocus();
                        etBGain.setText(String.format("%d",Integer.valueOf(etBGain.getText().toString())+1));
                    }
                }
            } else {
                // When unlinked, only the pressed channel steps up, to at most 512 for gains and
                // 100 for backlight.
                if (view == buttonPlus_R) {
                    if(Integer.valueOf(etRGain.getText().toString()) < 512) {
                        etRGain.setText(String.format("%d",Integer.valueOf(etRGain.getText().toString())+1));
                    }
                } else if (view == buttonPlus_G) {
                    if(Integer.valueOf(etGGain.getText().toString()) < 512){
                        etGGain.setText(String.format("%d",Integer.valueOf(etGGain.getText().toString())+1));
                    }
                } else if (view == buttonPlus_B) {
                    if(Integer.valueOf(etBGain.getText().toString()) < 512){
                        etBGain.setText(String.format("%d",Integer.valueOf(etBGain.getText().toString())+1));
                    }
                } else if(view == buttonPlus_BL){
                    if(Integer.valueOf(etBackLight.getText().toString()) < 100){
                        etBackLight.setText(String.format("%d",Integer.valueOf(etBackLight.getText().toString())+1));
                    }
                }
            }

            // UI 값 저장...
            for(int i =0 ; i < dManager.getItemTempArr().size() ; i ++) {
                Item item = dManager.getItemTempArr().get(i);
                if (item.getItemId() == selectedItemId) {
                    if(cbRGBLinked.isChecked()) {
                        if(view == buttonPlus_BL){
                            item.setBackLight(Integer.parseInt(etBackLight.getText().toString()));
                        }else {

                            item.setRGain(Integer.parseInt(etRGain.getText().toString()));
                            item.setGGain(Integer.parseInt(etGGain.getText().toString()));
                            item.setBGain(Integer.parseInt(etBGain.getText().toString()));
                        }
                    }
                    else{
                        if(view == buttonPlus_R){
                            item.setRGain(Integer.parseInt(etRGain.getText().toString()));
                        }else if(view == buttonPlus_G){
                            item.setGGain(Integer.parseInt(etGGain.getText().toString()));
                        }else if(view == buttonPlus_B){
                            item.setBGain(Integer.parseInt(etBGain.getText().toString()));
                        }else if(view == buttonPlus_BL){
                            item.setBackLight(Integer.parseInt(etBackLight.getText().toString()));
                        }
                    }
                }
            }
            // A step can create or remove the last difference, which changes which action buttons
            // are enabled.
            setButtonStatus();
        }
    }

    /**
     * Holding a stepper starts a runnable on a handler owned by that listener. The runnable steps
     * once and reposts itself while the button stays pressed, using the shared delay that shrinks
     * toward 30 ms. Each button's touch listener resets the delay on release.
     */
    private void setLongPressButton(){
        RelativeLayout[] bt_plus_List = new RelativeLayout[]{buttonPlus_R, buttonPlus_G, buttonPlus_B, buttonPlus_BL};
        RelativeLayout[] bt_minus_List = new RelativeLayout[]{buttonMinus_R, buttonMinus_G, buttonMinus_B, buttonMinus_BL};

        for(RelativeLayout button : bt_plus_List){
            button.setOnLongClickListener(new View.OnLongClickListener() {
                private Handler mHandler = new Handler();
                private Runnable incrementRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Clearing any queued copy first keeps a single repeat chain per button
                        // even if the long click fires again.
                        mHandler.removeCallbacks(incrementRunnable);
                        // The loop ends on its own once the button is no longer pressed, because
                        // nothing is reposted then.
                        if(button.isPressed()){
                            if(longPressDelayMillis > 30){ // 가장 빠른속도기 때문에 더 이상 빨라지지 않도록 함.
                                longPressDelayMillis--; // 딜레이를 점점 줄여서 버튼 연타 속도를 증가시킴.
                            }

                            // Reposting happens before the enabled check, so the chain keeps
                            // ticking while the fields are disabled and resumes stepping once they
                            // are enabled.
                            mHandler.postDelayed(incrementRunnable, longPressDelayMillis);

                            if (!(etRGain.isEnabled() || etGGain.isEnabled() || etBGain.isEnabled())){
                                return ;
                            }
                            if (etRGain.length() == 0 || etGGain.length() == 0 || etBGain.length() == 0 || etBackLight.length() == 0) setGain(selectedItemId);

                            //더 추가 눌렀께  키패드 닫자.
                            if (cbRGBLinked.isChecked()) {
                                if(button == buttonPlus_BL){
                                    if(Integer.valueOf(etBackLight.getText().toString()) < 100) {
                                        etBackLight.clearFocus();
                                        etBackLight.setText(String.format("%d",Integer.valueOf(etBackLight.getText().toString())+1));
                                    }
                                }else {
                                    if(Integer.valueOf(etRGain.getText().toString()) < 512) {
                                        etRGain.clearFocus();
                                        etRGain.setText(String.format("%d",Integer.valueOf(etRGain.getText().toString())+1));
                                    }

                                    if(Integer.valueOf(etGGain.getText().toString()) < 512) {
                                        etGGain.clearFocus();
                                        etGGain.setText(String.format("%d",Integer.valueOf(etGGain.getText().toString())+1));
                                    }

                                    if(Integer.valueOf(etBGain.getText().toString()) < 512) {
                                        etBGain.clearFocus();
                                        etBGain.setText(String.format("%d",Integer.valueOf(etBGain.getText().toString())+1));
                                    }
                                }
                            } else {
                                // When unlinked, the channel is found by asking each plus button
                                // whether it is pressed, in R, G, B, backlight order, rather than
                                // using the captured button.
                                if (buttonPlus_R.isPressed()) {
                                    if(Integer.valueOf(etRGain.getText().toString()) < 512) {
                                        etRGain.setText(String.format("%d",Integer.valueOf(etRGain.getText().toString())+1));
                                    }
                                } else if (buttonPlus_G.isPressed()) {
                                    if(Integer.valueOf(etGGain.getText().toString()) < 512){
                                        etGGain.setText(String.format("%d",Integer.valueOf(etGGain.getText().toString())+1));
                                    }
                                } else if (buttonPlus_B.isPressed()) {
                                    if(Integer.valueOf(etBGain.getText().toString()) < 512){
                                        etBGain.setText(String.format("%d",Integer.valueOf(etBGain.getText().toString())+1));
                                    }
                                } else if (buttonPlus_BL.isPressed()) {
                                    if(Integer.valueOf(etBackLight.getText().toString()) < 100){
                                        etBackLight.setText(String.format("%d",Integer.valueOf(etBackLight.getText().toString())+1));
                                    }
                                }
                            }

                            // UI 값 저장...
                            for(int i =0 ; i < dManager.getItemTempArr().size() ; i ++) {
                                Item item = dManager.getItemTempArr().get(i);
                                Logger.d(TAG,"setItemGain itemId=>"+item.getItemId());
                                Logger.d(TAG,"selectedItemId=>"+selectedItemId);
                                if (item.getItemId() == selectedItemId) {
                                    if(cbRGBLinked.isChecked()) {
                                        if(buttonPlus_BL.isPressed()){
                                            item.setBackLight(Integer.parseInt(etBackLight.getText().toString()));
                                        }else {
                                            item.setRGain(Integer.parseInt(etRGain.getText().toString()));
                                            item.setGGain(Integer.parseInt(etGGain.getText().toString()));
                                            item.setBGain(Integer.parseInt(etBGain.getText().toString()));
                                        }
                                    }
                                    else{
                                        if(buttonPlus_R.isPressed()){
                                            item.setRGain(Integer.parseInt(etRGain.getText().toString()));
                                        }else if(buttonPlus_G.isPressed()){
                                            item.setGGain(Integer.parseInt(etGGain.getText().toString()));
                                        }else if(buttonPlus_B.isPressed()){
                                            item.setBGain(Integer.parseInt(etBGain.getText().toString()));
                                        }else if(buttonPlus_BL.isPressed()){
                                            item.setBackLight(Integer.parseInt(etBackLight.getText().toString()));
                                        }
                                    }
                                }
                            }
                            setButtonStatus();
                        }
                    }
                };

                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the long press unconsumed, so the view's normal click
                    // on release still reaches onClick.
                    mHandler.postDelayed(incrementRunnable,0);
                    return false;
                }
            });
        }

        // Minus steppers reset the shared delay on ACTION_UP; returning false leaves press, click
        // and long-press detection to the view.
        for(RelativeLayout button : bt_minus_List){
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        longPressDelayMillis = 100; // 딜레이 초기화
                    }
                    return false;
                }
            });
        }

        // 길게 눌렀을때
        for(RelativeLayout button : bt_minus_List){
            // Mirrors the plus repeat logic, stepping down with a floor of 0 for every channel.
            button.setOnLongClickListener(new View.OnLongClickListener() {
                private Handler mHandler = new Handler();
                private Runnable incrementRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mHandler.removeCallbacks(incrementRunnable);
                        if(button.isPressed()){
                            if(longPressDelayMillis > 30){ // 가장 빠른속도기 때문에 더 이상 빨라지지 않도록 함.
                                longPressDelayMillis--; // 딜레이를 점점 줄여서 버튼 연타 속도를 증가시킴.
                            }

                            mHandler.postDelayed(incrementRunnable, longPressDelayMillis);

                            if (!(etRGain.isEnabled() || etGGain.isEnabled() || etBGain.isEnabled())) {
                                return;
                            }
                            // A cleared field is refilled from the selected item before parsing,
                            // so each step starts from a number.
                            if (etRGain.length() == 0 || etGGain.length() == 0 || etBGain.length() == 0 || etBackLight.length() == 0) setGain(selectedItemId);

                            //더 추가 눌렀께  키패드 닫자.
                            if (cbRGBLinked.isChecked()) {
                                if(button == buttonMinus_BL){
                                    if(Integer.valueOf(etBackLight.getText().toString()) > 0) {
                                        etBackLight.clearFocus();
                                        etBackLight.setText(String.format("%d",Integer.valueOf(etBackLight.getText().toString())-1));
                                    }
                                }else {
                                    if(Integer.valueOf(etRGain.getText().toString()) > 0) {
                                        etRGain.clearFocus();
                                        etRGain.setText(String.format("%d",Integer.valueOf(etRGain.getText().toString())-1));
                                    }

                                    if(Integer.valueOf(etGGain.getText().toString()) > 0) {
                                        etGGain.clearFocus();
                                        etGGain.setText(String.format("%d",Integer.valueOf(etGGain.getText().toString())-1));
                                    }

                                    if(Integer.valueOf(etBGain.getText().toString()) > 0) {
                                        etBGain.clearFocus();
                                        etBGain.setText(String.format("%d",Integer.valueOf(etBGain.getText().toString())-1));
                                    }
                                }
                            } else {
                                // When unlinked, the channel comes from whichever minus button
                                // reports pressed, checked in R, G, B, backlight order.
                                if (buttonMinus_R.isPressed()) {
                                    if(Integer.valueOf(etRGain.getText().toString()) > 0) {
                                        etRGain.setText(String.format("%d",Integer.valueOf(etRGain.getText().toString())-1));
                                    }
                                } else if (buttonMinus_G.isPressed()) {
                                    if(Integer.valueOf(etGGain.getText().toString()) > 0){
                                        etGGain.setText(String.format("%d",Integer.valueOf(etGGain.getText().toString())-1));
                                    }
                                } else if (buttonMinus_B.isPressed()) {
                                    if(Integer.valueOf(etBGain.getText().toString()) > 0){
                                        etBGain.setText(String.format("%d",Integer.valueOf(etBGain.getText().toString())-1));
                                    }
                                } else if (buttonMinus_BL.isPressed()) {
                                    if(Integer.valueOf(etBackLight.getText().toString()) > 0){
                                        etBackLight.setText(String.format("%d",Integer.valueOf(etBackLight.getText().toString())-1));
                                    }
                                }
                            }

                            // UI 값 저장...
                            for(int i =0 ; i < dManager.getItemTempArr().size() ; i ++) {
                                Item item = dManager.getItemTempArr().get(i);
                                if (item.getItemId() == selectedItemId) {
                                    if(cbRGBLinked.isChecked()) {
                                        if(buttonMinus_BL.isPressed()){
                                            item.setBackLight(Integer.parseInt(etBackLight.getText().toString()));
                                        }else {
                                            item.setRGain(Integer.parseInt(etRGain.getText().toString()));
                                            item.setGGain(Integer.parseInt(etGGain.getText().toString()));
                                            item.setBGain(Integer.parseInt(etBGain.getText().toString()));
                                        }
                                    }
                                    else{
                                        if(buttonMinus_R.isPressed()){
                                            item.setRGain(Integer.parseInt(etRGain.getText().toString()));
                                        }else if(buttonMinus_G.isPressed()){
                                            item.setGGain(Integer.parseInt(etGGain.getText().toString()));
                                        }else if(buttonMinus_B.isPressed()){
                                            item.setBGain(Integer.parseInt(etBGain.getText().toString()));
                                        }else if(buttonMinus_BL.isPressed()){
                                            item.setBackLight(Integer.parseInt(etBackLight.getText().toString()));
                                        }
                                    }
                                }
                            }
                            setButtonStatus();
                        }
                    }
                };

                @Override
                public boolean onLongClick(View v) {
                    mHandler.postDelayed(incrementRunnable, 0);
                    return false;
                }
            });
        }

        // Plus steppers reset the shared delay on ACTION_UP as well, so a new hold starts again at
        // 100 ms.
        for(RelativeLayout button : bt_plus_List){
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        longPressDelayMillis = 100; // 딜레이 초기화
                    }
                    return false;
                }
            });
        }
    }


    /**
     *  키보드 유무 Listener
     *
     * @param onKeyboardVisibilityListener
     */
    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        // Measures the first child of the content view, the root of this activity's own layout.
        final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private final int defaultKeyboardHeightDP = 100;
            // The threshold is 100 dp, plus 48 dp on Lollipop and later, for 148 dp in all.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);

            private final Rect rect = new Rect();
            private boolean alreadyOpen;


            @Override
            public void onGlobalLayout() {
                // At density 2.0 the 148 dp threshold is 296 px. A 2000 px root with a 1400 px
                // visible frame differs by 600 px and counts as keyboard shown.
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
                boolean isShown = heightDiff >= estimatedKeyboardHeight;

                // Only changes are reported. alreadyOpen starts false, so a first layout with the
                // keyboard hidden reports nothing.
                if (isShown == alreadyOpen) {
                    return;
                }
                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onVisibilityChanged(isShown);
            }
        });
    }

    /**
     * Runs the same way for opening and closing: every non-empty field is truncated and clamped,
     * then the buttons are refreshed against the stored values.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (etRGain.getText().toString().length() > 0) {
            checkText(etRGain);
        }
        if (etGGain.getText().toString().length() > 0) {
            checkText(etGGain);
        }
        if (etBGain.getText().toString().length() > 0) {
            checkText(etBGain);
        }
        if (etBackLight.getText().toString().length() > 0) {
            checkText(etBackLight);
        }

        setButtonStatus();
    }
}
