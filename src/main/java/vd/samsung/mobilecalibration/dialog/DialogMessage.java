/*
 * Shows a message dialog that cannot be cancelled, whose text and OK action the caller supplies
 * through setText and setOkBt.
 */
package vd.samsung.mobilecalibration.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import vd.samsung.mobilecalibration.R;

public class DialogMessage extends Dialog {

    Context thisContext;
    private int contentId;

    private int popupId = 0;

    public DialogMessage(@NonNull Context context) {
        super(context);
        thisContext = context;
        popupId = 0;
    }

    public DialogMessage(@NonNull Context context, int popupId) {
        super(context);
        thisContext = context;
        this.popupId = popupId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connection layout is inflated only for the default popupId (zero or negative); a
        // positive popupId leaves the content unset here.
        if(popupId <= 0){
            setContentView(R.layout.viewflipper_connection_popup);
        }

        // With cancel off, neither back nor an outside touch closes the dialog, so the listener
        // given to setOkBt is what has to dismiss it.
        this.setCancelable(false);
    }

    /**
     * Both setters look views up in the layout set by onCreate, so they have to be called after
     * the dialog has been shown.
     */
    public void setOkBt(final View.OnClickListener listener){
        TextView btnOK = (TextView)findViewById(R.id.unconnected_popup_ok);
        btnOK.setOnClickListener(listener);
    }

    public void setText(String txt){
        TextView tv = (TextView) findViewById(R.id.dialog_message_txt);
        tv.setText(txt);
    }
}
