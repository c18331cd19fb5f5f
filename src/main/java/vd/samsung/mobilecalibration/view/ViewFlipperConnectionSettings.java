/*
 * Provides a settings screen, built as a ConstraintLayout, where the user picks one of two cable
 * modes, sets the grid's row and column counts, enters IP addresses and assigns IDs to grid cells.
 * The item list and grid size live in the DataManager object from getInstance(), and this view
 * reads and rewrites them directly. Edit-text watchers, spinner picks and ID-range rows all write
 * into that shared data, while makeList and setTotalItemChage rebuild it. With rj45 checked, each
 * item gets its own IP through ItemAdapter rows. Otherwise the four global IP fields apply to all
 * items, and IDs come from a starting ID or from the IDSettingAdapter range rows; saveConnectInfo
 * validates and applies all of this.
 */
package vd.samsung.mobilecalibration.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;
import vd.samsung.mobilecalibration.control.ViewFliperConnectSettingsInterface;
import vd.samsung.mobilecalibration.util.Logger;
import vd.samsung.mobilecalibration.util.OnKeyboardVisibilityListener;

/**
 * Acts as its own click listener for the cable radios and their rows, as the connection-settings
 * listener registered with DataManager in initView, and as its own keyboard-visibility listener.
 */
public class ViewFlipperConnectionSettings extends ConstraintLayout implements View.OnClickListener,ViewFliperConnectSettingsInterface, OnKeyboardVisibilityListener {


    private String ClassName = "ViewFlipperConnectionSettings";

    /**
     * DataManager object whose item array, grid size and mode flags this view reads and mutates;
     * fetched in initView before any list is built.
     */
    private DataManager dManager;

    /**
     * Preferences file "appData", read for the saved "IP" value in initView and viewResume.
     */
    private SharedPreferences appData;
    private Context thisContext;
    /**
     * Last IP string read from preferences; initView splits it into the four global IP fields.
     */
    private String ipPrefer;
    /**
     * Column and row counts kept in step with DataManager; makeList's grid loop uses them, and
     * checkmatrixSize and the changeGrid handler refresh them.
     */
    private int gridColumn;
    private int gridRow;
    /**
     * Per-item rows from ItemAdapter, each with an ID spinner and four IP octet fields.
     */
    private ListView listView;
    /**
     * Rows of ID ranges from IDSettingAdapter, ending with a row that shows only the add button.
     */
    private ListView addListView;
    private RadioButton cable_rj45;
    private RadioButton cable_rs232;
    private LinearLayout layoutRJ45;
    private LinearLayout layoutRS232;
    /**
     * The four global IP octet fields; overwriteList and saveConnectInfo join their text with dots
     * and copy it to every item.
     */
    private EditText editIP_1;
    private EditText editIP_2;
    private EditText editIP_3;
    private EditText editIP_4;
    /**
     * Starting ID shown one-based; in auto-set mode saveConnectInfo numbers the items
     * consecutively from it.
     */
    private EditText editStartingID;
    private EditText editTotalRow;
    private EditText editTotalColumn;
    /**
     * Mirrors DataManager's auto-set mode; its listener keeps the two in step.
     */
    private CheckBox cbAutoSetID;
    private ItemAdapter itemAdapter;
    private IDSettingAdapter idSettingAdapter;

    View view;

    /**
     * Panel with the per-item IP list, visible when rj45 is checked; idSettingLayout is visible in
     * its place otherwise.
     */
    LinearLayout inputListViewIP;
    LinearLayout idSettingLayout;
    LinearLayout listRow ;

    int parentPosition;

    /**
     * Input method manager used by showSoftInput to open the keyboard for a focused field.
     */
    InputMethodManager mgr;

    private boolean reloadGrid = false;

    // Reloads the grid size from the data manager and rebuilds the list
    private final Handler changeGrid = new Handler() {
        // Does the same refresh as the end of checkmatrixSize, but takes the counts from
        // DataManager rather than from the edit texts.
        @Override
        public void handleMessage(Message msg) {
            Logger.d(ClassName, "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++reloadPage + ");
            gridRow = dManager.getTotalRow();
            gridColumn = dManager.getTotalColumn();
            invalidate();
            itemAdapter.clear();
            itemAdapter.notifyDataSetChanged();
            makeList();
        }
    };


    /**
     * Rows of IDSettingAdapter: each holds range text typed by the user, and the last one is the
     * add-button row. It is saved to DataManager as the copy array after edits so that a new
     * instance can restore it.
     */
    private ArrayList<SetIDItem> idSetList;

    /**
     * Each constructor stores the context before initView, because initView and makeList use
     * thisContext for preferences and adapters.
     */
    public ViewFlipperConnectionSettings(Context context) {
        super(context);
        thisContext = context;
        initView();
    }

    public ViewFlipperConnectionSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisContext = context;
        initView();

    }

    public ViewFlipperConnectionSettings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        thisContext = context;
        initView();
    }

    /**
     * Builds the whole screen. It inflates the layout, loads state from DataManager and
     * preferences, picks the visible panel from the cable mode, and installs the listeners for the
     * IP, grid-size, auto-ID and focus controls. The context must be an Activity, since it is cast
     * to one and its window's content view is looked up.
     */
    private void initView(){
        Logger.d(ClassName,"initView + ");

        // Inflated with attachToRoot false and then added by addView below, so the layout root
        // becomes one child of this ConstraintLayout.
        view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.viewflipper_connection_settings, this, false);

        Activity parent = (Activity) getContext();
        addView(view);
        dManager = DataManager.getInstance();
        // Registers this view with DataManager as its ViewFliperConnectSettingsInterface
        // implementation.
        dManager.setConnectionSettingsListener(this);

        // Restores ID-range rows saved by an earlier instance. ArrayList.clone makes a new list
        // that still holds the same SetIDItem objects, so editing a row's text also changes the
        // row in the saved copy.
        if(dManager.getCopyItemIDArr() != null)
            idSetList = (ArrayList<SetIDItem>) dManager.getCopyItemIDArr().clone();

        mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Must follow the inflation above, because the listener is attached to the tree observer
        // of view.
        setKeyboardVisibilityListener(this);

        cable_rj45 = (RadioButton) findViewById(R.id.settings_rj45_cable);
        cable_rj45.setOnClickListener(this);

        cable_rs232 = (RadioButton) findViewById(R.id.settings_rs232_cable);
        cable_rs232.setOnClickListener(this);

        layoutRJ45 = (LinearLayout) findViewById(R.id.settings_ll_rj45);
        layoutRJ45.setOnClickListener(this);

        layoutRS232 = (LinearLayout) findViewById(R.id.settings_ll_rs232);
        layoutRS232.setOnClickListener(this);

        inputListViewIP = (LinearLayout) findViewById(R.id.settings_input_listViewIp);
        idSettingLayout  = (LinearLayout) findViewById(R.id.settings_input_id_set);
        listRow = (LinearLayout) findViewById(R.id.list_row);

        editIP_1 = (EditText) findViewById(R.id.settings_input_ip_edit_1);
        editIP_2 = (EditText) findViewById(R.id.settings_input_ip_edit_2);
        editIP_3 = (EditText) findViewById(R.id.settings_input_ip_edit_3);
        editIP_4 = (EditText) findViewById(R.id.settings_input_ip_edit_4);
        editStartingID = (EditText) findViewById(R.id.et_starting_id);
        editTotalRow = (EditText) findViewById(R.id.settings_input_matrix_row);
        editTotalColumn = (EditText) findViewById(R.id.settings_input_matrix_column);
        cbAutoSetID = (CheckBox) findViewById(R.id.cb_auto_set_id);


        // The cable radios are set from DataManager's all-connect flag: true selects rj45, false
        // selects rs232.
        cable_rj45.setChecked(dManager.isAllConnect());
        cable_rs232.setChecked(!dManager.isAllConnect());
        gridRow = dManager.getTotalRow();
        gridColumn = dManager.getTotalColumn();
        listView = (ListView) findViewById(R.id.settings_listView);
        addListView = (ListView) findViewById(R.id.listview_add_id_range);

        editTotalRow.setText(String.valueOf(gridRow));
        editTotalColumn.setText(String.valueOf(gridColumn));

        //set table itemArrey
        makeList();

        //---------GET IP FROM PREFERENCE-----------
        appData = thisContext.getSharedPreferences("appData", Activity.MODE_PRIVATE);

        // An empty default means no saved IP; the fields below are then left untouched.
        ipPrefer = appData.getString("IP", "");
        Logger.d(ClassName,"getShred IP "+ ipPrefer);

        String getIp = String.valueOf(ipPrefer);
        // Splits on a literal dot, and tempArr pads missing parts with empty strings; for example,
        // a saved "192.168.0" leaves the fourth field empty.
        String[] getIPArr = getIp.split("\\.");
        String[] tempArr = {"", "", "", ""};

        for (int i=0; i < getIPArr.length; i++)
            tempArr[i] = getIPArr[i];

        //Set EditText
        if(getIp.length() > 0) {
            editIP_1.setText(tempArr[0]);
            editIP_2.setText(tempArr[1]);
            editIP_3.setText(tempArr[2]);
            editIP_4.setText(tempArr[3]);
        }

        //----------SET View Flipper by RadioCheck-----------
        if(cable_rj45.isChecked()){

            // rj45 shows the per-item IP list and hides the ID settings; rs232 does the reverse.
            inputListViewIP.setEnabled(true);
            inputListViewIP.setVisibility(View.VISIBLE);
            idSettingLayout.setVisibility(View.GONE);
        }
        else{
            inputListViewIP.setEnabled(false);
            inputListViewIP.setVisibility(View.GONE);

            idSettingLayout.setVisibility(View.VISIBLE);
        }

        //-----------check editText vs keyBoard----------------------

        View cView = parent.getWindow().getDecorView().findViewById(android.R.id.content);


        cView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });

        //Add TextChangeListener to edit texts
        editIP_1.addTextChangedListener(new TextWatcher() {
            // Each watcher keeps the text from before the change, so it only reacts when the
            // content really differs; a setText with identical text then leads to no work.
            CharSequence beforeText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.d(ClassName,"editIP onTextChanged<<<<<<<<<<<<"+s);
                // A changed value copies the combined global IP to all items. Clamping inside
                // overwriteList calls setText, which re-enters this watcher once with the clamped
                // text and then stops, since 255 needs no further clamping.
                if(!beforeText.equals(s.toString()))
                    overwriteList();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Add TextChangeListener to edit texts
        editIP_2.addTextChangedListener(new TextWatcher() {
            CharSequence beforeText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.d(ClassName,"editIP onTextChanged<<<<<<<<<<<<"+s);
                if(!beforeText.equals(s.toString()))
                    overwriteList();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Add TextChangeListener to edit texts
        editIP_3.addTextChangedListener(new TextWatcher() {
            CharSequence beforeText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.d(ClassName,"editIP onTextChanged<<<<<<<<<<<<"+s);
                if(!beforeText.equals(s.toString()))
                    overwriteList();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Add TextChangeListener to edit texts
        editIP_4.addTextChangedListener(new TextWatcher() {
            CharSequence beforeText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.d(ClassName,"editIP onTextChanged<<<<<<<<<<<<"+s);
                if(!beforeText.equals(s.toString()))
                    overwriteList();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Add TextChangeListener to matrix number texts
        editTotalRow.addTextChangedListener(new TextWatcher() {
            CharSequence beforeText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.d(ClassName,"editIP onTextChanged<<<<<<<<<<<<"+s);
                // Grid-size changes go through checkmatrixSize, which clamps to 1..15 and rebuilds
                // the item list.
                if(!beforeText.equals(s.toString()))
                    checkmatrixSize();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Add TextChangeListener to matrix number texts
        editTotalColumn.addTextChangedListener(new TextWatcher() {
            CharSequence beforeText = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Logger.d(ClassName,"editIP onTextChanged<<<<<<<<<<<<"+s);
                if(!beforeText.equals(s.toString()))
                    checkmatrixSize();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

// -------------------------- Auto ID ----------------------------------------
        cbAutoSetID.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only reacts when the box disagrees with DataManager. The setChecked calls inside
                // the dialog handlers, and the one after registration, therefore do not reopen the
                // dialog.
                if(isChecked != dManager.isAutoSetMode()){
                    // Turning auto-set on needs confirmation in a dialog; turning it off is
                    // applied at once.
                    if(!dManager.isAutoSetMode()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(thisContext);
                        builder.setMessage(R.string.check_Auto_ID_message)
                                .setPositiveButton(R.string.str_continue, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Continue stores the mode first, because
                                        // setAutoSetIDLayout reads it from DataManager to enable
                                        // or disable the fields.
                                        dManager.setAutoSetMode(true);
                                        cbAutoSetID.setChecked(dManager.isAutoSetMode());

                                        setAutoSetIDLayout();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        // Cancel keeps the mode off and unchecks the box; that
                                        // setChecked passes the guard above and does nothing more.
                                        dManager.setAutoSetMode(false);
                                        setAutoSetIDLayout();
                                        cbAutoSetID.setChecked(dManager.isAutoSetMode());

                                        dialog.cancel();
                                    }
                                });

                        // Not cancelable, so the dialog can only be closed by one of its two
                        // buttons.
                        builder.setCancelable(false);

                        final AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    else{
                        dManager.setAutoSetMode(false);
                        setAutoSetIDLayout();
                        cbAutoSetID.setChecked(dManager.isAutoSetMode());

                    }
                }
            }
        });

        // Sets the initial check state after the listener is installed; the guard means this
        // cannot show the dialog.
        cbAutoSetID.setChecked(dManager.isAutoSetMode());

        //Add SoftKeyboard event to edit texts
        editIP_1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                // Gaining focus opens the keyboard, and the cursor moves to the end of the text;
                // the same pattern repeats for the other IP and grid-size fields.
                if(editIP_1.hasFocus()) {

                    showSoftInput( editIP_1);
                }
                if(editIP_1.getText().length() > 0)
                    editIP_1.setSelection(editIP_1.getText().length());

            }
        });

        //Add SoftKeyboard event to edit texts
        editIP_2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(editIP_2.hasFocus()) {

                    showSoftInput( editIP_2);
                }
                if(editIP_2.getText().length() > 0)
                    editIP_2.setSelection(editIP_2.getText().length());
            }
        });

        //Add SoftKeyboard event to edit texts
        editIP_3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(editIP_3.hasFocus()) {
                    showSoftInput(editIP_3);

                }
                if(editIP_3.getText().length() > 0)
                    editIP_3.setSelection(editIP_3.getText().length());


            }
        });

        //Add SoftKeyboard event to edit texts
        editIP_4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(editIP_4.hasFocus()) {
                    showSoftInput(editIP_4);
                }
                if(editIP_4.getText().length() > 0)
                    editIP_4.setSelection(editIP_4.getText().length());

            }
        });

        //Add SoftKeyboard event to matrix number texts
        editTotalRow.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(editTotalRow.hasFocus()) {
                    showSoftInput(editTotalRow);
                }
                if(editTotalRow.getText().length() > 0)
                    editTotalRow.setSelection(editTotalRow.getText().length());

            }
        });

        //Add SoftKeyboard event to matrix number texts
        editTotalColumn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if(editTotalColumn.hasFocus()) {
                    showSoftInput(editTotalColumn);
                }
                if(editTotalColumn.getText().length() > 0)
                    editTotalColumn.setSelection(editTotalColumn.getText().length());

            }
        });

        if(dManager.isAutoSetMode()) {

            editStartingID.setEnabled(true);
            idSettingLayout.setEnabled(false);
            editStartingID.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
        }
        else {
            editStartingID.setEnabled(false);
            idSettingLayout.setEnabled(true);
            editStartingID.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
        }

        // Runs after makeList has given addListView its adapter, because setAutoSetIDLayout walks
        // that adapter.
        setAutoSetIDLayout();
        setStartingIDEditListner();
    }

    /**
     * Clamps the starting ID field into 1..(225 - rows*columns) and writes it back, using 1 when
     * the field is empty. For example, a 3 by 4 grid gives 225 - 12 = 213, so typing 300 becomes
     * 213 and typing 0 becomes 1.
     */
    private void checkStartingID(){

        int startId = 1;

        if(!editStartingID.getText().toString().equals(""))
            startId = Integer.valueOf(editStartingID.getText().toString());

        if(startId < 1)
            startId = 1;

        int maxCnt = 225 - (dManager.getTotalRow()*dManager.getTotalColumn());

        if(startId > maxCnt)
            startId = maxCnt;

        // Writes back even when the value is unchanged; this class attaches no text watcher to
        // editStartingID, so nothing further runs.
        editStartingID.setText(String.valueOf(startId));
    }

    /**
     * Selecting all on focus lets a newly typed number replace the old one; leaving the field runs
     * checkStartingID to clamp it.
     */
    private void setStartingIDEditListner(){

        editStartingID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Logger.d(ClassName,"onFocusChange<<<<<<<<<<<<"+hasFocus);

                if(hasFocus) {
                    editStartingID.setSelectAllOnFocus(true);
                    editStartingID.selectAll();
                    showSoftInput(editStartingID);
                }
                else
                    checkStartingID();
            }
        });
    }

    /**
     * Enables the starting-ID field and disables the range rows in auto-set mode, or the reverse
     * in manual mode. Only row views that addListView has currently created are touched;
     * IDSettingAdapter.getView applies the same state to rows built later.
     */
    private void setAutoSetIDLayout(){

        if(dManager.isAutoSetMode()) {
            editStartingID.setEnabled(true);
            idSettingLayout.setEnabled(false);
            editStartingID.setTextColor(getResources().getColor(R.color.colorBaseBlueText));

            for(int i=0; i < addListView.getAdapter().getCount(); i++) {

                // getChildAt indexes the list's current child views and returns null past the last
                // one, so rows without a view are skipped.
                if(addListView.getChildAt(i) != null ) {
                    EditText et = (EditText) addListView.getChildAt(i).findViewById(R.id.et_id_range);
                    Button bt_add = (Button) addListView.getChildAt(i).findViewById(R.id.bt_add_ID);
                    Button bt_rmv = (Button) addListView.getChildAt(i).findViewById(R.id.bt_remove_range);

                    if (et != null) {
                        et.setEnabled(false);
                        et.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
                        bt_add.setEnabled(false);
                        bt_add.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
                        bt_rmv.setEnabled(false);
                        bt_rmv.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
                    }

                }
            }
        }
        else {
            editStartingID.setEnabled(false);
            idSettingLayout.setEnabled(true);
            editStartingID.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));

            for(int i=0; i < addListView.getAdapter().getCount(); i++) {

                if(addListView.getChildAt(i) != null ) {
                    EditText et = (EditText) addListView.getChildAt(i).findViewById(R.id.et_id_range);
                    Button bt_add = (Button) addListView.getChildAt(i).findViewById(R.id.bt_add_ID);
                    Button bt_rmv = (Button) addListView.getChildAt(i).findViewById(R.id.bt_remove_range);

                    if (et != null) {
                        et.setEnabled(true);
                        et.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
                        bt_add.setEnabled(true);
                        bt_add.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
                        bt_rmv.setEnabled(true);
                        bt_rmv.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
                    }
                }

            }
        }
    }

    /**
     * Makes sure DataManager has an item array, creates fresh adapters for both lists and fills in
     * the starting ID. An existing array is reused as it is, so a size change must first be
     * rebuilt by setTotalItemChage to show up here.
     */
    private void makeList(){
        getResources().getStringArray(R.array.pannelID);

        Logger.d(ClassName,"dManager.getItemTotalArr() "+dManager.getItemTotalArr());
        if(dManager.getItemTotalArr() == null) {


            ArrayList<Item> gridList = new ArrayList<>();

            int row = 0;
            int column = 0;
            int x = 0;

            // Fills items in row-major order with ids 0..rows*columns-1; for 2 rows and 3 columns,
            // id 4 gets row 1, column 1.
            while (((x < gridRow * gridColumn) | (row > gridRow))) {

                gridList.add(new Item(x));
                gridList.get(x).setRow(row);
                gridList.get(x).setColumn(column);


                column++;
                if (column > dManager.getTotalColumn() - 1) {
                    column = 0;
                    row++;
                }

                x++;
            }

            // Stored in DataManager so later calls, saveConnectInfo and the adapters all work on
            // this one array.
            dManager.setItemTotalArr(gridList);
        }

        itemAdapter = new ItemAdapter(thisContext, R.layout.list_row, dManager.getItemTotalArr());


        listView.setAdapter(itemAdapter);


        // Without restored rows, the list starts with one empty range row plus the trailing
        // add-button row.
        if(idSetList == null) {
            idSetList = new ArrayList<>();

            SetIDItem sItem = new SetIDItem("",false);
            idSetList.add(sItem);

            sItem = new SetIDItem("",true);
            idSetList.add(sItem);

            idSettingAdapter = new IDSettingAdapter(thisContext, R.layout.connect_loop_out_list, idSetList);


            addListView.setAdapter(idSettingAdapter);
        }else{

            idSettingAdapter = new IDSettingAdapter(thisContext, R.layout.connect_loop_out_list, idSetList);

            addListView.setAdapter(idSettingAdapter);
        }

        // An empty starting ID takes the first item's id plus one, since item ids are zero-based
        // and the field shows them one-based. Otherwise the current value is clamped again for the
        // current grid size.
        if(editStartingID.getText().toString().equals("")){
            Item firstItem = dManager.getItemTotalArr().get(0);
            String firstId = String.valueOf(firstItem.getItemId() + 1);
            editStartingID.setText(firstId);
        }
        else
            checkStartingID();
    }

    /**
     * Clamps a single ID to 1..224; for example, 0 becomes 1 and 300 becomes 224.
     */
    private int checkInputNumber(int num){

        int intValue =  num;

        if (intValue < 1)
            intValue = 1;

        if(intValue > 224)
            intValue = 224;

        return intValue;
    }

    /**
     * Normalizes one range row's text to "a" or "a-b", with each bound clamped by checkInputNumber
     * and the smaller bound first. Examples: "30-5" becomes "5-30", "7-7" becomes "7", "0-9"
     * becomes "1-9" and "400" becomes "224". Empty text is returned unchanged.
     */
    private String checkIDRange(String inputIDRange){

        if(inputIDRange.equals(""))
            return inputIDRange;

        String ret = "";

        if(inputIDRange.indexOf("-") >= 0) {

            // Parts that are not numbers are skipped without being counted, and parsing stops
            // after two numbers, so "3-x-8-9" yields "3-8" and "-5" yields "5".
            String[] parserArr = inputIDRange.split("\\-");
            int count = 0;

            for(int i=0; i < parserArr.length; i++ ) {
                int result = 0;
                try {
                    result = Integer.parseInt(parserArr[i]);
                    if(count >= 2)
                        break;

                    if(count == 1)
                        ret += "-";

                    ret += String.valueOf(checkInputNumber(result) );
                    count++;
                }catch (NumberFormatException e){

                }

            }

            // When two numbers were kept, they are put in ascending order, and equal bounds
            // collapse to one number.
            String[] parserArr1 = ret.split("\\-");
            if(parserArr1.length == 2){
                int idCnt1 = Integer.valueOf(parserArr1[0]);
                int idCnt2 = Integer.valueOf(parserArr1[1]);

                if(idCnt1 > idCnt2){
                    int temp = idCnt1;
                    idCnt1 = idCnt2;
                    idCnt2 = temp;


                    ret = String.valueOf(idCnt1) + "-" + String.valueOf(idCnt2);
                }
                else if (idCnt1 == idCnt2) {
                    ret = String.valueOf(idCnt1);
                }
            }

        }
        else{
            ret = String.valueOf(checkInputNumber(Integer.parseInt(inputIDRange)));
        }

        return ret;
    }

    /**
     * Stores gridRow and gridColumn in DataManager and rebuilds the item array for that size. An
     * existing item is kept when its id is below rows*columns, and new items are created for the
     * rest, with rows and columns reassigned row-major. Example: growing 2x2 to 2x3 keeps ids 0-3,
     * adds ids 4 and 5, and moves id 2 from row 1, column 0 to row 0, column 2.
     */
    private void setTotalItemChage(){
        dManager.setTotalRow(gridRow);
        dManager.setTotalColumn(gridColumn);

        // The default id is clamped to the last index; shrinking to 2x2 with default id 7 sets it
        // to 3.
        if(dManager.getDefaultId() >= dManager.getTotalRow()*dManager.getTotalColumn())
            dManager.setDefaultId(dManager.getTotalRow()*dManager.getTotalColumn() -1);
        int tRow = dManager.getTotalRow();
        int tColumn = dManager.getTotalColumn();

        // Existing items are looked up by id in a copy made by cloneArray, and the new list is
        // also stored through cloneArray.
        ArrayList<Item> tempTotalArr = dManager.cloneArray(dManager.getItemTotalArr());

        ArrayList<Item> gridList = new ArrayList<>();

        int row = 0;
        int column = 0;
        int x=0;

        while(((x<tRow*tColumn)|(row>tRow))){

            Item newItem = getIDItem(tempTotalArr, x);

            // An id with no existing item, such as a cell added by growing the grid, gets a fresh
            // Item.
            if(newItem == null) {
                newItem = new Item(x);
            }

            gridList.add(newItem);
            gridList.get(x).setRow(row);
            gridList.get(x).setColumn(column);

            column ++;
            if(column > tColumn-1) {
                column = 0;
                row++;
            }

            Logger.d(ClassName," id  : "+gridList.get(x).getItemId() + "  / row : "+gridList.get(x).getRow() + "  / col : "+gridList.get(x).getColumn() + "  / ip : "+gridList.get(x).getConnectIP() );

            x++;
        }

        dManager.setItemTotalArr(dManager.cloneArray(gridList));

    }

    /**
     * Linear search for the first item with the given id; returns null when none matches.
     */
    private Item getIDItem(ArrayList<Item> tempArr, int id){

        for(int i = 0; i < tempArr.size(); i++){

            Item item = tempArr.get(i);

            if(item.getItemId() == id)
                return item;
        }
        return null;
    }

    /**
     * Handles the grid-size fields. Each is clamped to 1..15 (0 becomes 1, 20 becomes 15), stored
     * and used to rebuild the item array, column first. With an empty column field nothing
     * happens; with an empty row field only the column is stored and the list view is not
     * refreshed. The setText calls that clamp re-enter this method through the field's watcher, so
     * the nested call sees the clamped value.
     */
    private void checkmatrixSize(){

        if (editTotalColumn.length() != 0) {
            if (Integer.parseInt(editTotalColumn.getText().toString()) == 0) {
                editTotalColumn.setText(String.format("%d", 1));
            }

            if (Integer.parseInt(editTotalColumn.getText().toString()) > 15) {
                editTotalColumn.setText(String.format("%d", 15));
            }

            dManager.setTotalColumn(Integer.parseInt(editTotalColumn.getText().toString()));
            gridColumn = dManager.getTotalColumn();
            Logger.d(ClassName, "gridColumn - " + gridColumn);

            // Rebuilds DataManager's array for the new column count before the row is read, so a
            // column-only change still resizes the data.
            setTotalItemChage();

            if (editTotalRow.length() != 0) {
                if (Integer.parseInt(editTotalRow.getText().toString()) == 0) {
                    editTotalRow.setText(String.format("%d", 1));
                }
                if (Integer.parseInt(editTotalRow.getText().toString()) > 15) {
                    editTotalRow.setText(String.format("%d", 15));
                }
                dManager.setTotalRow(Integer.parseInt(editTotalRow.getText().toString()));
                gridRow = dManager.getTotalRow();
                Logger.d(ClassName, "gridRow - " + gridRow);

                setTotalItemChage();

                // Refreshes the visible list: the old adapter is cleared, then makeList builds a
                // new one over DataManager's rebuilt array.
                invalidate();
                itemAdapter.clear();
                itemAdapter.notifyDataSetChanged();

                makeList();
            }
        }

    }

    /**
     * Clamps each global IP field to at most 255, then writes the dotted join of the four fields
     * into every item and refreshes the list. Empty fields stay empty in the join; for example,
     * 192, 168, empty and 1 give "192.168..1".
     */
    private void overwriteList(){

        if (editIP_1.length() != 0) {
            if(!editIP_1.getText().toString().equals(" ") && Integer.parseInt(editIP_1.getText().toString()) > 255){
                editIP_1.setText(String.format("%d",255));
            }
        }
        if (editIP_2.length() != 0) {
            if(!editIP_2.getText().toString().equals(" ") && Integer.parseInt(editIP_2.getText().toString()) > 255){
                editIP_2.setText(String.format("%d",255));
            }
        }
        if (editIP_3.length() != 0) {
            if(!editIP_3.getText().toString().equals(" ") && Integer.parseInt(editIP_3.getText().toString()) > 255){
                editIP_3.setText(String.format("%d",255));
            }
        }
        if (editIP_4.length() != 0) {
            if(!editIP_4.getText().toString().equals(" ") && Integer.parseInt(editIP_4.getText().toString()) > 255){
                editIP_4.setText(String.format("%d",255));
            }
        }

        String ip = editIP_1.getText() + "." + editIP_2.getText() + "." + editIP_3.getText() + "." + editIP_4.getText();

        ArrayList<Item> arr = dManager.getItemTotalArr();
        for (int i=0; i < arr.size(); i++){
            Item it = arr.get(i);
            it.setConnectIP(ip);
        }
        itemAdapter.notifyDataSetChanged();

    }

    /**
     * Reads the saved IP string again and rebuilds both lists from DataManager's current data.
     */
    @Override
    public void viewResume() {

        ipPrefer = appData.getString("IP", "");
        makeList();

    }

    @Override
    public void viewPause() {

    }

    /**
     * The row layouts and the radio buttons act the same. Each branch updates DataManager's
     * all-connect flag, sets both radios explicitly, swaps the visible panel, and enables or greys
     * the IP fields of the item rows that exist now. Rows created later take their state from
     * isAllConnect in ItemAdapter.getView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.settings_ll_rj45 :
            case R.id.settings_rj45_cable :

                dManager.setAllConnect(true);
                cable_rs232.setChecked(false);
                cable_rj45.setChecked(true);

                inputListViewIP.setEnabled(true);
                inputListViewIP.setVisibility(View.VISIBLE);
                idSettingLayout.setVisibility(View.GONE);

                // getChildCount covers only the item rows that currently exist as child views.
                for( int i = 0; i < listView.getChildCount(); i++ ){
                    listView.getChildAt(i).findViewById(R.id.ValueEditText_1).setEnabled(true);
                    EditText et_1 = (EditText)listView.getChildAt(i).findViewById(R.id.ValueEditText_1);
                    et_1.setTextColor(getResources().getColor(R.color.colorBaseBlueText));

                    listView.getChildAt(i).findViewById(R.id.ValueEditText_2).setEnabled(true);
                    EditText et_2 = (EditText)listView.getChildAt(i).findViewById(R.id.ValueEditText_2);
                    et_2.setTextColor(getResources().getColor(R.color.colorBaseBlueText));

                    listView.getChildAt(i).findViewById(R.id.ValueEditText_3).setEnabled(true);
                    EditText et_3 = (EditText)listView.getChildAt(i).findViewById(R.id.ValueEditText_3);
                    et_3.setTextColor(getResources().getColor(R.color.colorBaseBlueText));

                    listView.getChildAt(i).findViewById(R.id.ValueEditText_4).setEnabled(true);
                    EditText et_4 = (EditText)listView.getChildAt(i).findViewById(R.id.ValueEditText_4);
                    et_4.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
                }

                break;

            case R.id.settings_ll_rs232 :
            case R.id.settings_rs232_cable :

                dManager.setAllConnect(false);
                cable_rs232.setChecked(true);
                cable_rj45.setChecked(false);

                inputListViewIP.setEnabled(false);
                inputListViewIP.setVisibility(View.GONE);
                idSettingLayout.setVisibility(View.VISIBLE);

                for( int i = 0; i < listView.getChildCount(); i++ ){
                    listView.getChildAt(i).findViewById(R.id.ValueEditText_1).setEnabled(false);
                    EditText et_1 = (EditText)listView.getChildAt(i).findViewById(R.id.ValueEditText_1);
                    et_1.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));

                    listView.getChildAt(i).findViewById(R.id.ValueEditText_2).setEnabled(false);
                    EditText et_2 = (EditText)listView.getChildAt(i).findViewById(R.id.ValueEditText_2);
                    et_2.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));

                    listView.getChildAt(i).findViewById(R.id.ValueEditText_3).setEnabled(false);
                    EditText et_3 = (EditText)listView.getChildAt(i).findViewById(R.id.ValueEditText_3);
                    et_3.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));

                    listView.getChildAt(i).findViewById(R.id.ValueEditText_4).setEnabled(false);
                    EditText et_4 = (EditText)listView.getChildAt(i).findViewById(R.id.ValueEditText_4);
                    et_4.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
                }

                break;
        }
    }

    /**
     * Validates the settings and writes IPs and IDs into DataManager's items, returning false when
     * a check fails. With all-connect on, every item needs a non-empty IP and no two items may
     * share one. Otherwise the four global fields must be non-blank, their join goes to every
     * item, and the IDs then come from the starting ID or from the range rows.
     */
    @Override
    public boolean saveConnectInfo() {

        boolean ret = true;

        if(dManager.isAllConnect()) {

            for(int i = 0; i < dManager.getItemTotalArr().size(); i++){
                Logger.d(ClassName, "id - " + dManager.getItemTotalArr().get(i).getItemId() + ", ip - " + dManager.getItemTotalArr().get(i).getConnectIP());
                // Any empty item IP makes the result false; the loop still logs the remaining
                // items.
                if(dManager.getItemTotalArr().get(i).getConnectIP().equals(""))
                    ret = false;
            }

            if(ret){

                // Compares every ordered pair, n*n steps; a single shared IP makes the result
                // false.
                for(int i = 0; i < dManager.getItemTotalArr().size(); i++){

                    for(int j = 0; j < dManager.getItemTotalArr().size(); j++) {

                        if(i != j) {

                            if (dManager.getItemTotalArr().get(i).getConnectIP().equals(dManager.getItemTotalArr().get(j).getConnectIP()))
                                ret = false;

                        }
                    }

                }
            }

        }
        else{

            // trim means a field holding only spaces counts as empty.
            if (editIP_1.getText().toString().trim().equals("") || editIP_2.getText().toString().trim().equals("") || editIP_3.getText().toString().trim().equals("") || editIP_4.getText().toString().trim().equals(""))
                ret = false;
            else {
                for(int i = 0; i < dManager.getItemTotalArr().size(); i++){

                    Item item = dManager.getItemTotalArr().get(i);
                    item.setConnectIP(editIP_1.getText().toString() + "." + editIP_2.getText().toString() + "." + editIP_3.getText().toString() + "." + editIP_4.getText().toString());

                    Logger.d(ClassName, "id - " + dManager.getItemTotalArr().get(i).getItemId() + ", ip - " + dManager.getItemTotalArr().get(i).getConnectIP());

                }
            }
        }

        // Auto-set mode numbers items in list order from the starting ID, stored zero-based;
        // starting ID 5 with three items gives ids 4, 5 and 6.
        if(ret && !dManager.isAllConnect() && dManager.isAutoSetMode()) {

            int startIdx = Integer.valueOf(editStartingID.getText().toString());
            ArrayList<Item> totalArr = dManager.getItemTotalArr();

            for(int i=0; i<totalArr.size(); i++){
                Item item = totalArr.get(i);
                item.setItemId(startIdx-1);
                startIdx++;
            }
        }

        // Manual mode gathers IDs from the range rows, skipping the add-button row, and needs
        // exactly one distinct ID per item.
        if(ret && !dManager.isAllConnect() && idSetList != null && !dManager.isAutoSetMode()){

            String rangeStr = "";

            for(int i = 0; i < idSetList.size(); i++){

                SetIDItem item = idSetList.get(i);
                Logger.d(ClassName, "id Range - " + item.IDRange + ", " + item.isAddBt);

                if(!item.isAddBt){

                    // A range "a-b" is expanded to each number from a to b, and every ID is
                    // appended to rangeStr with a dash separator; the ranges "3-5" and "7" give
                    // "3-4-5-7".
                    if( item.IDRange.indexOf("-") > 0) {

                        String[] parserArr = item.IDRange.split("\\-");

                        int idCnt = Integer.valueOf(parserArr[0]);

                        while(idCnt <= Integer.valueOf(parserArr[1])){

                            Logger.d(ClassName, "idCnt - " + idCnt);

                            if(rangeStr.equals(""))
                                rangeStr = String.valueOf(idCnt);
                            else
                                rangeStr += "-" + String.valueOf(idCnt);

                            idCnt++;
                        }
                    }
                    else{
                        if(rangeStr.equals(""))
                            rangeStr = item.IDRange;
                        else
                            rangeStr += "-" + item.IDRange;
                    }
                }

            }

            Logger.d(ClassName, "rangeStr - " + rangeStr);

            // No range text at all makes the save fail.
            if(rangeStr.equals(""))
                ret = false;
            else {
                String[] sArr = rangeStr.split("\\-");
                ArrayList<Item> totalArr = dManager.getItemTotalArr();

                // The TreeSet drops duplicate IDs and iterates in String natural order; the number
                // of distinct IDs must then equal the number of items.
                TreeSet treeSet = new TreeSet();

                for(int i=0; i<sArr.length; i++)
                    treeSet.add(sArr[i]);

                String[] newSArr = new String[treeSet.size()];
                int idx = 0;

                Iterator it = treeSet.iterator();
                while(it.hasNext()) {
                    newSArr[idx] = it.next().toString();
                    idx++;
                }

                // Item i, in list order, gets the i-th ID from the set minus one, matching the
                // zero-based item ids. For example, IDs {3, 4, 5, 7} with four items give ids 2,
                // 3, 4 and 6.
                if (newSArr.length == totalArr.size()) {

                    for (int i = 0; i < totalArr.size(); i++) {
                        Item item = totalArr.get(i);

                        Logger.d(ClassName, "item - " + item.getItemId() + ", " + newSArr[i]);

                        item.setItemId(Integer.valueOf(newSArr[i]) - 1);
                    }
                }
                else{
                    // Too few or too many distinct IDs make the save fail.
                    ret = false;
                }
            }
        }

        if(ret)
            return true;
        else
            return false;


    }

    /**
     * Detects the soft keyboard from how much of the root view's height the visible window frame
     * no longer covers, and reports only changes in that state.
     */
    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        final View parentView = view;
        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private final int defaultKeyboardHeightDP = 100;
            // The threshold is 100dp, plus 48dp from Lollipop on, and is converted to pixels on
            // each pass.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            private final Rect rect = new Rect();

            private boolean alreadyOpen;

            @Override
            public void onGlobalLayout() {
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);

                // Example: at density 2 on Lollipop the threshold is 148dp = 296px; a 1920px root
                // with a 1200px visible frame leaves 720px, so the keyboard counts as shown.
                boolean isShown = (parentView.getRootView().getHeight() - (rect.bottom-rect.top)) >= estimatedKeyboardHeight;

                // Saves the ID-range rows to DataManager on every layout pass, before the early
                // return.
                dManager.setCopyItemIDArr(idSetList);

                // Reports only when the state differs from the last pass; alreadyOpen starts
                // false, so the first report comes when the keyboard is first detected.
                if (isShown == alreadyOpen) {
                    return;
                }
                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onVisibilityChanged(isShown);
            }
        });
    }

    /**
     * Runs each time the keyboard opens or closes. In rs232 mode it applies the global IP to all
     * items again; in both modes it clamps the starting ID and normalizes the text of each created
     * range row through checkIDRange.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        Logger.d(ClassName,"===== onVisibilityChanged =====");

        if(cable_rs232.isChecked())
            overwriteList();
        else if(cable_rj45.isChecked())
            ;

        checkStartingID();

        for(int i=0; i < addListView.getAdapter().getCount(); i++) {

            if(addListView.getChildAt(i) != null ) {
                EditText et = (EditText) addListView.getChildAt(i).findViewById(R.id.et_id_range);

                if (et != null){
                    // setText fires the row's CustomSetIDWatcher, so the normalized text is stored
                    // back into its SetIDItem.
                    et.setText(checkIDRange(et.getText().toString()));
                }
            }
        }
    }


    /**
     * Adapter for the ID-range rows. Each row has a range field with a remove button, plus an add
     * button, and the SetIDItem's isAddBt flag decides which part is visible.
     */
    private class IDSettingAdapter extends ArrayAdapter {

        private int mResource;
        private ArrayList<SetIDItem> list;

        public IDSettingAdapter(Context context, int resource, ArrayList<SetIDItem> _list) {

            super(context, resource, _list);
            mResource = resource;
            list = _list;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Logger.d(ClassName, ">>getView<< " + position);

            // first check to see if the view is null. if so, we have to inflate it.
            // to inflate it basically means to render, or show, the view.
            LinearLayout itemView;

            // New rows wrap the inflated layout in a LinearLayout; recycled rows are reused as
            // they are, so every field and listener below is bound again.
            if (convertView == null) {
                itemView = new LinearLayout(getContext());

                LayoutInflater  vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(mResource, itemView, true);

            } else {
                itemView = (LinearLayout) convertView;
            }

            final Button addBt = (Button) itemView.findViewById(R.id.bt_add_ID);
            final Button removeBt = (Button) itemView.findViewById(R.id.bt_remove_range);

            LinearLayout setIDLayout = (LinearLayout) itemView.findViewById(R.id.ll_set_id);

            final EditText idEdit = (EditText) itemView.findViewById(R.id.et_id_range);

            if(list.get(position).isAddBt) {
                setIDLayout.setVisibility(GONE);
                addBt.setVisibility(View.VISIBLE);
            }
            else {
                setIDLayout.setVisibility(View.VISIBLE);
                addBt.setVisibility(GONE);
            }

            // Auto-set mode greys and disables the row's controls, matching setAutoSetIDLayout.
            if(dManager.isAutoSetMode()) {
                idEdit.setEnabled(false);
                idEdit.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
                addBt.setEnabled(false);
                addBt.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
                removeBt.setEnabled(false);
                removeBt.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
            }
            else {

                idEdit.setEnabled(true);
                idEdit.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
                addBt.setEnabled(true);
                addBt.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
                removeBt.setEnabled(true);
                removeBt.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
            }

            // The watcher is kept in the tag so a recycled row can detach it; otherwise the field
            // would keep writing into the SetIDItem of its previous position.
            CustomSetIDWatcher oldWatcher = (CustomSetIDWatcher) idEdit.getTag();

            if (oldWatcher != null) {

                idEdit.removeTextChangedListener(oldWatcher);
            }

            CustomSetIDWatcher newWatcher = new CustomSetIDWatcher(list.get(position));

            idEdit.setTag(newWatcher);

            idEdit.addTextChangedListener(newWatcher);

            //Add SoftKeyboard event to edit texts
            idEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {

                    // Losing focus normalizes the text with checkIDRange; in either case the rows
                    // are then saved to DataManager.
                    if(hasFocus) {


                        idEdit.setSelection(idEdit.getText().length());
                        showSoftInput(idEdit);
                    }
                    else{

                        String txt = checkIDRange(idEdit.getText().toString());

                        idEdit.setText(txt);
                    }

                    dManager.setCopyItemIDArr(idSetList);
                }
            });


            // Set after the new watcher is attached, so the watcher simply writes the same text
            // back into this row's item.
            idEdit.setText(list.get(position).IDRange);

            addBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SetIDItem iItem =   new SetIDItem("",false);
                    // Inserts before the last element so the add-button row stays at the end.
                    list.add(list.size() - 1, iItem);

                    idSettingAdapter.notifyDataSetChanged();

                    dManager.setCopyItemIDArr(idSetList);
                }
            });

            removeBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Removes by the position captured when this row was bound;
                    // notifyDataSetChanged binds the rows again, so their captured positions are
                    // refreshed.
                    list.remove(position);

                    idSettingAdapter.notifyDataSetChanged();

                    dManager.setCopyItemIDArr(idSetList);
                }
            });

            return itemView;

        }

    }

    /**
     * Adapter for the per-item rows over DataManager's item array; each row has an ID spinner and
     * four IP octet fields bound to its Item.
     */
    private class ItemAdapter extends ArrayAdapter {

        private int mResource;
        private ArrayList<Item> list;
        private Context mContext;

        public ItemAdapter(Context context, int resource, ArrayList<Item> _list) {

            super(context, resource, _list);
            mResource = resource;
            list = _list;
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Logger.d(ClassName, ">>getView<< " + position);

            // Copied so the spinner listener can reach the row's position, since that listener's
            // own position parameter is the spinner entry.
            final int parentPosition = position;
            // first check to see if the view is null. if so, we have to inflate it.
            // to inflate it basically means to render, or show, the view.
            LinearLayout itemView;

            if (convertView == null) {
                itemView = new LinearLayout(getContext());

                LayoutInflater  vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi.inflate(mResource, itemView, true);

            } else {
                itemView = (LinearLayout) convertView;
            }

            // Without an item array, the row is returned without binding.
            if(dManager.getItemTotalArr() == null)
                return itemView;

            final Item item = dManager.getItemTotalArr().get(position);

            Logger.d(ClassName, ">>getItemId<< " + item.getItemId());
            Logger.d(ClassName, ">>getConnectIP<< " + item.getConnectIP());

            Spinner spinner = (Spinner) itemView.findViewById(R.id.spinner);

            // Limit the height of the spinner's drop-down popup
            try {
                // Reads Spinner's private mPopup field by reflection to cap the drop-down height
                // at 800 pixels. If the field is absent or is not a ListPopupWindow, the exception
                // is printed and the popup keeps its default height.
                Field popup = Spinner.class.getDeclaredField("mPopup");
                popup.setAccessible(true);

                ListPopupWindow popupWindow = (ListPopupWindow) popup.get(spinner);
                popupWindow.setHeight(800);
            } catch (Exception e) {
                e.printStackTrace();
            }

            final EditText editText_1 = (EditText) itemView.findViewById(R.id.ValueEditText_1);
            final EditText editText_2 = (EditText) itemView.findViewById(R.id.ValueEditText_2);
            final EditText editText_3 = (EditText) itemView.findViewById(R.id.ValueEditText_3);
            final EditText editText_4 = (EditText) itemView.findViewById(R.id.ValueEditText_4);

            // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from switching to the full-screen extract
            // editor; it is set on the first three fields.
            editText_1.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            editText_2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            editText_3.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            // The IP fields are editable only in all-connect mode.
            if(!dManager.isAllConnect()) {

                editText_1.setEnabled(false);
                editText_1.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
                editText_2.setEnabled(false);
                editText_2.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
                editText_3.setEnabled(false);
                editText_3.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
                editText_4.setEnabled(false);
                editText_4.setTextColor(getResources().getColor(R.color.colorIndicatorDefault));
            }
            else{
                editText_1.setEnabled(true);
                editText_1.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
                editText_2.setEnabled(true);
                editText_2.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
                editText_3.setEnabled(true);
                editText_3.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
                editText_4.setEnabled(true);
                editText_4.setTextColor(getResources().getColor(R.color.colorBaseBlueText));
            }

            // The spinner position is the zero-based item id and is set before the listener is
            // attached. The listener reads the chosen entry's text and subtracts one, so the two
            // agree when the entry at position p reads p plus one.
            spinner.setSelection(item.getItemId(), false);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id){

                    int selectedId = Integer.parseInt(parent.getItemAtPosition(position).toString()) - 1;

                    boolean overlap = false;
                    int overlapId = 0;

                    // Looks for the first item already using the chosen id.
                    for(int i = 0; i < dManager.getItemTotalArr().size(); i++){

                        Logger.d(ClassName, "onItemSelected ::: selectedId - " + (selectedId + 1) + ", getItemId - " + (dManager.getItemTotalArr().get(i).getItemId() + 1));
                        if( (dManager.getItemTotalArr().get(i).getItemId() + 1) == ( selectedId + 1) ) {

                            overlap = true;
                            overlapId = i;
                            break;
                        }
                    }

                    // Swap IDs with the item that already uses the selected ID
                    if(overlap){
                        Logger.d(ClassName, "///// overlapId - " + overlapId + " Adapter getItemId - " + listView.getAdapter().getItemId(overlapId) + ", prentPosition getId - " + dManager.getItemTotalArr().get(parentPosition).getItemId());

                        // The swap keeps ids unique. If row 0 has id 0 and the item at index 3 has
                        // id 5, choosing "6" on row 0 gives index 3 id 0 and row 0 id 5. When the
                        // match is the row's own item, its id stays the same.
                        dManager.getItemTotalArr().get(overlapId).setItemId(dManager.getItemTotalArr().get(parentPosition).getItemId());
                        dManager.getItemTotalArr().get(parentPosition).setItemId(selectedId);
                    }
                    else
                        dManager.getItemTotalArr().get(parentPosition).setItemId(selectedId);

                    // Redraws so the other row's spinner shows its new id.
                    itemAdapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });



            // Recycled rows carry the previous position's watchers in their tags; detaching them
            // stops edits from reaching the old Item.
            CustomWatcher oldWatcher_1 = (CustomWatcher) editText_1.getTag();
            CustomWatcher oldWatcher_2 = (CustomWatcher) editText_2.getTag();
            CustomWatcher oldWatcher_3 = (CustomWatcher) editText_3.getTag();
            CustomWatcher oldWatcher_4 = (CustomWatcher) editText_4.getTag();

            if (oldWatcher_1 != null) {
                editText_1.removeTextChangedListener(oldWatcher_1);
            }

            if (oldWatcher_2 != null) {
                editText_2.removeTextChangedListener(oldWatcher_2);
            }

            if (oldWatcher_3 != null) {
                editText_3.removeTextChangedListener(oldWatcher_3);
            }

            if (oldWatcher_4 != null) {
                editText_4.removeTextChangedListener(oldWatcher_4);
            }

            // Each watcher updates one octet, index 0 to 3, of this row's Item.
            CustomWatcher newWatcher_1 = new CustomWatcher(item, editText_1, 0);
            CustomWatcher newWatcher_2 = new CustomWatcher(item, editText_2, 1);
            CustomWatcher newWatcher_3 = new CustomWatcher(item, editText_3, 2);
            CustomWatcher newWatcher_4 = new CustomWatcher(item, editText_4, 3);

            editText_1.setTag(newWatcher_1);
            editText_1.addTextChangedListener(newWatcher_1);

            editText_2.setTag(newWatcher_2);
            editText_2.addTextChangedListener(newWatcher_2);

            editText_3.setTag(newWatcher_3);
            editText_3.addTextChangedListener(newWatcher_3);

            editText_4.setTag(newWatcher_4);
            editText_4.addTextChangedListener(newWatcher_4);



            //--------------- SET IP LIST----------------//
            //--------------------------------------------------------//

            EditText[] edList = new EditText[]{
                    editText_1,
                    editText_2,
                    editText_3,
                    editText_4
            };

            // The same listener goes on all four fields and checks which one holds focus. When
            // focus moves from one field to the next, the field just left is clamped to 255 and
            // the cursor goes to the end of the new one.
            for(EditText editText : edList){
                editText.setOnFocusChangeListener(new OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean b) {

                        if(editText_1.hasFocus()) {
                            editText_1.setSelection(editText_1.getText().length());
                            showSoftInput(editText_1);

                        }
                        if(!editText_1.hasFocus() && editText_2.hasFocus()) {

                            if (editText_1.length() != 0 && !editText_1.getText().toString().equals(" ")) {

                                if (Integer.parseInt(editText_1.getText().toString()) > 255) {
                                    editText_1.setText(String.format("%d", 255));
                                }
                            }
                            editText_2.setSelection(editText_2.getText().length());
                        }
                        else if(!editText_2.hasFocus() && editText_3.hasFocus()) {

                            if (editText_2.length() != 0 && !editText_2.getText().toString().equals(" ")) {

                                if (Integer.parseInt(editText_2.getText().toString()) > 255) {
                                    editText_2.setText(String.format("%d", 255));
                                }
                            }
                            editText_3.setSelection(editText_3.getText().length());
                        }
                        else if(!editText_3.hasFocus() && editText_4.hasFocus()) {

                            if (editText_3.length() != 0 && !editText_3.getText().toString().equals(" ")) {

                                if (Integer.parseInt(editText_3.getText().toString()) > 255) {
                                    editText_3.setText(String.format("%d", 255));
                                }
                            }
                            editText_4.setSelection(editText_4.getText().length());
                        }
                    }
                });

            }

            // The global IP fields fill this row when its item has no IP yet.
            String ip_1 = String.valueOf(editIP_1.getText());
            String ip_2 = String.valueOf(editIP_2.getText());
            String ip_3 = String.valueOf(editIP_3.getText());
            String ip_4 = String.valueOf(editIP_4.getText());


            // An item without an IP, empty or a single space, takes the global fields, and their
            // dotted join is stored as its IP.
            if(item.getConnectIP().equals("") || item.getConnectIP().equals(" ") ) {

                editText_1.setText(ip_1);
                editText_2.setText(ip_2);
                editText_3.setText(ip_3);
                editText_4.setText(ip_4);

                item.setConnectIP(ip_1 + "." + ip_2 + "." + ip_3 + "." + ip_4);
            }
            else {

                String getIp = String.valueOf(item.getConnectIP());
                String[] getIPArr = getIp.split("\\.");
                String[] tempArr = {"", "", "", ""};

                for (int i=0; i < getIPArr.length; i++)
                    tempArr[i] = getIPArr[i];

                if(getIp.length() > 0) {
                    editText_1.setText(tempArr[0].equals(" ") ? ip_1 : tempArr[0]);
                    editText_2.setText(tempArr[1].equals(" ") ? ip_2 :tempArr[1]);
                    editText_3.setText(tempArr[2].equals(" ") ? ip_3 :tempArr[2]);
                    editText_4.setText(tempArr[3].equals(" ") ? ip_4 :tempArr[3]);
                }
            }




            return itemView;
        }
    }

    /**
     * Keeps one octet of an Item's IP in step with its edit text.
     */
    private class CustomWatcher implements TextWatcher {

        private EditText etView, text1, text2, text3, text4;
        /**
         * Index of the octet this field owns, 0 to 3.
         */
        private int idx;

        private Item item;

        private CustomWatcher(Item item, EditText editText, int index) {
            this.item = item;
            etView = editText;
            idx = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Values above 255 are reset to 255; that setText re-enters this method, and the outer
            // call then reads the clamped text.
            if (etView != null && !etView.getText().toString().equals("") && !etView.getText().toString().equals(" ")) {

                if (Integer.parseInt(etView.getText().toString()) > 255) {
                    etView.setText(String.format("%d", 255));
                }
            }

            String[] splitArr = item.getConnectIP().split("\\.");

            // Fewer than four parts, as with an empty IP, restarts from four single-space
            // placeholders.
            if (splitArr.length < 4) {
                splitArr = new String[]{" ", " ", " ", " "};
            }

            if (etView != null) {
                String n = etView.getText().toString();

                if (n.equals(""))
                    n = " ";


                splitArr[idx] = n;
            }

            String sumIP = splitArr[0];

            for (int j = 1; j < splitArr.length; j++) {

                sumIP += "." + splitArr[j];

            }
            Logger.d(ClassName, ">> sumIP " + sumIP);

            // Writes straight into the shared Item, so saveConnectInfo sees the edit without any
            // further step.
            item.setConnectIP(sumIP);
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Copies every change of a range field into its SetIDItem, so idSetList holds the text the
     * rows show; saveConnectInfo reads IDRange from there.
     */
    private class CustomSetIDWatcher implements TextWatcher {

        private SetIDItem item;

        private CustomSetIDWatcher(SetIDItem item) {
            this.item = item;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            item.IDRange = s.toString();

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * One range row: IDRange is the user's text, such as "3-5" or "7", and isAddBt marks the
     * trailing row that only shows the add button and is skipped when saving.
     */
    private class SetIDItem {

        public boolean isAddBt = false;
        public String IDRange;

        public SetIDItem(String iRange , boolean _isAddBt){
            IDRange = iRange;
            isAddBt = _isAddBt;
        }
    }

    /**
     * Gives the view focus, then asks for the soft keyboard with SHOW_IMPLICIT.
     */
    public void showSoftInput(View view) {

        Logger.d(ClassName,">>>>>>>>>>>>>>>>>>>>>>>>>>"+" showSoftInput");

        view.requestFocus();
        mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

    }
}
