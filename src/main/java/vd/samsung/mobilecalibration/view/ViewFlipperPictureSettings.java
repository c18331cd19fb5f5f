/*
 * Inflates a picture-settings form into this layout and keeps it in step with the shared
 * DataManager singleton. Two radio buttons pick standard-ID mode or target mode, and setCalMode
 * stores the choice. The mode decides whether the standard-ID labels or the six numeric fields are
 * enabled. Each field is cleaned and clamped by checkText, then written back to DataManager.
 * checkText runs on forward focus moves, on Done in the last field, on background touches and on
 * each keyboard show or hide. Typing a Kelvin value recomputes chromaticity x and y, and the
 * standard-ID dialog reports back through the changeStandardID handler.
 */
package vd.samsung.mobilecalibration.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.ViewFliperInterface;
import vd.samsung.mobilecalibration.dialog.DialogStandardIDSetting;
import vd.samsung.mobilecalibration.util.Logger;
import vd.samsung.mobilecalibration.util.OnKeyboardVisibilityListener;

/**
 * Acts as its own click listener for the two row layouts and as its own keyboard-visibility
 * listener, which initView registers through setKeyboardVisibilityListener(this).
 */
public class ViewFlipperPictureSettings extends ConstraintLayout implements ViewFliperInterface, View.OnClickListener, OnKeyboardVisibilityListener {

    private String ClassName = "ViewFlipperPictureSettings";

    /**
     * Kept for the input-method lookups in the focus and touch listeners and as the owner context
     * of the standard-ID dialog.
     */
    private Context thisContext;

    LinearLayout layoutStandardID, layoutTargetSetting, layoutInput;

    TextView tvStandardId, tvTarget, tvStandardIdTitle;
    RadioButton cbStandard, cbTarget;
    EditText etLuminence, etMaxDeltaE, etMaxIteration, etColorK, etColorX, etColorY;

    private DataManager dManager;
    private DialogStandardIDSetting dialogStandardIDSetting;

    View view;

    /**
     * True in standard-ID mode and false in target mode, mirroring cbStandard; it is the value
     * passed to setCalMode, and dialogStandardIDShow only shows the dialog while it is true.
     */
    boolean checked_standard;

    /**
     * Each constructor stores the context before initView, because listeners created there read
     * thisContext.
     */
    public ViewFlipperPictureSettings(Context context) {
        super(context);
        thisContext = context;
        initView();
    }

    public ViewFlipperPictureSettings(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        thisContext = context;
        initView();
    }

    public ViewFlipperPictureSettings(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        thisContext = context;
        initView();
    }


    /**
     * Wires every widget and listener; it casts the context to Activity to reach the window's
     * content view, so a non-Activity context throws ClassCastException.
     */
    private void initView() {
        Logger.d(ClassName, "initView + ");

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching and then added explicitly; the inflated root is kept in view
        // because setKeyboardVisibilityListener observes its layout.
        view = li.inflate(R.layout.viewflipper_picturesettings, this, false);

        Activity parent = (Activity) getContext();

        addView(view);

        dManager = DataManager.getInstance();
        // Hands this view to DataManager as the picture-view listener, so the singleton holds a
        // reference to it.
        dManager.setPictureViewListener(this);
        setKeyboardVisibilityListener(this);

        layoutStandardID = (LinearLayout) findViewById(R.id.pictureSettings_ll_standardID);
        layoutStandardID.setOnClickListener(this);
        layoutTargetSetting = (LinearLayout) findViewById(R.id.pictureSettings_ll_targetSettings);
        layoutTargetSetting.setOnClickListener(this);

        tvStandardId = (TextView) findViewById(R.id.pictureSettings_tv_standardId);
        // The stored ID is zero-based and shown plus one, so a default ID of 0 reads "1".
        tvStandardId.setText(String.valueOf(dManager.getDefaultId() + 1));

        tvTarget = (TextView) findViewById(R.id.pictureSettings_tv_target);
        tvStandardIdTitle = (TextView) findViewById(R.id.pictureSettings_tv_standardId_title);

        cbTarget = (RadioButton) findViewById(R.id.pictureSettings_cb_target);
        // Radio states come from the stored cal mode: true checks the standard button and false
        // checks the target button.
        cbTarget.setChecked(!dManager.isCalMode());
        cbTarget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedType(v);
            }
        });


        cbStandard = (RadioButton) findViewById(R.id.pictureSettings_cb_standard);
        cbStandard.setChecked(dManager.isCalMode());
        cbStandard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                checkedType(v);
            }
        });

        layoutInput = (LinearLayout) findViewById(R.id.pictureSettings_ll_input);

        etLuminence = (EditText) findViewById(R.id.pictureSettings_et_luminence);


        etMaxDeltaE = (EditText) findViewById(R.id.pictureSettings_et_maxDeltaE);

        etMaxIteration = (EditText) findViewById(R.id.pictureSettings_et_maxIteration);

        etColorK = (EditText) findViewById(R.id.pictureSettings_et_colorTemperature_K);

        etColorX = (EditText) findViewById(R.id.pictureSettings_et_colorTemperature_X);

        etColorY = (EditText) findViewById(R.id.pictureSettings_et_colorTemperature_Y);

        // Sets the same enable pattern as checkedTypeCheck but does not call setCalMode, since the
        // mode was just read from DataManager.
        if(cbTarget.isChecked()) {
            checked_standard = false;
            tvStandardId.setEnabled(false);
            tvStandardIdTitle.setEnabled(false);
            tvTarget.setEnabled(true);
            layoutInput.setEnabled(true);
            etLuminence.setEnabled(true);
            etMaxDeltaE.setEnabled(true);
            etMaxIteration.setEnabled(true);
            etColorK.setEnabled(true);
            etColorX.setEnabled(true);
            etColorY.setEnabled(true);

        } else {
            checked_standard = true;
            tvStandardId.setEnabled(true);
            tvStandardIdTitle.setEnabled(true);
            tvTarget.setEnabled(false);
            layoutInput.setEnabled(false);
            etLuminence.setEnabled(false);
            etMaxDeltaE.setEnabled(false);
            etMaxIteration.setEnabled(false);
            etColorK.setEnabled(false);
            etColorX.setEnabled(false);
            etColorY.setEnabled(false);
        }

        // Filled before the TextWatcher on etColorK is registered further down, so setting K here
        // does not overwrite the stored X and Y with computed values.
        etLuminence.setText(String.format("%d",dManager.getLuminence()));
        etMaxDeltaE.setText(String.format("%.1f",dManager.getMaxE()));
        etMaxIteration.setText(String.format("%d",dManager.getMaxIteration()));
        etColorK.setText(String.format("%d",dManager.getColorTemperature()));
        etColorX.setText(String.format("%.4f", dManager.getColorTemperatureX()));
        etColorY.setText(String.format("%.4f", dManager.getColorTemperatureY()));


        // Lets the same focus and editor-action handling be registered on all six fields in two
        // loops.
        final EditText edList[] = {etLuminence, etMaxDeltaE, etMaxIteration, etColorK, etColorX, etColorY};


        for(EditText editText: edList) {
            // On gaining focus a field selects its whole text and asks for the soft keyboard. The
            // pair checks below run on both gain and loss events.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Only the forward order luminance, delta E, iteration, K, X, Y is covered.
                    // The test looks at which field now holds focus, so reaching etMaxDeltaE from
                    // any field checks etLuminence. Moving back to an earlier field checks
                    // nothing, and etColorY is left to Done or a touch.
                    if(view.hasFocus()) {
                        if(view == etLuminence) {
                            etLuminence.setSelectAllOnFocus(true);
                            etLuminence.selectAll();
                            InputMethodManager psMgr = (InputMethodManager) thisContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            psMgr.showSoftInput(etLuminence, InputMethodManager.SHOW_IMPLICIT);
                        } else if(view == etMaxDeltaE) {
                            etMaxDeltaE.setSelectAllOnFocus(true);
                            etMaxDeltaE.selectAll();
                            InputMethodManager psMgr = (InputMethodManager) thisContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            psMgr.showSoftInput(etMaxDeltaE, InputMethodManager.SHOW_IMPLICIT);
                        } else if(view == etMaxIteration) {
                            etMaxIteration.setSelectAllOnFocus(true);
                            etMaxIteration.selectAll();
                            InputMethodManager psMgr = (InputMethodManager) thisContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            psMgr.showSoftInput(etMaxIteration, InputMethodManager.SHOW_IMPLICIT);
                        } else if(view == etColorK) {
                            etColorK.setSelectAllOnFocus(true);
                            etColorK.selectAll();
                            InputMethodManager psMgr = (InputMethodManager) thisContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            psMgr.showSoftInput(etColorK, InputMethodManager.SHOW_IMPLICIT);
                        } else if(view == etColorX) {
                            etColorX.setSelectAllOnFocus(true);
                            etColorX.selectAll();
                            InputMethodManager psMgr = (InputMethodManager) thisContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            psMgr.showSoftInput(etColorX, InputMethodManager.SHOW_IMPLICIT);
                        } else if(view == etColorY) {
                            etColorY.setSelectAllOnFocus(true);
                            etColorY.selectAll();
                            InputMethodManager psMgr = (InputMethodManager) thisContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            psMgr.showSoftInput(etColorY, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }

                    // validate the previous field once focus has moved on to the next one
                    if(!etLuminence.hasFocus() && etMaxDeltaE.hasFocus()) {
                        checkText(etLuminence);
                    } else if(!etMaxDeltaE.hasFocus() && etMaxIteration.hasFocus()) {
                        checkText(etMaxDeltaE);
                    } else if(!etMaxIteration.hasFocus() && etColorK.hasFocus()) {
                        checkText(etMaxIteration);
                    } else if(!etColorK.hasFocus() && etColorX.hasFocus()) {
                        checkText(etColorK);
                    } else if(!etColorX.hasFocus() && etColorY.hasFocus()) {
                        checkText(etColorX);
                    }

                }
            });
        }


        for(EditText editText: edList) {
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Each NEXT action sets the forward target to the following field. Returning
                    // false at the end lets the framework perform its default NEXT move to that
                    // id.
                    if (view == etLuminence && actionId == EditorInfo.IME_ACTION_NEXT) {
                        etLuminence.setNextFocusForwardId(R.id.pictureSettings_et_maxDeltaE);

                    } else if (view == etMaxDeltaE && actionId == EditorInfo.IME_ACTION_NEXT) {
                        etMaxDeltaE.setNextFocusForwardId(R.id.pictureSettings_et_maxIteration);

                    } else if (view == etMaxIteration && actionId == EditorInfo.IME_ACTION_NEXT) {
                        etMaxIteration.setNextFocusForwardId(R.id.pictureSettings_et_colorTemperature_K);

                    } else if (view == etColorK && actionId == EditorInfo.IME_ACTION_NEXT) {
                        etColorK.setNextFocusForwardId(R.id.pictureSettings_et_colorTemperature_X);

                    } else if (view == etColorX && actionId == EditorInfo.IME_ACTION_NEXT) {
                        etColorX.setNextFocusForwardId(R.id.pictureSettings_et_colorTemperature_Y);

                    }
                    // Only the last field validates on Done. The false return still lets the
                    // default Done handling run.
                    if (view == etColorY && actionId == EditorInfo.IME_ACTION_DONE) {
                        checkText(etColorY);
                    }
                    return false;
                }
            });
        }

        // A touch on the content view validates whichever field is focused, clears focus and hides
        // the keyboard. It fires only for touches no child consumes, such as taps on empty
        // background. It returns false so the touch is not consumed, and setting it replaces any
        // touch listener the content view had.
        View cView = parent.getWindow().getDecorView().findViewById(android.R.id.content);
        cView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(etLuminence.hasFocus()) {
                    checkText(etLuminence);
                }
                if(etMaxDeltaE.hasFocus()) {
                    checkText(etMaxDeltaE);
                }
                if(etMaxIteration.hasFocus()) {
                    checkText(etMaxIteration);
                }
                if(etColorK.hasFocus()) {
                    checkText(etColorK);
                }
                if(etColorX.hasFocus()) {
                    checkText(etColorX);
                }
                if(etColorY.hasFocus()) {
                    checkText(etColorY);
                }

                view.clearFocus();

                InputMethodManager inputMethodManager = (InputMethodManager) thisContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                return false;
            }
        });


        // Keeps K an integer and derives X and Y from it while the user types. Clamps done by
        // checkText that rewrite K also pass through here. For example an empty K set to "2800"
        // recomputes X and Y for 2800 K.
        etColorK.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // 입력하기 전에
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // 입력되는 텍스트에 변화가 있을 때

                if(etColorK.getText().toString().contains(".")) {
                    // A typed dot truncates K to its integer part, so "6500." becomes "6500" and
                    // ".5" becomes "0". The setText re-enters this watcher with the new text.
                    int index = etColorK.getText().toString().indexOf(".");
                    if(index != 0) {
                        etColorK.setText(String.format("%d",Integer.parseInt(etColorK.getText().toString().substring(0,index))));
                    } else {
                        etColorK.setText(String.format("%d",0));
                    }
                } else {

                    if (etColorK.getText().length() != 0) {
                        // Outside 2800 to 15000, such as the partial "65" while typing 6500, X and
                        // Y keep their old text.
                        if (Integer.parseInt(etColorK.getText().toString()) >= 2800 && Integer.parseInt(etColorK.getText().toString()) <= 15000) {
                            // approximate x/y chromaticity for the color temperature in Kelvin
                            double kelvin = Integer.parseInt(etColorK.getText().toString());
                            // Worked example for 6500 K: the three terms give -0.0110, 0.0499 and
                            // 0.0343, plus 0.2404, so x is about 0.3135. The cubic then gives y
                            // about 0.3237. At 2800 K and 15000 K, x comes out near 0.4508 and
                            // 0.2637, the same bounds checkText uses for X.
                            double x = (-3.0258469 * Math.pow(10,9)) / Math.pow(kelvin,3) + (2.1070379 * Math.pow(10,6)) / Math.pow(kelvin,2) + (0.2226347 * Math.pow(10,3)) / (kelvin) + 0.24039;
                            double y = 3.081758 * Math.pow(x,3) - 5.8733867 * Math.pow(x,2) + 3.75112997 *(x) - 0.37001483;

                            etColorX.setText(String.format("%.4f",x));
                            etColorY.setText(String.format("%.4f",y));


                        }
                    } else {
                        // Clearing K zeroes both chromaticity fields. Their later validation by
                        // checkText lifts "0" to the X and Y minimums.
                        etColorX.setText(String.format("%d",0));
                        etColorY.setText(String.format("%d",0));
                    }
                }

            }

            public void afterTextChanged(Editable s) {
                // 입력이 끝났을 때

                if(etColorK.getText().length()!=0) {
                    // Stores K with the X/Y just computed. The comma replace is needed because
                    // String.format follows the default locale and may have written "0,3135". An
                    // X or Y the user emptied is left to checkText, which refills it.
                    dManager.setColorTemperature(Integer.parseInt(etColorK.getText().toString()));
                    if(etColorX.length()!=0)
                        dManager.setColorTemperatureX(Double.parseDouble(etColorX.getText().toString().replace(",", ".")));
                    if(etColorY.length()!=0)
                        dManager.setColorTemperatureY(Double.parseDouble(etColorY.getText().toString().replace(",", ".")));
                }
            }
        });




        Logger.d(ClassName, "initView -");
    }

    public void viewResume() {
        Logger.d(ClassName, "initView - viewResume");

        tvStandardId.setText(String.valueOf(dManager.getDefaultId() + 1));

        if(cbTarget.isChecked()) {
            checked_standard = false;
            tvStandardIdTitle.setEnabled(false);
            tvStandardId.setEnabled(false);
            tvTarget.setEnabled(true);
            layoutInput.setEnabled(true);
            etLuminence.setEnabled(true);
            etMaxDeltaE.setEnabled(true);
            etMaxIteration.setEnabled(true);
            etColorK.setEnabled(true);
            etColorX.setEnabled(true);
            etColorY.setEnabled(true);

        } else {
            checked_standard = true;
            tvStandardIdTitle.setEnabled(true);
            tvStandardId.setEnabled(true);
            tvTarget.setEnabled(false);
            layoutInput.setEnabled(false);
            etLuminence.setEnabled(false);
            etMaxDeltaE.setEnabled(false);
            etMaxIteration.setEnabled(false);
            etColorK.setEnabled(false);
            etColorX.setEnabled(false);
            etColorY.setEnabled(false);
        }

    }

    public void viewPause() {

        if(dialogStandardIDSetting != null) dialogStandardIDSetting.dismiss();
    }

    /**
     * Works in two stages for the given field. First it normalizes decimal text for delta E, X and
     * Y: a leading separator resets them, and a comma becomes a dot. Then it clamps that one field
     * to its range and stores it in DataManager. Fields other than the six fall through both
     * stages untouched.
     */
    public void checkText(EditText editName) {

        Logger.d(ClassName, "checkText :: editName - " + editName);

        if(editName.getText().toString().contains(".")) {
            int index = editName.getText().toString().indexOf(".");
            int length = editName.getText().toString().length();
            // A leading dot, as in ".5", resets delta E to 0.5, X to 0.4508 and Y to 0.4097.
            // Integer fields are left for the clamp below.
            if(index <= 0) {
                if(editName == etMaxDeltaE) {
                    etMaxDeltaE.setText(String.format("%.1f",0.5));

                } else if(editName == etColorX) {
                    etColorX.setText(String.format("%.4f", 0.4508));

                } else if(editName == etColorY) {
                    etColorY.setText(String.format("%.4f", 0.4097));

                }
            } else {
                // Completes a single digit with a bare dot, so "3." becomes "3.0". Other dotted
                // text such as "0.31" is kept as typed.
                if(index == 1 && length == 2) {
                    editName.setText(String.format("%.1f", Double.parseDouble(editName.getText().toString().substring(0, index + 1))));
                }
            }

        } else if(editName.getText().toString().contains(",")) {
            int index = editName.getText().toString().indexOf(",");
            int length = editName.getText().toString().length();

            if(index <= 0){
                if(editName == etMaxDeltaE) {
                    etMaxDeltaE.setText(String.format("%.1f",0.5));

                } else if(editName == etColorX) {
                    etColorX.setText(String.format("%.4f", 0.4508));

                } else if(editName == etColorY) {
                    etColorY.setText(String.format("%.4f", 0.4097));

                }
            } else {
                // A comma not at the start is turned into a dot, so "0,3135" becomes "0.3135"
                // before the clamp parses it.
                editName.setText(editName.getText().toString().replace(",","."));
            }
        } else if(editName.getText().length() != 0) {

            // Plain digits are reformatted to the field's precision, so delta E "2" becomes "2.0"
            // and X "0" becomes "0.0000".
            if(editName == etMaxDeltaE) {
                etMaxDeltaE.setText(String.format("%.1f",Double.parseDouble(etMaxDeltaE.getText().toString())));

            } else if(editName == etColorX) {
                etColorX.setText(String.format("%.4f",Double.parseDouble(etColorX.getText().toString())));

            } else if(editName == etColorY) {
                etColorY.setText(String.format("%.4f",Double.parseDouble(etColorY.getText().toString())));

            }
        }

        if(editName==etLuminence) {

            // Luminance is kept in 100 to 1500. Empty or lower text becomes 100 and larger values
            // become 1500; for example "2000" is stored as 1500.
            if(etLuminence.getText().length() != 0 && Integer.parseInt(etLuminence.getText().toString()) >= 100) {
                if (Integer.parseInt(etLuminence.getText().toString()) <= 1500) {

                } else {
                    etLuminence.setText(String.format("%d", 1500));
                }
            } else {
                etLuminence.setText(String.format("%d", 100));
            }

            dManager.setLuminence(Integer.parseInt(etLuminence.getText().toString()));
        }

        if(editName==etMaxDeltaE) {
            // Delta E is kept in 0.5 to 4. Empty or lower becomes 0.5 and higher becomes 4.0.
            if(etMaxDeltaE.getText().length() != 0 && !(Double.parseDouble(etMaxDeltaE.getText().toString().replace(",", ".")) < 0.5)) {
                if(Double.parseDouble(etMaxDeltaE.getText().toString().replace(",", ".")) <= 4) {

                } else {
                    etMaxDeltaE.setText(String.format("%.1f", 4.00));

                }
            } else {
                etMaxDeltaE.setText(String.format("%.1f", 0.50));
            }

            dManager.setMaxE(Double.parseDouble(etMaxDeltaE.getText().toString().replace(",", ".")));
        }

        if(editName == etMaxIteration) {
            // Iteration count is kept in 1 to 8. Empty or zero becomes 1 and larger counts become
            // 8.
            if(etMaxIteration.getText().length() != 0 && Integer.parseInt(etMaxIteration.getText().toString()) >= 1){
                if(Integer.parseInt(etMaxIteration.getText().toString()) <= 8) {

                } else {
                    etMaxIteration.setText(String.format("%d", 8));

                }
            } else {
                etMaxIteration.setText(String.format("%d", 1));

            }

            dManager.setMaxIteration(Integer.parseInt(etMaxIteration.getText().toString()));
        }

        if(editName == etColorK) {
            // K is kept in 2800 to 15000, and any rewrite here triggers the K watcher, which
            // recomputes X and Y. In-range text is not rewritten, so X and Y stay as they are.
            if(etColorK.getText().length() != 0 && Integer.parseInt(etColorK.getText().toString()) >= 2800){
                if(Integer.parseInt(etColorK.getText().toString()) <= 15000) {

                } else {
                    etColorK.setText(String.format("%d", 15000));

                }
            } else {
                etColorK.setText(String.format("%d", 2800));

            }

            dManager.setColorTemperature(Integer.parseInt(etColorK.getText().toString()));
        }

        if(editName == etColorX) {
            // Unlike the other fields, an empty or too-high X is set to the upper bound 0.4508
            // while a too-low X is raised to 0.2637. For example "0,5" becomes "0.5" above and
            // then 0.4508 here.
            if(etColorX.getText().length()!=0 && !(Double.parseDouble(etColorX.getText().toString().replace(",", ".")) > 0.4508)) {
                if(Double.parseDouble(etColorX.getText().toString().replace(",", ".")) < 0.2637) {
                    etColorX.setText(String.format("%.4f", 0.2637));

                }
            } else {
                etColorX.setText(String.format("%.4f", 0.4508));

            }

            dManager.setColorTemperatureX(Double.parseDouble(etColorX.getText().toString().replace(",", ".")));
        }

        if(editName == etColorY) {
            // Y follows the same rule: empty or above 0.4097 becomes 0.4097, and below 0.2672
            // becomes 0.2672. The lower bound equals the Kelvin formula's y at 15000 K.
            if(etColorY.getText().length()!=0 && !(Double.parseDouble(etColorY.getText().toString().replace(",", ".")) > 0.4097)) {
                if(Double.parseDouble(etColorY.getText().toString().replace(",", ".")) < 0.2672) {
                    etColorY.setText(String.format("%.4f", 0.2672));

                }
            } else {
                etColorY.setText(String.format("%.4f", 0.4097));

            }
            dManager.setColorTemperatureY(Double.parseDouble(etColorY.getText().toString().replace(",", ".")));
        }


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the standard-ID row switches to standard mode and opens the ID dialog.
            // Tapping the target row below only switches mode.
            case R.id.pictureSettings_ll_standardID:
                cbStandard.setChecked(true);
                cbTarget.setChecked(false);

                checkedTypeCheck();

                dialogStandardIDShow();
                break;
            case R.id.pictureSettings_ll_targetSettings:
                cbStandard.setChecked(false);
                cbTarget.setChecked(true);

                checkedTypeCheck();
                break;
        }
    }


    /**
     * A new dialog is built only when none exists or the previous one is no longer showing, which
     * avoids stacking dialogs. Both callers set checked_standard to true just before, so the show
     * happens on those paths.
     */
    private void dialogStandardIDShow() {

        if(dialogStandardIDSetting == null || (dialogStandardIDSetting != null && !dialogStandardIDSetting.isShowing())) {
            dialogStandardIDSetting = new DialogStandardIDSetting(thisContext, changeStandardID);
            if (checked_standard) {
                dialogStandardIDSetting.show();
            }
        }

    }
    /**
     * Derives the mode from cbTarget alone and stores it with setCalMode. The onClick branches set
     * both radios right before calling it.
     */
    public void checkedTypeCheck() {

        if(cbTarget.isChecked()) {

            checked_standard = false;
            tvStandardIdTitle.setEnabled(false);
            tvStandardId.setEnabled(false);
            tvTarget.setEnabled(true);
            layoutInput.setEnabled(true);
            etLuminence.setEnabled(true);
            etMaxDeltaE.setEnabled(true);
            etMaxIteration.setEnabled(true);
            etColorK.setEnabled(true);
            etColorX.setEnabled(true);
            etColorY.setEnabled(true);

            dManager.setCalMode(checked_standard);

        } else {

            checked_standard = true;
            tvStandardIdTitle.setEnabled(true);
            tvStandardId.setEnabled(true);
            tvTarget.setEnabled(false);
            layoutInput.setEnabled(false);
            etLuminence.setEnabled(false);
            etMaxDeltaE.setEnabled(false);
            etMaxIteration.setEnabled(false);
            etColorK.setEnabled(false);
            etColorX.setEnabled(false);
            etColorY.setEnabled(false);

            dManager.setCalMode(checked_standard);

        }

    }

    /**
     * Handles clicks on the radio buttons themselves, setting both buttons explicitly so exactly
     * one stays checked. Choosing standard also offers the ID dialog.
     */
    public void  checkedType(View v){
        switch(v.getId()){
            case R.id.pictureSettings_cb_standard:
                cbTarget.setChecked(false);
                cbStandard.setChecked(true);

                checked_standard = true;
                tvStandardIdTitle.setEnabled(true);
                tvStandardId.setEnabled(true);
                tvTarget.setEnabled(false);
                layoutInput.setEnabled(false);
                etLuminence.setEnabled(false);
                etMaxDeltaE.setEnabled(false);
                etMaxIteration.setEnabled(false);
                etColorK.setEnabled(false);
                etColorX.setEnabled(false);
                etColorY.setEnabled(false);

                dManager.setCalMode(checked_standard);

                dialogStandardIDShow();

                invalidate();
                break;

            case R.id.pictureSettings_cb_target:
                cbTarget.setChecked(true);
                cbStandard.setChecked(false);

                checked_standard = false;
                tvStandardIdTitle.setEnabled(false);
                tvStandardId.setEnabled(false);
                tvTarget.setEnabled(true);
                layoutInput.setEnabled(true);
                etLuminence.setEnabled(true);
                etMaxDeltaE.setEnabled(true);
                etMaxIteration.setEnabled(true);
                etColorK.setEnabled(true);
                etColorX.setEnabled(true);
                etColorY.setEnabled(true);

                dManager.setCalMode(checked_standard);

                invalidate();

                break;
        }
    }

    /**
     * Reports keyboard open or closed by comparing the root view height with the visible window
     * frame on every global layout pass of the inflated form.
     */
    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        final View parentView = view;

        parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean alreadyOpen;
            private final int defaultKeyboardHeightDP = 100;
            // Threshold is 100 dp, plus 48 dp on Lollipop and later.
            private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
            private final Rect rect = new Rect();

            @Override
            public void onGlobalLayout() {
                // the keyboard is assumed open when the visible frame shrinks by at least the estimated keyboard height
                int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
                parentView.getWindowVisibleDisplayFrame(rect);
                // Worked example at density 3: the threshold is 148 dp, or 444 px. A root of 2000
                // px with a 1200 px visible frame gives a difference of 800, so the keyboard
                // counts as shown.
                int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
                boolean isShown = heightDiff >= estimatedKeyboardHeight;

                // Only changes are reported. alreadyOpen starts false, so layouts with no keyboard
                // report nothing.
                if (isShown == alreadyOpen) {
                    return;
                }
                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onVisibilityChanged(isShown);
            }
        });

    }

    @Override
    public void onVisibilityChanged(boolean visible) {

        if(etLuminence.getText().toString().length()>0) {
            checkText(etLuminence);
        }
        if(etMaxDeltaE.getText().toString().length()>0) {
            checkText(etMaxDeltaE);
        }
        if(etMaxIteration.getText().toString().length()>0) {
            checkText(etMaxIteration);
        }
        if(etColorK.getText().toString().length()>0) {
            checkText(etColorK);
        }
        if(etColorX.getText().toString().length()>0) {
            checkText(etColorX);
        }
        if(etColorY.getText().toString().length()>0) {
            checkText(etColorY);
        }

    }




    /**
     * Called back by the standard-ID dialog; it ignores the message contents and re-reads the
     * default ID from DataManager. The no-argument Handler binds to the constructing thread's
     * Looper, so it must be created on a thread that has one, such as the UI thread.
     */
    private final Handler changeStandardID = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Logger.d(ClassName, "reloadPage + ");

            tvStandardId.setText(String.valueOf(dManager.getDefaultId() + 1));
            invalidate();
        };
    };

}
