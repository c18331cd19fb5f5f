/*
 * Collects a PIN for one item in a dialog and writes it into DataManager's full item list when OK
 * is pressed. onCreate fills the ID label and pre-fills any PIN already stored on the item passed
 * to the constructor. onClick either closes on cancel or, on OK, copies the typed PIN into items,
 * marks them secure, and synchronously calls the caller's Handler with message code 1 before
 * dismissing.
 */
package vd.samsung.mobilecalibration.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.Item;

/**
 * PIN 번호 입력 다이얼로그.
 */
public class DialogInputPin extends Dialog implements View.OnClickListener {
    private String ClassName = "DialogInputPin";
    private Context thisContext;
    private ArrayList<Item> tempArray;
    private Item mItem;
    private DataManager dManager;
    private Handler lister;

    private TextView tvId;
    private EditText etPIN;

    private TextView btnOK;
    private TextView btnCancel;

    /**
     * Keeps the item whose PIN is edited and the Handler to notify when a PIN is confirmed; the
     * views are looked up later, in onCreate.
     */
    public DialogInputPin(Context context,  Item sItem, Handler pinInputEvent) {
        super(context);
        thisContext = context;
        this.mItem = sItem;
        lister = pinInputEvent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewflipper_popup_input_pin);
        dManager = DataManager.getInstance();

        btnOK = (TextView)findViewById(R.id.input_pin_popup_bottom_btn_ok);
        btnOK.setOnClickListener(this);
        btnCancel = (TextView)findViewById(R.id.input_pin_popup_bottom_btn_cancel);
        btnCancel.setOnClickListener(this);

        tvId = (TextView)findViewById(R.id.pin_row_tv_id);
        etPIN = (EditText)findViewById(R.id.pin_row_ValueEditText_1);
        // Item IDs are zero-based, so the label shows them one-based, e.g. ID 0 appears as "ID 1".
        tvId.setText("ID " + (mItem.getItemId()+1));

        // An empty stored PIN leaves the field blank instead of writing an empty string into it.
        if(!mItem.getPinNumber().equals("")) {
            etPIN.setText(mItem.getPinNumber());
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.input_pin_popup_bottom_btn_cancel:
                dismiss();
                break;
            case R.id.input_pin_popup_bottom_btn_ok:
                String pinNum = String.valueOf(etPIN.getText());

                // When not all are connected, the condition is true for every item, so every item
                // gets the same PIN. When all are connected, only the item with this dialog's ID
                // is updated.
                for (int i = 0; i < dManager.getItemTotalArr().size(); i++) {
                    Item item = dManager.getItemTotalArr().get(i);

                    if (!dManager.isAllConnect() || item.getItemId() == mItem.getItemId()) {
                        item.setPinNumber(pinNum);
                        item.setSecureItem(true);
                    }
                }

                Message msg = new Message();
                msg.what = 1;
                // handleMessage is called directly, so the receiver runs on this click's thread
                // before dismiss, not through the message queue.
                lister.handleMessage(msg);
                dismiss();
                break;
        }
    }
}
