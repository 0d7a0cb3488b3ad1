/*
 * Takes camera frames from a shared queue and swaps each frame's chroma byte order into a reused
 * buffer. The result is rotated through native NV12Rotate into a second reused buffer and fed to a
 * MediaCodec H.264 encoder. Every encoded packet is copied out and passed to the listener with its
 * presentation time in seconds and microseconds. A Timer zeroes a per-second frame counter.
 * stopEncoding sets the volatile flag, joins the loop, cancels the timer, and then stops and
 * releases the codec.
 */
package com.quatatec.screensync.cast;

import android.media.MediaCodec;
import android.os.Environment;
import android.util.Log;

import com.quatatec.screensync.StreamerLibrary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedTransferQueue;

public class CameraHWEncodeThread extends Thread {

	private static String outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Afterencoded.h264";
	/**
	 * Wait in microseconds for the first output after each input. Later dequeues in the same drain
	 * don't wait.
	 */
	private int timeoutUs = 40000;

	private LinkedTransferQueue<byte[]> frameQueue;
	private MediaCodec encoder;
	private BufferedOutputStream outputStream;
	private volatile boolean stopped = false;

	private byte[] rotatedBuffer;
	private int width;
	private int height;
	private int rotation;

	/**
	 * Incremented once per frame sent to the encoder and zeroed every second by the Timer thread.
	 */
	private int framesInSecond = 0;
	private Timer timer = new Timer();
	private TimerTask fpsResetTask = new TimerTask() {
		@Override
		public void run() {
			framesInSecond = 0;
		}
	};

	public CameraHWEncodeThread(LinkedTransferQueue<byte[]> cameraPreviewBufferQueue, MediaCodec encoder, File encodedH264File, int width, int height) {
		this.frameQueue = cameraPreviewBufferQueue;
		this.encoder = encoder;
		this.width = width;
		this.height = height;
		// Sized for one 4:2:0 frame: width*height luma bytes plus half as many chroma bytes. For
		// example, 1280x720 needs 1382400 bytes.
		this.rotatedBuffer = new byte[this.width * this.height * 3 / 2];
		rotation = 0;
	}

	/**
	 * Read by the loop for each frame taken from the queue, so a change applies from the next
	 * frame polled.
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	@Override
	public void run() {
		long generateIndex = 0;
		byte[] frameBytes = null;
		byte[] nv21Bytes = new byte[this.width * this.height * 3 / 2];
		// First reset after one second, then every second.
		timer.schedule(fpsResetTask, 1000, 1000);
		while (!stopped) {
			if (frameQueue == null) {
				try {
					Log.e("CameraHWEncodeThread", "cameraPreviewBufferQueue == null");
					sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			// When the queue is empty, frameBytes stays null and the loop sleeps 20 ms. A polled
			// frame is used only if it is non-null and non-empty.
			if (frameQueue.size()>0) {
				byte[] tmpFrameBytes = frameQueue.poll();
				if (tmpFrameBytes != null && tmpFrameBytes.length > 0) {
					nv12ToNv21(tmpFrameBytes, nv21Bytes, height, width);
					// rotateNv12 returns the shared rotatedBuffer, so frameBytes points at that
					// buffer, not at a new array.
					frameBytes = rotateNv12(rotation, nv21Bytes, height, width);
				}
			}
			if (frameBytes != null && frameBytes.length > 0) {
				// With no encoder the frame is kept, because frameBytes isn't cleared, and it is
				// retried after 20 ms until a newer frame replaces it.
				if (encoder == null) {
					Log.e("CameraHWEncodeThread", " videoEncoder == null");
					try {
						sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					framesInSecond++;
					try {
						// Waits without a limit for an input buffer, then drains every output
						// that is ready, so a format change takes no frame's place.
						int index = encoder.dequeueInputBuffer(-1);
						if (index >= 0) {
							long pts = computePts(generateIndex);
							ByteBuffer inputBuffer = encoder.getInputBuffer(index);
							inputBuffer.clear();
							inputBuffer.put(frameBytes);
							// Queued with wall-clock microseconds as the timestamp, which is what
							// comes back in info.presentationTimeUs.
							encoder.queueInputBuffer(index, 0, frameBytes.length, System.currentTimeMillis() * 1000, 0);
							generateIndex++;

							MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
							int outIndex = encoder.dequeueOutputBuffer(info, timeoutUs);
							// Keeps dequeuing until the codec reports no output ready. A format
							// change is logged and skipped; every other index is read as an output
							// buffer.
							while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
								if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
									Log.i("CameraHWEncodeThread", "INFO_OUTPUT_FORMAT_CHANGED");
								} else {
									ByteBuffer outputBuffer = encoder.getOutputBuffer(outIndex);
									outputBuffer.position(info.offset);
									outputBuffer.limit(info.offset + info.size);
									byte[] outData = new byte[info.size];
									outputBuffer.get(outData, 0, info.size);

									// The listener is called directly, so it must be set before
									// the encoder produces output.
									listener.onEncodedVideoFrame(outData, info.presentationTimeUs / 1000000, (info.presentationTimeUs % 1000000));
									encoder.releaseOutputBuffer(outIndex, false);
								}
								outIndex = encoder.dequeueOutputBuffer(info, 0);
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Each frame is handed to the encoder only once
					frameBytes = null;
				}
			} else {
				if (encoder == null) {
					Log.e("CameraHWEncodeThread", " videoEncoder == null");
				}
				try {
					sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void nv12ToNv21(byte[] nv12Bytes, byte[] nv21Bytes, int height, int width) {
		if (nv12Bytes == null || nv21Bytes == null) {
			return;
		}

		// Copies the luma plane, then swaps the two bytes of each interleaved chroma pair over the
		// ySize/2 chroma bytes, turning UV order into VU. For a 4x2 frame, ySize is 8, and bytes 8
		// to 11 go from U0 V0 U1 V1 to V0 U0 V1 U1.
		int ySize = width * height;
		System.arraycopy(nv12Bytes, 0, nv21Bytes, 0, ySize);
		for (int i = 0; i<ySize; i++) {
			nv21Bytes[i] = nv12Bytes[i];
		}

		// Swaps the two chroma bytes of each pair.
		for (int i = 0; i<ySize/2; i += 2) {
			nv21Bytes[ySize + i] = nv12Bytes[ySize + i + 1];
			nv21Bytes[ySize + i + 1] = nv12Bytes[ySize + i];
		}
	}

	private long computePts(long generateIndex) {
		// Index-based timestamp at 20 steps per second plus a fixed 132. Index 3 gives 132 +
		// 3*1000000/20 = 150132. Multiplying before dividing keeps the whole microsecond value.
		return 132 + generateIndex * 1000000 / 20;
	}

	public void setListener(CameraH264HWEncoderListener listener){
		this.listener = listener;
	}
	private CameraH264HWEncoderListener listener;
	public interface CameraH264HWEncoderListener{
		void onEncodedVideoFrame(byte[] frame, long seconds, long microseconds);
	}

	private byte[] rotateNv12(int rotate, byte[] nv12Bytes, int height, int width) {
		// Height and width are passed in NV12Rotate's declared order. Each call overwrites
		// rotatedBuffer, which is then returned.
		StreamerLibrary.NV12Rotate(rotate, nv12Bytes, this.rotatedBuffer, height, width);
		return this.rotatedBuffer;
	}

	/**
	 * Sets the flag, cancels the timer, waits for the loop to end, then stops and releases the
	 * encoder.
	 */
	public void stopEncoding(){
		stopped = true;
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (timer != null) {
			timer.cancel();
		}
		if (encoder != null) {
			encoder.stop();
			encoder.release();
		}
		if(outputStream != null){
			try {
				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
