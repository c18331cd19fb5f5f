/*
 * Takes single still frames from the back-facing camera through camera2 and hands each one to a
 * caller's callback as a mutable ARGB_8888 bitmap. SetCameraCaptureSize must run before open,
 * because open sizes the ImageReader from mCaptureSize. open takes the open/close permit, starts a
 * handler thread, creates a one-image JPEG reader and asks for the device; onOpened builds a
 * session on the reader surface, and onConfigured marks the camera READY. GrabBitmap then sends
 * one manual-exposure request, and the reader listener decodes the frame on the handler thread.
 * Close tears everything down, using the same semaphore and the monitor mCameraGrabLock that guard
 * open and image delivery.
 */
package vd.samsung.mobilecalibration.control;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Range;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import vd.samsung.mobilecalibration.util.Logger;

public class MCCamera {

	private String TAG = " MCCamera";
	/**
	 * Created on the first getInstance call with that call's context; later calls return the same
	 * object and ignore their argument.
	 */
	private static MCCamera instance = null;
	private Context mContext;
	private CameraManager mCManager;
	/**
	 * OPENING is set by open, READY by onConfigured, CLOSED by the constructor, Close and
	 * onDisconnected, and ERROR by onError; GrabBitmap proceeds only in READY.
	 */
	public Camera_State mCameraState;
	private GrabImageAvailable mCallbackImageAvailabe;
	/**
	 * Empty after construction, open and Close, Catching while a grab is pending, ImageReady after
	 * delivery, and Error when the request could not be sent; a failed decode leaves it at
	 * Catching.
	 */
	private Capture_state mCaputre_state ;
	/**
	 * Used both for the reader and for the size lookup; the listener decodes plane 0 with
	 * BitmapFactory, which relies on the data being compressed JPEG.
	 */
	private int mImageFormat = ImageFormat.JPEG;
	private Handler backgroundHandler;
	private HandlerThread backgroundThread;
	private ImageReader mImageReader;
	private CameraDevice mCameraDevice;
	private CameraCaptureSession mCaptureSession;
	private Size mCaptureSize;
	/**
	 * Shared by caller threads and the background thread, it guards the callback, the capture
	 * state and the session and reader teardown.
	 */
	private final Object mCameraGrabLock = new Object();
	/**
	 * Sensitivity sent with each capture; it stays 0 until SetISO is called.
	 */
	private int mISO;
	/**
	 * Runs on the background handler thread. On success the capture state becomes ImageReady, the
	 * callback is invoked and the method returns; notify is reached only when decoding throws or
	 * the copy is null.
	 */
	private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			synchronized (mCameraGrabLock) {
				Image mImage = null;
				try{
					// The reader holds at most one image, so each image must be closed before the
					// next can be acquired, also when decoding fails.
					mImage = reader.acquireNextImage();
					ByteBuffer buffer = mImage.getPlanes()[0].getBuffer();
					byte[] data = new byte[buffer.capacity()];
					buffer.get(data);
					Bitmap source =  BitmapFactory.decodeByteArray(data, 0, data.length );
					// The decoded bitmap is copied into a mutable ARGB_8888 bitmap; copy can
					// return null, which the next check handles.
					Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
					mImage.close();
					if (bitmap != null) {
						mCaputre_state = Capture_state.ImageReady;
						mCallbackImageAvailabe.onImageAvailable(bitmap);
						return;
					}
				}catch (Exception e){
					Logger.d("ImageFormatConverter" , "decodeByteArray exception, " + e.getMessage());
					if (mImage != null) mImage.close();
				}
				// Wakes one thread waiting on mCameraGrabLock, if there is one.
				mCameraGrabLock.notify();
			}
		}
	};

	
	/**
	 * Orders sizes by pixel count, multiplying in long so large sizes cannot overflow int; for
	 * example, 4000x3000 (12,000,000) against 1920x1080 (2,073,600) gives 1.
	 */
	static class CompareSizesByArea implements Comparator<Size> {
		@Override
		public int compare(Size lhs, Size rhs) {
			return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
					(long) rhs.getWidth() * rhs.getHeight());
		}
	}
	
	/**
	 * Its callbacks run on backgroundHandler, and each of them releases the permit that open took.
	 */
	private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

		@Override
		public void onOpened(CameraDevice camera) {
			Logger.d(TAG, "onOpened");
			mCameraOpenCloseLock.release();
			mCameraDevice = camera;
			// The session is configured asynchronously, so the state stays OPENING until
			// onConfigured runs.
			createCameraCaptureSession();

		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			Logger.d(TAG, "onDisconnected");
			mCameraOpenCloseLock.release();
			camera.close();
			mCameraDevice = null;
			mCameraState = Camera_State.CLOSED;
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			Logger.d(TAG, "onError");
			mCameraOpenCloseLock.release();
			camera.close();
			mCameraDevice = null;
			mCameraState = Camera_State.ERROR;
		}
	};
	/**
	 * One permit, held from open until a device callback arrives (or until open finds that it
	 * cannot ask for the device), and held by Close while it tears down.
	 */
	private Semaphore mCameraOpenCloseLock = new Semaphore(1);
	private byte mJpegQuality = 98; 
	/**
	 * Both ranges start as (0,0) and are replaced in open from the camera characteristics; before
	 * that, SetExposureTime(t) stores max(0, min(0, t)) = 0. A null range, which comes from an
	 * access error or a missing key, makes the setters store values without clamping.
	 */
	private Range mAERange = new Range(0L, 0L);
	private Range mISORange = new Range(0, 0);
	private long mAETime = 0L ;
	/**
	 * Filled by setBandingSupport during open; isSupportBanding reads it, so open must come first.
	 */
	private int[] bandingMode;
	public float minFocus, maxFocus;
	/**
	 * mAESetD is the mode that open applies; mAESet is the mode SetExposureMode last stored.
	 */
	public  int mAESetD = 5;
	public  int mAESet = 5;
	
	public enum  Camera_State{
		OPENING,
		READY,
		CLOSED,
		ERROR
	}
	
	public enum  Capture_state{
		Catching,
		Empty,
		Error,
		ImageReady
	}
	
	public Camera_State getCameraState(){
		return mCameraState; 
	}

	public Capture_state GetCaptureState(){
		return mCaputre_state; 
	}
	
	public interface GrabImageAvailable{
		public  void onImageAvailable(Bitmap bitmap);
	}
	
	public MCCamera(Context context){
		mContext = context;
		mCManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);
		mCameraState = Camera_State.CLOSED;
		mCaputre_state = Capture_state.Empty;
	}
	
	public static MCCamera getInstance(Context context) {
		if (instance == null) {
			instance = new MCCamera(context);
		}
		return instance;
	}


	//background thread
	private void startBackgroundThread() {
		backgroundThread = new HandlerThread("CameraBackground");
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
	}
	
	/**
	 * The reader surface is the only output. A null handler sends the session callbacks to the
	 * calling thread's looper, which here is the background thread because onOpened calls this.
	 * onConfigureFailed leaves the state at OPENING.
	 */
	private void createCameraCaptureSession() {
		try {
			mCameraDevice.createCaptureSession(Arrays.asList(mImageReader.getSurface()),
					new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
							Logger.d(TAG, "Configuration Failed");
						}

						@Override
						public void onConfigured(CameraCaptureSession session) {
								// The device may have been cleared by Close, onError or
								// onDisconnected while the session was being configured; the
								// session is then not recorded.
								if (null == mCameraDevice) {
								return;
							}

							mCaptureSession = session;
							mCameraState = Camera_State.READY;
						}
					}, null);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
	
	private void stopBackgroundThread() {
		// Nothing to stop before the first open has started the thread.
		if (backgroundThread == null) return;
		try {
			backgroundThread.quitSafely();
			// Waits at most 5 seconds for the looper to finish.
			backgroundThread.join(5000);
			backgroundHandler = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Waits on the permit without a time limit, so it blocks while an open is still waiting for
	 * its device callback; it returns true on both paths.
	 */
	public boolean Close(){
		try {
			mCameraOpenCloseLock.acquire();
			mCameraState = Camera_State.CLOSED;
			synchronized (mCameraGrabLock) {
				mCaputre_state = Capture_state.Empty;
				mCallbackImageAvailabe = null;
				if (null != mCaptureSession) {
				    mCaptureSession.close();
				    mCaptureSession = null;
				}

				if (null != mCameraDevice) {
					mCameraDevice.close();
					mCameraDevice = null;
				}

				if (null != mImageReader) {
					mImageReader.close();
					mImageReader = null;
				}
				mCameraOpenCloseLock.release();
				stopBackgroundThread();
			}
			Logger.d(TAG, "Camera Closed!");
		} catch (InterruptedException e) {
			e.printStackTrace();
			mCameraOpenCloseLock.release();
			stopBackgroundThread();
		}
		
		return true;
	}
	/**
	 * Returns the first back-facing id in list order, or null when there is none or the list
	 * cannot be read.
	 */
	private String getBackFacingCameraId(CameraManager cManager) {
		try {
			for (String cameraId : cManager.getCameraIdList()) {
				CameraCharacteristics characteristics = cManager.getCameraCharacteristics(cameraId);
				if (characteristics == null) continue;
				int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
				if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) return cameraId;
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A non-null argument is used as given, without checking that the camera supports it. A null
	 * argument selects the largest JPEG output size by area. When the map is absent, the previous
	 * mCaptureSize is kept; 1920x1080 is used only when the characteristics cannot be read.
	 */
	public Size SetCameraCaptureSize(Size inMax){
		if (inMax != null){
			mCaptureSize = inMax ;
		}else {
			try {
				String cameraId = getBackFacingCameraId(mCManager);
				CameraCharacteristics characteristics = mCManager.getCameraCharacteristics(cameraId);
				StreamConfigurationMap map = characteristics.get(
						CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				if (map != null) {

					Size[] imgSize = map.getOutputSizes(mImageFormat);
					mCManager.getCameraCharacteristics(cameraId);
					Size largest = Collections.max(Arrays.asList(imgSize), new CompareSizesByArea());
					mCaptureSize = largest;
				}
			} catch (CameraAccessException e) {
				e.printStackTrace();
				mCaptureSize = new Size(1920,1080); //default settings.
			}
		}
		return mCaptureSize;
	}
	
	/**
	 * Returns false only when there is no CameraManager. It also returns true when the 2.5-second
	 * wait for the permit times out, when permission is missing and when access fails, so callers
	 * learn about success from the camera state becoming READY.
	 */
	public boolean open(){
		Logger.d(TAG ,  "open +");
		if (mCManager == null){
			Logger.d("TCamera", "Open, please check mCManager");
			return false;
		}
		try {
			synchronized (mCameraGrabLock) {
				if (mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
					// Releases the reader, and its surface, left over from an earlier open.
					if (mImageReader != null) mImageReader.close();
					mCaputre_state = Capture_state.Empty;
					mCameraState = Camera_State.OPENING;
					mCallbackImageAvailabe = null;
					startBackgroundThread();
					// With maxImages set to 1, each frame must be closed before the next can be
					// acquired.
					mImageReader = ImageReader.newInstance(mCaptureSize.getWidth(), mCaptureSize.getHeight(),
							mImageFormat, 1);
					mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, backgroundHandler);
					try {
						String cameraId = getBackFacingCameraId(mCManager);
						// When the permission is missing it is requested from the context, which
						// must then be an Activity, and the camera is not opened in this call.
						// No device callback follows, so the permit is released here.
						if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA)
								== PackageManager.PERMISSION_DENIED){
							mCameraOpenCloseLock.release();
							ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CAMERA}, 1);
						}else{
							// openCamera returns at once and the device arrives later in onOpened;
							// the lines that follow read only characteristics, so they do not need
							// the device.
							mCManager.openCamera(cameraId, mStateCallback, backgroundHandler);
							mAERange  = GetExposureRange();
							mISORange = GetISORange();
							minFocus  = GetMinFocus();
							maxFocus  = GetMaxFocus();
							// With the default mAESetD of 5, this requests 16666667 ns (1/60 s),
							// clamped to the range read just above.
							SetExposureMode(mAESetD);
						}
					} catch (CameraAccessException e) {
						e.printStackTrace();
						mCameraOpenCloseLock.release();
					}
					// Runs whenever the permit was obtained, including when permission is missing
					// or access failed.
					setBandingSupport();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Logger.d(TAG  , "open -");
		return true;
	}
	
	public long GetExposureTime(){
		return mAETime;
	}
	
	/**
	 * Returns the exposure range in nanoseconds for the back camera while a device is stored,
	 * otherwise for camera id "0"; it returns null on an access error or when the key is absent.
	 */
	public Range GetExposureRange(){//nanoseconds.
		Range result = null ;
		try{
			if (mCManager != null){
				String cameraId = "0";
				if (mCameraDevice != null){
					cameraId = getBackFacingCameraId(mCManager);
				}
				CameraCharacteristics sensorInfo = mCManager.getCameraCharacteristics(cameraId);
				result = sensorInfo.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
			}
		}catch(CameraAccessException e){
			e.printStackTrace();
			Logger.d("TCamera", "GetExposureRange, Exception, " + e.getMessage());
			return null;
		}
		return result;
	}
	
	/**
	 * Returns the sensitivity range, choosing the camera the same way as GetExposureRange, with
	 * the same null cases.
	 */
	public Range GetISORange(){
		Range result = null ;
		try{
			if (mCManager != null){
				String cameraId = "0";
				if (mCameraDevice != null){
					cameraId = getBackFacingCameraId(mCManager);
				}
				CameraCharacteristics sensorInfo = mCManager.getCameraCharacteristics(cameraId);
				result = sensorInfo.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
			}
		}catch(CameraAccessException e){
			e.printStackTrace();
			Logger.d("TCamera", "GetISORange, Exception, " + e.getMessage());
			return null;
		}
		return result;
	}
	
	/**
	 * Falls back to 10 when the characteristics cannot be read or the camera does not report the
	 * distance.
	 */
	public float GetMaxFocus(){
		float mFocus = 10 ;		
		try {
			String cameraId = getBackFacingCameraId(mCManager);
			CameraCharacteristics sensorInfo = mCManager.getCameraCharacteristics(cameraId);
			Float hyperfocal = sensorInfo.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE);
			if (hyperfocal != null) mFocus = hyperfocal;
		}catch (CameraAccessException e){
			e.printStackTrace();
		}
		return  mFocus ;
	}
	
	/**
	 * Returns the lens's minimum focus distance, with the same fallback of 10 as GetMaxFocus.
	 */
	public float GetMinFocus(){
		float mFocus = 10 ;		
		try {
			String cameraId = getBackFacingCameraId(mCManager);
			CameraCharacteristics sensorInfo = mCManager.getCameraCharacteristics(cameraId);
			Float minimum = sensorInfo.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
			if (minimum != null) mFocus = minimum;
		}catch (CameraAccessException e){
			e.printStackTrace();			
		}
		return  mFocus ;
	}
	
	/**
	 * Clamps to the ISO range; with a range of 100 to 3200, 50 becomes 100 and 6400 becomes 3200.
	 * The value takes effect only on the next GrabBitmap.
	 */
	public void SetISO(int iso){
		if (mISORange != null) {
			mISO = Math.max((Integer)mISORange.getLower(),
					Math.min((Integer)mISORange.getUpper(), iso));
		}else {
			mISO = iso;
		}
	}

	/**
	 * Maps a mode to an exposure time in nanoseconds. Modes 0 and 6 are stored as 1 and 5, and any
	 * other value is stored as given and uses 8333333 (1/120 s). The time is then clamped through
	 * SetExposureTime.
	 */
	public void SetExposureMode(int iMode){
		long AETime = 8333333 ;
		mAESet = iMode;
		switch (mAESet){			
			case 0:
				AETime = 2000000 ;  //1/500				
				mAESet = 1 ;
				break;
			case 1:
				AETime = 2000000 ;  //1/500
				break;
			case 2:
				AETime = 2857142 ;  //1/350
				break;
			case 3:
				AETime = 4000000 ;  //1/250
				break;
			case 4:
				AETime = 8333333 ;  //1/120
				break;
			case 5:
				AETime = 16666667; //1/60
				break;
			case 6:
				AETime = 16666667 ; //1/60
				mAESet = 5 ;
				break;
			default:
				break;
		}
		
		SetExposureTime(AETime);
		
	}
	
	/**
	 * Returns true only when the 50 Hz antibanding mode is listed; it depends on bandingMode
	 * having been filled by open.
	 */
	public boolean  isSupportBanding(){
		int length = bandingMode.length;
		for (int i = 0 ; i < length;i++){
			if (bandingMode[i] == CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_50HZ){
				return true ;
			}
		}
		return false;
	}


	private void setBandingSupport(){
		String cameraId = getBackFacingCameraId(mCManager);
		try {
			CameraCharacteristics sensorInfo = mCManager.getCameraCharacteristics(cameraId);
			bandingMode =  sensorInfo.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
			int length = bandingMode.length;
			for (int i = 0 ; i < length;i++){
				Logger.d(TAG , "::::::::::::::bandingMode::::::::::::::: + "+ bandingMode[i]);
			}

		} catch (CameraAccessException e) {
			e.printStackTrace();
		}


	}

	/**
	 * The reciprocal of the exposure time in seconds: 16666667 ns gives 1e9/16666667, which casts
	 * to 59. A time of 0 divides to float infinity, which casts to Integer.MAX_VALUE.
	 */
	public int GetShutterSpeed(){
		return (int)(1E09F / mAETime) ;
	}
	
	public void SetExposureTime(long  exposureTime){
		if (mAERange != null) {
			mAETime = Math.max((Long)mAERange.getLower(), Math.min((Long)mAERange.getUpper(), exposureTime));
		}else {
			mAETime = exposureTime;
		}
	}

	/**
	 * Returns silently unless a device, a session and the READY state are all present. The
	 * delivered image reaches mOnImageAvailableListener on the background thread, which needs
	 * mCameraGrabLock, so delivery waits until this block exits.
	 */
	public  void GrabBitmap(GrabImageAvailable callback){
		if (null == mCameraDevice ||  null==mCaptureSession){
			Logger.d(TAG ,  ":::::::::::::::mCameraDevice == null || mCaptureSession == null:::::::::");
			return;
		}
		
		if (mCameraState != Camera_State.READY){
			Logger.d(TAG ,  ":::::::::::::::mCameraState != Camera_State.READY:::::::::");
			return;
		}
		
		synchronized (mCameraGrabLock) {
			mCallbackImageAvailabe = callback;
			mCaputre_state = Capture_state.Catching;
			try {
				CaptureRequest.Builder captureBuilder = null ;
				// A region model of 0 uses the still-capture template and 1 uses the preview
				// template.
				if (DataManager.getInstance().getRegionModel() == 0){
					 captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
				}
				else if (DataManager.getInstance().getRegionModel() == 1){
					 captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				}
				captureBuilder.addTarget(mImageReader.getSurface());
				captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
						CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
				captureBuilder.set(CaptureRequest.CONTROL_AWB_MODE,
						CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT);
				// With auto-exposure off, the exposure time and sensitivity set below are the ones
				// used; focus and white balance stay on fixed automatic modes.
				captureBuilder.set(CaptureRequest.CONTROL_AE_MODE,
						CaptureRequest.CONTROL_AE_MODE_OFF);
				captureBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mAETime);
				captureBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, mISO);
				captureBuilder.set(CaptureRequest.JPEG_QUALITY, mJpegQuality);
				CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
					@Override
					public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
					}
				};
				// Stops any repeating request on the session before the single capture is sent.
				mCaptureSession.stopRepeating();
				mCaptureSession.capture(captureBuilder.build(), captureListener, backgroundHandler);
			} catch (CameraAccessException e) {
				e.printStackTrace();
				mCaputre_state = Capture_state.Error;
			}
		}
	}
}
