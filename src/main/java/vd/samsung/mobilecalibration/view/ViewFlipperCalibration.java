/*
 * Calibration screen that shows camera frames and a progress line and toggles a full-screen mode.
 * Construction inflates the layout, registers the view with the DataManager singleton and fills in
 * the guide text. viewResume takes the bottom-bar Handler from DataManager and resets full screen
 * and margins for the current orientation. On first use it also gets the CalibrationProcess
 * singleton, hands it onMessageHandler and starts it. viewPause pauses the process and restores
 * the normal layout, and the process reports back through onMessageHandler.
 */
package vd.samsung.mobilecalibration.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vd.samsung.mobilecalibration.R;
import vd.samsung.mobilecalibration.control.CalibrationProcess;
import vd.samsung.mobilecalibration.control.DataManager;
import vd.samsung.mobilecalibration.control.ViewFliperInterface;
import vd.samsung.mobilecalibration.util.Logger;

import static vd.samsung.mobilecalibration.Constants.Handler_Calibration_Complet;
import static vd.samsung.mobilecalibration.Constants.Handler_Calibration_Ready;
import static vd.samsung.mobilecalibration.Constants.Handler_Calibration_SUCCESS;
import static vd.samsung.mobilecalibration.Constants.Handler_Camera_Capture;

public class ViewFlipperCalibration extends ConstraintLayout implements ViewFliperInterface{
    private String ClassName = "ViewFlipperCalibration";
   private ImageView mCameraImageView;

    private LinearLayout ll_port_calibration;
    private DataManager dManager;


    private Context mContext;
    private View currentV;
    /**
     * Set only when a completion message carries the success code, and cleared again by viewPause.
     */
    private boolean isCalibrationComplet=false;
    private int captureStep =0;
    private TextView progress_text;
    private TextView tvCalibMain;
    private LinearLayout fullScreenParent;
    private TextView fullscreenBtn;
    /**
     * Flipped by the full-screen button and forced back to false by viewResume.
     */
    private boolean isFullScreen= false;
    /**
     * Created lazily in viewResume, so onMessageHandler is handed to the process only once for
     * this view.
     */
    private CalibrationProcess mCProcess;

    /**
     * Bottom-bar handler taken from DataManager in viewResume. The full-screen click calls it
     * without a null check, so viewResume must have set it before the button is pressed; it
     * receives 0 on entering full screen and 1 on leaving.
     */
    private Handler setBottomOnlyButton ;

    public ViewFlipperCalibration(Context context) {
        super(context);
        initView(context);
    }

    public ViewFlipperCalibration(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public ViewFlipperCalibration(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @SuppressLint("HandlerLeak")
    private final Handler onMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Logger.d(ClassName,"onMessageHandler");
            switch(msg.what) {
                case Handler_Calibration_Complet:
                    Logger.d(ClassName, "Handler_Calibration_Complet " + dManager.mCalibrationActivityHandler);
                    // Forwards by calling handleMessage directly, so the activity handler runs at
                    // once on this thread with the same Message rather than a queued copy.
                    if (dManager.mCalibrationActivityHandler != null)
                        dManager.mCalibrationActivityHandler.handleMessage(msg);

                    // msg.obj must hold an Integer for this unboxing cast; only the success code
                    // marks the calibration complete.
                    int result = (int) msg.obj;
                    if (result == Handler_Calibration_SUCCESS)
                        isCalibrationComplet = true;

                    break;
                // Codes 10 and 11 have no handling of their own and are forwarded exactly like the
                // ready state.
                case 10:
                case 11:
                case Handler_Calibration_Ready:{
                    if (dManager.mCalibrationActivityHandler != null)
                        dManager.mCalibrationActivityHandler.handleMessage(msg);
                }
                break;
                case Handler_Camera_Capture: {
                    // 이미지 변경
                    Bundle bundle = msg.getData();
                    updateImage(bundle);
                }
                break;
            }
        }
    };

    private void initView(Context context) {
        Logger.d(ClassName,"initView + ");
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and then added, so the layout becomes a child of this
        // ConstraintLayout.
        currentV = inflater.inflate(R.layout.viewflipper_calibration, this, false);
        addView(currentV);

        dManager = DataManager.getInstance();

        dManager.setCalibrationViewListener(this);

        mCameraImageView = (ImageView) findViewById(R.id.cameraImageView);
        ll_port_calibration = (LinearLayout) findViewById(R.id.ll_port_calibration);
        progress_text = (TextView) findViewById(R.id.progress_textview);
        tvCalibMain = (TextView)currentV.findViewById(R.id.tv_guide_msg_port);
        fullScreenParent =(LinearLayout) currentV.findViewById(R.id.ll_fullscreen);
        fullscreenBtn = (TextView)findViewById(R.id.tv_fullscreen);
        fullscreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering full screen sets the window flag, selects the button with a white tint,
                // zeroes the margins and disables the calibration area. Leaving restores the
                // orientation-specific margins and the black tint.
                if(!isFullScreen)
                {
                    Logger.d(ClassName,"::::::::::: Full Screen true::::::::::::");
                    isFullScreen = true;
                    changeStatus(true);
                    fullscreenBtn.setSelected(true);
                    fullscreenBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorWhite)));

                    if(tvCalibMain != null)
                    {
                        // The guide text is hidden only in portrait.
                        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            tvCalibMain.setVisibility(View.GONE);
                        }
                    }

                    // Both orientations get zero margins in full screen, so the calibration area
                    // fills its constraints.
                    if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ll_port_calibration.getLayoutParams();
                        params.setMarginStart(0);
                        params.topMargin = dpToPx(0);
                        params.setMarginEnd(0);
                        params.bottomMargin = dpToPx(0);

                        ll_port_calibration.setLayoutParams(params);
                    }else{
                        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ll_port_calibration.getLayoutParams();
                        params.setMarginStart(0);
                        params.topMargin = dpToPx(0);
                        params.setMarginEnd(0);
                        params.bottomMargin = dpToPx(0);

                        ll_port_calibration.setLayoutParams(params);
                    }
                    ll_port_calibration.setEnabled(false);

                    Message message = new Message();
                    message.what = 0;
                    setBottomOnlyButton.handleMessage(message);
                }else{
                    Logger.d(ClassName,"::::::::::: Full Screen false::::::::::::");
                    isFullScreen = false;
                    changeStatus(false);
                    fullscreenBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBlack)));
                    fullscreenBtn.setSelected(false);

                    if(tvCalibMain != null)
                    {
                        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            tvCalibMain.setVisibility(View.VISIBLE);
                        }
                    }
                    // Normal margins differ by orientation, given as left, top, right and bottom:
                    // portrait uses 16, 12, 16 and 61 dp, and landscape uses 37, 10, 26 and 10 dp.
                    // viewResume and viewPause repeat the same values.
                    if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    {
                        ConstraintLayout.LayoutParams  params = (ConstraintLayout.LayoutParams ) ll_port_calibration.getLayoutParams();
                        params.leftMargin = dpToPx(16);
                        params.topMargin = dpToPx(12);
                        params.rightMargin = dpToPx(16);
                        params.bottomMargin = dpToPx(61);

                        ll_port_calibration.setLayoutParams(params);
                    }else{
                        ConstraintLayout.LayoutParams  params = (ConstraintLayout.LayoutParams ) ll_port_calibration.getLayoutParams();
                        params.leftMargin = dpToPx(37);
                        params.topMargin = dpToPx(10);
                        params.rightMargin = dpToPx(26);
                        params.bottomMargin = dpToPx(10);

                        ll_port_calibration.setLayoutParams(params);
                    }
                    ll_port_calibration.setEnabled(true);
                    Message message = new Message();
                    message.what = 1;
                    setBottomOnlyButton.handleMessage(message);
                }
            }
        });

        // Shows the grid size as soon as the view is built; viewResume sets it again on each
        // resume.
        setMainText();


        Logger.d(ClassName,"initView -");
    }

    private void updateImage(Bundle bundle) {
        // Expects a Bitmap under the key image; a missing key yields null, which clears the image
        // view.
        final Bitmap image = bundle.getParcelable("image");
        mCameraImageView.setImageBitmap(image);

        int state = bundle.getInt("state");

        RelativeLayout proCal = (RelativeLayout)findViewById(R.id.tv_progressing);

        // State 0 hides the progress overlay, and 1 to 5 show it with a matching message. Any
        // other nonzero value shows the overlay but leaves the previous text in place.
        if (state == 0) {
            proCal.setVisibility(View.INVISIBLE);
        } else {
            proCal.setVisibility(View.VISIBLE);

            CalibrationProcess cp = CalibrationProcess.getInstance();

            //read
            if(state == 1)
            {
                // retryCnt is shown plus one, so the first attempt, with retryCnt 0, reads as 1.
                progress_text.setText(getResources().getString(R.string.progressing_calbration_read)+" "+(cp.retryCnt+1));
            } else if(state == 2) {
                progress_text.setText(getResources().getString(R.string.progressing_calbration_write)+" "+(cp.retryCnt+1));
            } else if(state == 3) {
                progress_text.setText(getResources().getString(R.string.complet_calbration));
            } else if(state == 4) {
                progress_text.setText(getResources().getString(R.string.initial_calbration));
            }else if(state == 5) {
                progress_text.setText(getResources().getString(R.string.calcurating_calbration)+" "+(cp.retryCnt+1));
            }
        }
    }

    private void setMainText(){

        if(tvCalibMain != null)
        {
            // For row 3 and column 4, the text is the guide string followed by " 3*4".
            String inText = getResources().getString(R.string.calibration_text1)+" "+dManager.getRow()+"*"+dManager.getColumn();
            Logger.d(ClassName,"setMainText  inText -"+inText);
            tvCalibMain.setText(inText);
        }

    }
    @Override
    public void viewResume() {
        Logger.d(ClassName,":::::::viewResume::::::");

        // Only the first non-null handler is kept; a handler that DataManager returns later is not
        // picked up.
        if(dManager.getLayoutMainBottomHandler() != null && setBottomOnlyButton == null)
            setBottomOnlyButton = dManager.getLayoutMainBottomHandler();

        if(tvCalibMain != null)
        {
            if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                tvCalibMain.setVisibility(View.VISIBLE);
            }
        }

        if(fullscreenBtn != null)
        {
            fullscreenBtn.setVisibility(View.VISIBLE);

            fullscreenBtn.setSelected(false);
            // Resume always starts outside full screen and clears the window flag, so the tint
            // branch below picks black.
            isFullScreen = false;
            changeStatus(false);

            if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                ConstraintLayout.LayoutParams  params = (ConstraintLayout.LayoutParams ) ll_port_calibration.getLayoutParams();
                params.leftMargin = dpToPx(16);
                params.topMargin = dpToPx(12);
                params.rightMargin = dpToPx(16);
                params.bottomMargin = dpToPx(61);

                ll_port_calibration.setLayoutParams(params);
            }else{
                ConstraintLayout.LayoutParams  params = (ConstraintLayout.LayoutParams ) ll_port_calibration.getLayoutParams();
                params.leftMargin = dpToPx(37);
                params.topMargin = dpToPx(10);
                params.rightMargin = dpToPx(26);
                params.bottomMargin = dpToPx(10);

                ll_port_calibration.setLayoutParams(params);
            }
            ll_port_calibration.setEnabled(true);

        }

        if(isFullScreen)
        {
            fullscreenBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorWhite)));
        }else{
            fullscreenBtn.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBlack)));
        }

        setMainText();

        // The process and its handler are set up once, while onStart runs on every resume.
        if(mCProcess == null)
        {
            mCProcess = CalibrationProcess.getInstance(mContext);
            mCProcess.setCalibrationViewHandler(onMessageHandler);
        }

        mCProcess.onStart();
    }

    @Override
    public void viewPause() {
        Logger.d(ClassName,":::::::viewPause::::::");

        if(mCProcess != null)
            mCProcess.onPause();

        // Completion is forgotten on pause, so the next resume starts as not complete.
        isCalibrationComplet = false;
        if(tvCalibMain != null)
        {
            if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                tvCalibMain.setVisibility(View.VISIBLE);
            }
        }

        if(fullscreenBtn != null)
        {
            // The button is hidden while paused; isFullScreen keeps its value until the next
            // viewResume resets it.
            fullscreenBtn.setVisibility(View.GONE);

            changeStatus(false);
        }

        // The layout is restored only once a bottom handler was obtained in viewResume. The bottom
        // bar then gets code 1, the same as when leaving full screen.
        if(setBottomOnlyButton != null)
        {
            if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                ConstraintLayout.LayoutParams  params = (ConstraintLayout.LayoutParams ) ll_port_calibration.getLayoutParams();
                params.leftMargin = dpToPx(16);
                params.topMargin = dpToPx(12);
                params.rightMargin = dpToPx(16);
                params.bottomMargin = dpToPx(61);

                ll_port_calibration.setLayoutParams(params);
            }else{
                ConstraintLayout.LayoutParams  params = (ConstraintLayout.LayoutParams ) ll_port_calibration.getLayoutParams();
                params.leftMargin = dpToPx(37);
                params.topMargin = dpToPx(10);
                params.rightMargin = dpToPx(26);
                params.bottomMargin = dpToPx(10);

                ll_port_calibration.setLayoutParams(params);
            }

            ll_port_calibration.setEnabled(true);

            Message message = new Message();
            message.what = 1;
            setBottomOnlyButton.handleMessage(message);
        }
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by the horizontal physical dpi over the 160 baseline rather than by the density
        // bucket. With xdpi 480, 16 dp gives round(16 × 3) = 48 px.
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    private void changeStatus(boolean fullScreen) {
        // The cast requires the view to be built with an Activity context. FLAG_FULLSCREEN hides
        // the status bar for the whole window, not just this view.
        if (fullScreen) {

            ((Activity) getContext()).getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            ((Activity) getContext()).getWindow()
                    .clearFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
