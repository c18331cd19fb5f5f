/*
 * A connection settings panel that inflates a layout with four IP-octet fields and a port field
 * and keeps the shared DataManager singleton in step with them. On construction it reads the saved
 * "IP" and "PORT" strings from the "appData" preferences, applies non-empty ones to DataManager,
 * then wires listeners and fills the fields from those saved values. Octets are clamped and
 * rejoined into one IP string when a field loses focus, while the port is pushed after every text
 * change. Gaining focus on any field shows the soft keyboard and puts the cursor at the end of the
 * text.
 */
package vd.samsung.mobilecalibration.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.ViewFliperInterface;
import vd.samsung.mobilecalibration.util.Logger;

public class ViewFlipperConnection extends ConstraintLayout implements ViewFliperInterface {

    private String ClassName = "ViewFlipperConnection";
    private Context thisContext;

    private View currentV;

    private DataManager dManager;
    private EditText etIPAdd, etPort;
    private EditText etIPAddInput1, etIPAddInput2, etIPAddInput3, etIPAddInput4;
    private SharedPreferences appData;
    private String ipPrefer, portPrefer;
    InputMethodManager mgr;


    public ViewFlipperConnection(Context context) {
        super(context);
        thisContext = context;
        Logger.d(ClassName, "ViewFlipperConnection");
        initView();
    }

    public ViewFlipperConnection(Context context, AttributeSet attrs) {
        super(context, attrs);
        thisContext = context;
        Logger.d(ClassName, "ViewFlipperConnection atts");
        initView();
    }

    public ViewFlipperConnection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        thisContext = context;
        Logger.d(ClassName, "ViewFlipperConnection atts defStyle");
        initView();
    }

    private void initView() {
        Logger.d(ClassName, "initView + ");
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching so the root gets layout params from this ConstraintLayout,
        // then attached explicitly by addView on the next line.
        currentV = inflater.inflate(R.layout.viewflipper_connect, this, false);
        addView(currentV);
        Logger.d(ClassName, "initView -");

        //get data manager
        dManager = DataManager.getInstance();
        // Registers this panel with the singleton; the same DataManager instance also receives the
        // IP and port set below.
        dManager.setConnectionViewListener(this);

        mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        etIPAddInput1 = (EditText) currentV.findViewById(R.id.et_ip_address_1);
        etIPAddInput2 = (EditText) currentV.findViewById(R.id.et_ip_address_2);
        etIPAddInput3 = (EditText) currentV.findViewById(R.id.et_ip_address_3);
        etIPAddInput4 = (EditText) currentV.findViewById(R.id.et_ip_address_4);

        // Preferences hold IP and port as strings, and an empty string stands for no saved value.
        appData = thisContext.getSharedPreferences("appData", Context.MODE_PRIVATE);
        ipPrefer = appData.getString("IP", "");
        portPrefer = appData.getString("PORT", "");

        if(!ipPrefer.equals("")) dManager.setConnectIP(ipPrefer);
        // The saved port is parsed as a decimal int, and DataManager is left untouched when
        // nothing was saved.
        if(!portPrefer.equals("")) dManager.setConnectPort(Integer.parseInt(portPrefer));

        // Runs after the preferences are read because it copies ipPrefer and portPrefer into the
        // fields.
        addEventInputText();
    }

    private void addEventInputText() {
        etIPAddInput1.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    // Clamps on focus loss: "300" becomes "255", while empty, non-numeric or
                    // int-overflowing text fails isStringInteger and is left as typed.
                    if (isStringInteger(etIPAddInput1.getText().toString())
                            && Integer.parseInt(etIPAddInput1.getText().toString()) > 255)
                        etIPAddInput1.setText(String.format("%d", 255));

                    // Called after the clamp so DataManager gets the clamped text; edits are only
                    // pushed when focus leaves an octet field.
                    combineText();
                } else {
                    showSoftInput(etIPAddInput1);
                    // Moves the cursor to the end so typing appends to the existing value.
                    if (etIPAddInput1.getText().length() > 0)
                        etIPAddInput1.setSelection(etIPAddInput1.getText().length());
                }
            }
        });

        // Same clamp, combine and focus handling as the first octet.
        etIPAddInput2.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if (isStringInteger(etIPAddInput2.getText().toString())
                            && Integer.parseInt(etIPAddInput2.getText().toString()) > 255)
                        etIPAddInput2.setText(String.format("%d", 255));

                    combineText();

                } else {
                    showSoftInput(etIPAddInput2);

                    if (etIPAddInput2.getText().length() > 0)
                        etIPAddInput2.setSelection(etIPAddInput2.getText().length());
                }
            }
        });

        // Same clamp, combine and focus handling as the first octet.
        etIPAddInput3.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (isStringInteger(etIPAddInput3.getText().toString())
                            && Integer.parseInt(etIPAddInput3.getText().toString()) > 255)
                        etIPAddInput3.setText(String.format("%d", 255));

                    combineText();
                } else {
                    showSoftInput(etIPAddInput3);

                    if (etIPAddInput3.getText().length() > 0)
                        etIPAddInput3.setSelection(etIPAddInput3.getText().length());
                }
            }
        });

        // Same clamp, combine and focus handling as the first octet.
        etIPAddInput4.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (isStringInteger(etIPAddInput4.getText().toString())
                            && Integer.parseInt(etIPAddInput4.getText().toString()) > 255)
                        etIPAddInput4.setText(String.format("%d", 255));

                    combineText();
                } else {
                    showSoftInput(etIPAddInput4);

                    if (etIPAddInput4.getText().length() > 0)
                        etIPAddInput4.setSelection(etIPAddInput4.getText().length());
                }
            }
        });

        etPort = (EditText) currentV.findViewById(R.id.et_port_number);

        // Added before the port field is filled from preferences, so that fill also passes through
        // this watcher and sets DataManager's port.
        etPort.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable etEditable) {

                Logger.d(ClassName, "afterTextChanged + Editable:" + etEditable + " length:" + etEditable.length());
                int nport;
                if (etEditable.length() != 0) {
                    // The whole field text is parsed, for example "8080" gives port 8080.
                    nport = Integer.parseInt(String.valueOf(etEditable));
                    Logger.d(ClassName, "afterTextChanged + nport:" + nport);
                    dManager.setConnectPort(nport);
                } else {
                    // An empty field sets the port to 0.
                    dManager.setConnectPort(0);
                }
            }
        });

        etPort.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Nothing happens on focus loss because the watcher has already pushed every
                // change.
                if (hasFocus) {
                    showSoftInput(etPort);
                    if (etPort.getText().length() > 0)
                        etPort.setSelection(etPort.getText().length());
                }
            }
        });

        //Set IP address on form
        Logger.d(ClassName, "getShred IP " + ipPrefer);
        String getIp = String.valueOf(ipPrefer);
        String[] getIPArr = getIp.split("\\.");
        String[] tempArr = {"","","",""};
        for (int i=0; i < getIPArr.length; i++) {
            tempArr[i] = getIPArr[i];
        }
        // The fields are filled only when an IP was saved; otherwise they keep the layout's text.
        if (getIp.length() > 0) {
            etIPAddInput1.setText(tempArr[0]);
            etIPAddInput2.setText(tempArr[1]);
            etIPAddInput3.setText(tempArr[2]);
            etIPAddInput4.setText(tempArr[3]);
        }

        //Set Port number on form
        etPort.setText(String.valueOf(portPrefer));

    }

    public String getCurrentClass() {
        return ClassName;
    }

    /**
     * Refreshes only the cached strings; the fields and DataManager keep their current values.
     */
    public void viewResume() {
        ipPrefer = appData.getString("IP", "");
        portPrefer = appData.getString("PORT", "");
    }

    public void viewPause() {
    }

    private void combineText() {
        String combineIP;
        // Joins the raw field text without checks, so octets "192", "168", "" and "1" give
        // "192.168..1".
        combineIP = etIPAddInput1.getText()
                + "." + etIPAddInput2.getText()
                + "." + etIPAddInput3.getText()
                + "." + etIPAddInput4.getText();
        dManager.setConnectIP(combineIP);
    }

    /**
     * Returns true for any text Integer.parseInt accepts, such as "-1" or "+7", and false for
     * empty or out-of-range text.
     */
    private static boolean isStringInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    public void showSoftInput(View view) {
        Logger.d(ClassName, ">>>>>>>>>>>>>>>>>>>>>>>>>> showSoftInput");
        // Focus is requested first so the input method has a focused view to attach the keyboard
        // to; SHOW_IMPLICIT asks for it without forcing it.
        view.requestFocus();
        mgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

}
