/*
 * Tests MCCamera's open and Close, both directly and through CalibrationProcess, with
 * Robolectric's camera shadows and the back camera that standin.Camera registers. Static singleton
 * fields are cleared around each test, so no camera or DataManager carries over between tests. The
 * CalibrationProcess tests read its private fields mcCamera, mHandlerThread and mInterHandler by
 * reflection to see whether the camera was closed and the worker stopped.
 */
package vd.samsung.mobilecalibration.control;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.Camera;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's open and close, alone and as CalibrationProcess starts and stops it for the calibration page. */
@RunWith(RobolectricTestRunner.class)
public class MCCameraTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, nulling the static instance fields so that no MCCamera
     * or DataManager from another test is reused and no open camera outlives its test.
     */
    @Before
    @After
    public void noCamera() {
        ReflectionHelpers.setStaticField(MCCamera.class, "instance", null);
        ReflectionHelpers.setStaticField(DataManager.class, "instance", null);
    }

    @Test
    public void closeReturnsBeforeAnyOpenAndAfterAnOpenThatLackedThePermission() throws Exception {
        Activity page = Robolectric.setupActivity(Activity.class);
        MCCamera camera = new MCCamera(page);
        camera.Close();
        Camera.install(); // CAMERA not granted: open asks for it
        camera.SetCameraCaptureSize(new Size(1920, 1080));
        camera.open();
        // Close runs on a daemon thread that is joined for at most 3 s, so a Close that blocks
        // fails the assertion instead of hanging the run.
        Thread close = new Thread(camera::Close);
        close.setDaemon(true);
        close.start();
        close.join(3000);
        assertFalse("Close waits for the permit that open kept", close.isAlive());
    }

    @Test
    public void aCameraThatReportsNoFocusDistancesOpensWithTheFallbackOf10() {
        // These characteristics give only the lens facing and one anti-banding mode, with no focus
        // distances, so open has to fall back to 10 for maxFocus and for minFocus.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES,
                new int[]{CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_AUTO});
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // The permission is granted before open, so open goes on to the device instead of asking
        // for it as in the first test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MCCamera camera = new MCCamera(app);
        camera.SetCameraCaptureSize(new Size(1920, 1080));
        assertTrue(camera.open());
        assertEquals(10f, camera.maxFocus, 0f);
        assertEquals(10f, camera.minFocus, 0f);
        camera.Close();
    }

    @Test
    public void stoppingWithAGrabQueuedClosesTheCameraWithoutWaitingOutTheWorker() throws Exception {
        Camera.install();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        DataManager.getInstance().setContext(app);
        CalibrationProcess process = new CalibrationProcess(app);
        process.setCalibrationViewHandler(new Handler(Looper.getMainLooper()));
        process.onStart();
        // Reads the private worker handler by reflection to fill its queue: first a 500 ms task
        // that holds the thread, then message 4 waiting behind it.
        Handler worker = ReflectionHelpers.getField(process, "mInterHandler");
        worker.post(() -> Host.sleep(500)); // the worker busy with a frame
        worker.sendEmptyMessage(4); // and a grab queued behind it
        long stop = System.currentTimeMillis();
        process.onStop();
        // Polls every 50 ms until mcCamera turns null, and fails if that takes 10 s.
        while (ReflectionHelpers.getField(process, "mcCamera") != null) {
            assertTrue("the camera is not closed", System.currentTimeMillis() - stop < 10000);
            Host.sleep(50);
        }
        assertTrue(System.currentTimeMillis() - stop < 3000); // the join of 5 s was not waited out
    }

    @Test
    public void withoutACameraServiceTheStartLeavesTheCameraClosedForTheNextStart() {
        // Removing the camera service makes the start fail. The test then expects that no camera
        // is kept and that the handler thread has ended, so that a later onStart begins from
        // scratch.
        Shadow.<ShadowContextImpl>extract(app.getBaseContext()).removeSystemService(Context.CAMERA_SERVICE);
        CalibrationProcess process = new CalibrationProcess(app);
        process.setCalibrationViewHandler(new Handler(Looper.getMainLooper()));
        process.onStart();
        assertNull(ReflectionHelpers.getField(process, "mcCamera"));
        assertFalse(((HandlerThread) ReflectionHelpers.getField(process, "mHandlerThread")).isAlive());
    }
}
