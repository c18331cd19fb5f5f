/*
 * The phone's back camera, which Robolectric has not: install() registers one back-facing camera
 * (JPEG output sizes, exposure and sensitivity ranges, focus distances, anti-banding modes) with
 * the CameraManager, and each capture request is answered with one JPEG frame in the ImageReader
 * it targets. The frame is the picture named by the system property camera.picture (default
 * stubs/camera/wall.jpg: a 2x2 wall where CoreDataProcess.SetLocation expects it in a 1920x1080
 * frame, one cell darker and bluer), scaled to the reader's size and brightened or darkened with
 * the request's exposure time against NOMINAL, the exposure the picture stands for.
 * The shadows below do this; src/test/resources/robolectric.properties registers them, with
 * Robolectric's plain ShadowImageReader (whose surface takes the frames: the native graphics
 * mode's reader only takes RGBA buffers), for the start and all tests.
 */
package standin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class Camera {

    /** The exposure time (ns) at which a frame shows the picture as it is: 1/60 s. */
    public static final long NOMINAL = 16666667;
    /** The exposure time (ns) of the last capture. */
    public static volatile long exposure;

    private static Bitmap picture;
    private static final Map<Surface, CaptureRequest> requests = new ConcurrentHashMap<>();

    /** Reads the picture and registers the back camera "0". */
    public static void install() throws IOException {
        byte[] jpeg = Files.readAllBytes(Paths.get(System.getProperty("camera.picture", "stubs/camera/wall.jpg")));
        picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, new Size(4032, 2268)) // HAL_PIXEL_FORMAT_BLOB: how JPEG is kept
                .addOutputSize(0x21, new Size(1920, 1080))
                .addOutputSize(0x21, new Size(1280, 720)).build());
        c.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(100000L, 100000000L));
        c.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(50, 3200));
        c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        c.set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.2f);
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, new int[]{
                CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_OFF, CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_50HZ,
                CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_60HZ, CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_AUTO});
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /**
     * The picture at this exposure time, width x height, as a JPEG of this quality. The light is in
     * proportion to the exposure time; the pixels, gamma-encoded (2.2) as a camera's JPEG, go with
     * its 1/2.2th power.
     */
    private static byte[] frame(int width, int height, long exposureNs, int quality) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float k = (float) Math.pow((double) exposureNs / NOMINAL, 1 / 2.2);
        ColorMatrix scale = new ColorMatrix();
        scale.setScale(k, k, k, 1);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(scale));
        new Canvas(frame).drawBitmap(picture, null, new Rect(0, 0, width, height), paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /** A capture makes one image available in each ImageReader it targets (Robolectric's own only returns). */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        /**
         * The callback and handler are ignored, so no CaptureCallback method is ever called, and 1
         * is returned for every capture. On Android the callback hears of each capture, and each
         * call returns its own sequence id.
         */
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            exposure = request.get(CaptureRequest.SENSOR_EXPOSURE_TIME);
            for (Surface surface : request.getTargets()) {
                requests.put(surface, request);
                // Robolectric's reader surface: posting a canvas makes one image available to the listener
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
            return 1;
        }
    }

    /** The image's one plane holds the frame for the capture that made it available. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class SurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Image image;
        private Image.Plane[] planes;

        /**
         * The one plane always holds a JPEG at the reader's size, whatever format the reader was
         * made with. Android fills the plane in the reader's own format.
         */
        @Implementation
        protected Image.Plane[] getPlanes() {
            if (planes == null) {
                ImageReader reader = ReflectionHelpers.getField(image, "this$0");
                CaptureRequest request = requests.remove(reader.getSurface());
                ByteBuffer buffer = ByteBuffer.wrap(frame(reader.getWidth(), reader.getHeight(),
                        request.get(CaptureRequest.SENSOR_EXPOSURE_TIME), request.get(CaptureRequest.JPEG_QUALITY)));
                planes = new Image.Plane[]{new Image.Plane() {
                    public int getRowStride() { return 0; }
                    public int getPixelStride() { return 0; }
                    public ByteBuffer getBuffer() { return buffer; }
                }};
            }
            return planes;
        }
    }

    /** A session made with a null handler calls back on the caller's looper, as on Android. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }
}
