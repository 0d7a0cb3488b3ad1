/*
 * Drives a camera from the old Camera API through the lifecycle of a SurfaceView. bindSurface
 * stores the view and the camera id and registers for surface callbacks. surfaceCreated then opens
 * the camera, and surfaceChanged configures it and starts a preview that delivers frames into one
 * reused buffer. onPreviewFrame runs a pending JPEG capture requested by captureJpeg, optionally
 * hands a copy of each frame to a consumer, and returns the buffer to the camera. switchCamera
 * reopens another camera on the same surface, while surfaceDestroyed and release free the device.
 */
package com.quatatec.screensync.demo.PhysicalShow;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quatatec.screensync.StreamerLibrary;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedTransferQueue;

/**
 * Runs the camera preview on a SurfaceView through surface callbacks. Frames arrive in one reused
 * callback buffer and can be passed on as copies through frameQueue.
 */
public class QuatatecCamera implements IQuatatecCamera,SurfaceHolder.Callback, Camera.PreviewCallback{


	/**
	 * Null whenever no camera is open; onPreviewFrame and the surface callbacks check it before
	 * use.
	 */
	private Camera camera;

	private SurfaceView surfaceView;


	/**
	 * Set by captureJpeg and cleared by the next onPreviewFrame, so one request encodes exactly
	 * one frame.
	 */
	private boolean captureRequested = false;

	/**
	 * transfer() on this queue blocks the camera callback until a consumer takes the frame, so
	 * frames are handed over one at a time instead of piling up.
	 */
	private LinkedTransferQueue<byte[]> frameQueue = new LinkedTransferQueue<byte[]>();

	/**
	 * 921600 equals 1280 * 720, the larger preview size configureParameters asks for. NV21 uses 12
	 * bits per pixel, so the buffer holds 1382400 bytes, one full frame at that size.
	 */
	private byte[] previewBuffer = new byte[921600 *
			ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8];

	/**
	 * While false, frames are not queued, and the camera callback never waits on a consumer.
	 */
	private Boolean transferEnabled = false;

	/**
	 * Either 0 or 1, set by bindSurface or switchCamera and passed to Camera.open.
	 */
	private int cameraId;

	public QuatatecCamera(File screenshotFilesRoot){
	}

	/**
	 * Needs an open camera and a bound surfaceView, because the display rotation is taken from the
	 * view's Activity. It prefers 1280x720 and falls back to 640x480. If neither size, or NV21, is
	 * supported, the camera keeps its default for that setting and an error is logged.
	 */
	private void configureParameters() {
		setDisplayRotation(cameraId, camera);
		Camera.Parameters parameters = camera.getParameters();
		List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();

		if (supportedPreviewFormats.contains(ImageFormat.NV21)) {
			parameters.setPreviewFormat(ImageFormat.NV21);
		}else {
			Log.e("QuatatecCamera","Camera Setting Failed; ImageFormat.NV21");
		}
		List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
		if (hasPreviewSize(supportedPreviewSizes, 1280, 720)) {
			parameters.setPreviewSize(1280, 720);
		}else if (hasPreviewSize(supportedPreviewSizes, 640, 480)) {
			parameters.setPreviewSize(640, 480);
		} else {
			Log.e("QuatatecCamera","Camera Setting Failed; PreView Width Height");
		}

		final List<String> focusModes =parameters.getSupportedFocusModes();
		if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}

		/*Always apply the parameters*/
		camera.setParameters(parameters);
	}
	public LinkedTransferQueue<byte[]> getFrameQueue() {
		return frameQueue;
	}

	/**
	 * Also clears previewBuffer and frameQueue, so a frame that arrives late returns early at the
	 * frameQueue check in onPreviewFrame.
	 */
	public void release() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		previewBuffer = null;
		frameQueue = null;
	}

	/**
	 * Returns null instead of throwing when the camera cannot be opened; every caller checks for
	 * null.
	 */
	public Camera openCamera(){
		Camera camera = null;
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			return null;
		}
		return camera;
	}
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames can still arrive after the camera was released and the field cleared; they are
		// dropped.
		if (this.camera == null) {
			return;
		}
		if (captureRequested){
			/*JPEG encode*/
			StreamerLibrary.JPEGencode(data,cameraId);
			captureRequested = false;
		}
		try {
			if(frameQueue==null){
				// Returning here skips re-adding the buffer, so no further frames are delivered
				// after release.
				return;
			}
			if(transferEnabled){
				// clone() is needed because data is the single shared preview buffer, which the
				// camera refills once it is re-added below.
				frameQueue.transfer(data.clone());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		/*Hand the buffer back to the camera for the next frame, once encoded; the encoder reads its own copy*/
		this.camera.addCallbackBuffer(data);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The camera is opened in surfaceCreated; if that failed, there is nothing to configure.
		if (camera == null) {
			return;
		}
		try {
			configureParameters();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallbackWithBuffer(this);//2.1 receive frame from here
			// With setPreviewCallbackWithBuffer, frames arrive only while a buffer is queued. This
			// single buffer is re-added in onPreviewFrame after each frame.
			camera.addCallbackBuffer(previewBuffer);
			camera.startPreview();
		}catch (IOException e){
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = openCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame reaches onPreviewFrame for a
			// camera that is being released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}


	/**
	 * Combines the camera's mounting angle with the current screen rotation to get the preview
	 * display orientation; the view's context must be an Activity.
	 */
	private void setDisplayRotation(int cameraId, Camera camera) {
		// Convert from Render rotation to degrees
		Activity activity = ((Activity) surfaceView.getContext());
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		int result;
		// Compensate for the mirror on the front-facing camera.
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Example for a front camera mounted at 270 on an unrotated display: (270 + 0) % 360 =
			// 270, then (360 - 270) % 360 = 90.
			result = (cameraInfo.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {  // back-facing
			// Example for a back camera mounted at 90 on a display rotated 90: (90 - 90 + 360) %
			// 360 = 0.
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}


	/**
	 * Call this before the surface is created, because a callback added later does not receive
	 * surfaceCreated for a surface that already exists. Ids other than 0 or 1 fall back to 0.
	 */
	public void bindSurface(SurfaceView surfaceView,int cameraId) {
		this.surfaceView = surfaceView;
		if (cameraId == 0) {
			this.cameraId = 0;
		}else if (cameraId == 1) {
			this.cameraId = 1;
		}else {
			this.cameraId = 0;
		}
		surfaceView.getHolder().addCallback(this);
	}
	public void initEncoder(int width, int height) {
		StreamerLibrary.h264EncoderInit(width,height,1);
	}

	public void setTransferEnabled(Boolean transferEnabled) {
		this.transferEnabled = transferEnabled;
	}
	/**
	 * Only an exact width and height match counts; the same dimensions swapped do not.
	 */
	private boolean hasPreviewSize(List<Camera.Size> sizes, int w, int h) {
		for(Camera.Size s : sizes)
		{
			if(w == s.width && h == s.height)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Any id other than 0 or 1 is stored as 1. If no camera is open, only the id changes, and it
	 * is used at the next surfaceCreated. If the new camera cannot be opened, none stays open.
	 */
	public void switchCamera(int cameraId) {
		if (cameraId == 0) {
			this.cameraId = 0;
		}else if (cameraId == 1) {
			this.cameraId = 1;
		}else {
			this.cameraId = 1;
		}
		// Repeats the setup steps of surfaceChanged on the new camera, since a freshly opened
		// camera has none of the old one's parameters, display or callback buffer.
		if (camera!=null) {
			camera.stopPreview();
			camera.release();
			camera = openCamera();
			if (camera == null) {
				return;
			}
			surfaceView.getHolder().addCallback(this);
			configureParameters();
			try {
				camera.setPreviewDisplay(surfaceView.getHolder());
			}catch (IOException e){
				e.printStackTrace();
			}
			camera.setPreviewCallbackWithBuffer(this);//2.1 receive frame from here
			/*must add buffer every time*/
			if (previewBuffer !=null) {
				camera.addCallbackBuffer(previewBuffer);
			}else {
				Log.e("QuatatecCamera","cameraPreviewData == null");
			}
			camera.startPreview();

			// Only reached when a camera was open and the new one opened; otherwise the native
			// library is not told of the new id.
			StreamerLibrary.updateCameraId(this.cameraId);
		}
	}


	/**
	 * The output path and current preview size go to the native encoder first. Setting the flag
	 * afterwards makes the next onPreviewFrame pass its frame to JPEGencode.
	 */
	public void captureJpeg(String screenshotFilePath) {
		if (camera!=null) {
			Camera.Size size = camera.getParameters().getPreviewSize();
			StreamerLibrary.encodeJPEG(screenshotFilePath,size.width,size.height);
			captureRequested = true;
		}else {
			Log.e("QuatatecCamera","mCamera == null");
		}
	}
}
