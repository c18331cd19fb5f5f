/*
 * Shows a landscape/portrait selector whose state lives in the shared DataManager. initView
 * inflates the layout, registers this view with DataManager, wires both radio buttons to
 * checkedType and then syncs them from the stored wall type. A click writes 0 for landscape or 1
 * for portrait through setWallType, and viewResume re-reads the stored value so the buttons match
 * it again. The buttons are toggled by hand: each path checks one and clears the other.
 */
package vd.samsung.mobilecalibration.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.ViewFliperInterface;
import vd.samsung.mobilecalibration.util.Logger;

public class ViewFlipperType extends ConstraintLayout implements ViewFliperInterface {
    private String ClassName = "ViewFlipperType";

    //data
    private DataManager dManager;

    //ui
    private RadioButton radio_land;
    private RadioButton radio_port;



    public ViewFlipperType(Context context) {
        super(context);
        initView();
    }

    public ViewFlipperType(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ViewFlipperType(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Runs from every constructor. The layout is inflated with attachToRoot false and then added
     * explicitly, and the buttons are looked up only after addView, because findViewById searches
     * this layout's children.
     */
    private void initView() {
        Logger.d(ClassName,"initView + ");
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.viewflipper_type, this, false);
        addView(v);

        dManager = DataManager.getInstance();
        dManager.setTypeViewListener(this);
        Logger.d(ClassName,"initView -");

        //ui initialization
        radio_land = (RadioButton) findViewById(R.id.radio_land);
        radio_port = (RadioButton) findViewById(R.id.radio_port);

        radio_land.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedType(v);
            }
        });

        radio_port.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedType(v);
            }
        });

        setTypeCheck();

    }

    /**
     * Maps the clicked view's id to a wall type: landscape gives 0 and portrait gives 1. A view
     * with any other id matches no case and changes nothing.
     */
    public void checkedType(View v) {
        switch (v.getId()) {
            case R.id.radio_land:
                radio_land.setChecked(true);
                radio_port.setChecked(false);
                dManager.setWallType(0);
                break;
            case R.id.radio_port:
                radio_port.setChecked(true);
                radio_land.setChecked(false);
                dManager.setWallType(1);
                break;
        }
    }


    /**
     * Only 0 selects landscape; any other stored value, such as 1 or 2, checks portrait.
     */
    private void setTypeCheck() {
        if (dManager.getWallType() == 0) {
            radio_land.setChecked(true);
            radio_port.setChecked(false);
        } else {
            radio_port.setChecked(true);
            radio_land.setChecked(false);
        }
    }


    /**
     * Re-syncs the buttons with the value currently held by DataManager each time the view
     * resumes.
     */
    @Override
    public void viewResume() {
        setTypeCheck();
    }

    @Override
    public void viewPause() {

    }
}
