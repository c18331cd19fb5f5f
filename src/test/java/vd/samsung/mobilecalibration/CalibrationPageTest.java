package vd.samsung.mobilecalibration;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Camera;
import standin.Host;
import vd.samsung.mobilecalibration.control.DataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalibrationPageTest {

    /**
     * Running both before and after each test gives every test, and whatever runs next, an app
     * with no state left over.
     */
    @Before
    @After
    public void freshApp() {
        PcLessWizard.freshApp();
    }

    @Test
    public void theCameraFramesShowAndTheExposureLoopSettles() throws Exception {
        Camera.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DataManager.getInstance().setPCMode(false);
        // Setting step 5 directly skips the wizard, which this test has no need for.
        DataManager.getInstance().setCurrentStep(5);
        CalibrationPCLessActivity page = Host.launch(CalibrationPCLessActivity.class, null);

        // Each frame shows with the progress overlay ("Preparing calibration") until the wall is measured.
        ImageView camera = page.findViewById(R.id.cameraImageView);
        View preparing = page.findViewById(R.id.tv_progressing);
        // A 30 s wall-clock deadline, polled every 100 ms while the looper runs.
        long end = System.currentTimeMillis() + 30000;
        // A null drawable means no frame has arrived yet. A visible overlay means frames arrive
        // but the wall is not measured yet.
        while (camera.getDrawable() == null || preparing.getVisibility() == View.VISIBLE) {
            assertTrue("the wall is not measured in time", System.currentTimeMillis() < end);
            Host.idle();
            Host.sleep(100);
        }
        Bitmap frame = ((BitmapDrawable) camera.getDrawable()).getBitmap();
        // The frame keeps the camera's full 1920 x 1080 size rather than being scaled to the view.
        assertEquals(1920, frame.getWidth());
        assertEquals(1080, frame.getHeight());
        // the grid is drawn in the colour of measured cells, on the wall's left edge
        assertEquals(Color.parseColor("#5cdc55"), frame.getPixel(173, 540));
        // Adjust brought the wall to luminance 162, then Adjust2 set the exposure to its step, 1/60 s
        assertEquals(16666667L, Camera.exposure);
    }
}
