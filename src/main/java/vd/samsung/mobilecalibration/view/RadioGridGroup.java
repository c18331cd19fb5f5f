/*
 * Keeps at most one RadioButton checked across the rows of a TableLayout, which a RadioGroup
 * cannot do because it sees only its direct children. Each row added through addView has its
 * RadioButtons wired to a click handler, and that handler unchecks every other RadioButton in
 * every row. The group stores no checked id; the buttons' own checked flags are the only state.
 */
package vd.samsung.mobilecalibration.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;

/**
 * A TableLayout whose RadioButtons, nested in TableRows, are checked one at a time.
 * Each button keeps its own id and OnCheckedChangeListener.
 */
public class RadioGridGroup extends TableLayout {

    public RadioGridGroup(Context context) {
        super(context);
    }

    public RadioGridGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Only RadioButtons already in the row when the row is added get the handler, and the scan
        // goes one level deep. A button added to a row afterwards, or nested deeper, is never
        // unchecked by its neighbours.
        if (child instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) child;
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof RadioButton) {
                    // This replaces any click listener the button had. Its OnCheckedChangeListener
                    // stays, so code that listens for checks still hears the unchecking done
                    // below.
                    row.getChildAt(i).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uncheckOthers(v);
                        }
                    });
                }
            }
        }
    }

    /**
     * The clicked button has already checked itself by the time onClick runs, so this only has to
     * clear the rest. Children that are not ViewGroups, and views in a row that are not
     * RadioButtons, are skipped.
     */
    private void uncheckOthers(View checked) {
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                View v = row.getChildAt(j);
                if (v != checked && v instanceof RadioButton) {
                    ((RadioButton) v).setChecked(false);
                }
            }
        }
    }
}
