/*
 * Shows the final "all done" screen with a looping circle animation and two buttons. One restarts
 * calibration from a reset state through BaseActivity.resetCalibrationIntent, and the other exits
 * through appFinish(false). The back key also exits through appFinish(false), after a confirmation
 * dialog. Layout depends on the rotation that BaseActivity.onCreate stored in the shared
 * DataManager.
 */
package vd.samsung.mobilecalibration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import vd.samsung.mobilecalibration.util.Logger;

public class AllDoneActivity extends BaseActivity {
    private final static String TAG = "AllDoneActivity";
    private Button moreBtn = null;
    private Button doneBtn = null;
    private LinearLayout linearLayoutBottom = null;
    private AnimationDrawable frameAnimation;
    private Context context = null;
    private ProgressDialog asyncDialog;

    /**
     * super.onCreate must run first, because it sets dManager and records currentRotation, which
     * the layout choice below reads.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_alldone);
        linearLayoutBottom = (LinearLayout) findViewById(R.id.bottomLayout);
        moreBtn= (Button) findViewById(R.id.moreCalBtn);
        doneBtn= (Button) findViewById(R.id.doneBtn);

        // Portrait (ROTATION_0) gets the taller bottom bar (dp68); every other rotation gets dp47.
        // The height is fixed once, at creation.
        if (dManager.currentRotation == Surface.ROTATION_0)
            linearLayoutBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.dp68)));
        else
            linearLayoutBottom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.dp47)));

        setButton();

        // onCreate already runs on the UI thread, so this posts nothing to another thread; the
        // animation starts during creation.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startCircleAnimation();
            }
        });

        asyncDialog = new ProgressDialog(this,R.style.progressSpinerTheme);

        asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        asyncDialog.setCanceledOnTouchOutside(false);
        asyncDialog.setCancelable(false);
    }

    private void startCircleAnimation() {
        final ImageView doneCircles = (ImageView) findViewById(R.id.doneCircles);
        // The background must be set to the animation resource before getBackground() is cast to
        // AnimationDrawable; otherwise the cast fails.
        doneCircles.setBackgroundResource(R.drawable.all_done_circle_animation);
        frameAnimation = (AnimationDrawable) doneCircles.getBackground();
        frameAnimation.start();
    }


    private void setButton() {
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls caliProcess.allReset(), sets the step to 3, and clears the stored
                // reference items before the calibration activity for the current mode restarts.
                resetCalibrationIntent(context);
            }
        });
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With false, a PC-mode run exits at once. PC-less mode past step 1 first turns
                // the pattern display off and exits when the device replies.
                appFinish(false);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.finish_popup_ment)
                            .setPositiveButton(R.string.matrix_popup_bottom_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    appFinish(false);
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
