/*
 * Runs a foreground screen-cast service that encodes in software. A MediaProjection virtual
 * display renders RGBA frames into an ImageReader, and each frame is copied into one of two
 * preallocated arrays and handed through a LinkedTransferQueue to an H264SoftEncodeThread. That
 * thread's encoded frames come back through onEncodedFrame and are pushed to a StreamServerThread.
 * Start intents carry size, frame rate, port and the projection grant, while a "nativeStop" intent
 * shuts capture, stream and encoding down. A configuration change that flips orientation rebuilds
 * the ImageReader at the swapped size while the encode thread is paused, and each start and stop
 * is announced by a local broadcast with state 0 or 1.
 */
package com.quatatec.screensync.cast;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.serenegiant.utils.BuildCheck;
import com.quatatec.screensync.StreamerLibrary;
import com.quatatec.screensync.cast.enc.MediaEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedTransferQueue;

public class ScreenRecordService extends Service implements MediaEncoder.EncoderListener,
    H264SoftEncodeThread.H264SoftEncoderListener {

  private int width;
  private int height;
  private int densityDpi;
  private int frameRate;
  private int rtspPort;
  private long frameCount = 0;
  /**
   * Reused copy targets: a frame is copied only when its plane buffer's capacity equals one of
   * these two lengths exactly, and the same array is filled again for later frames.
   */
  private byte[] largeFrameBuffer = new byte[3932160];
  private byte[] smallFrameBuffer = new byte[3686400];
  private boolean recording = false;
  private boolean screenRotated;
  /** The screen orientation the capture size was last set for. */
  private int orientation;
  /**
   * Static lock, so releaseEncoder's check-and-clear of mediaEncoder is atomic across every
   * instance and caller.
   */
  private static final Object encoderLock = new Object();
  private static final MediaEncoder.MediaEncoderListener emptyEncoderListener = new MediaEncoder.MediaEncoderListener() {
  };
  private int screenDensity;
  private H264SoftEncodeThread softEncodeThread;
  private StreamServerThread streamServer;
  private ImageReader imageReader;
  private LinkedTransferQueue<ImageReaderBuffer> imageReaderBufferQueue;
  private VirtualDisplay virtualDisplay;
  private MediaProjection mediaProjection;
  private MediaProjectionManager projectionManager;
  private MediaEncoder mediaEncoder;

  @Override public void onCreate() {
    super.onCreate();
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.CONFIGURATION_CHANGED");
    registerReceiver(rotationReceiver, filter);
    densityDpi = this.getResources().getDisplayMetrics().densityDpi;
    // MediaProjectionManager exists from API 21; on older builds this field stays null.
    if (BuildCheck.isLollipop()) {
      projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
    }
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    unregisterReceiver(rotationReceiver);
  }

  /**
   * A configuration change that turns the screen to the other orientation flips between width x
   * height and height x width; other changes (locale, theme) leave the capture as it is.
   */
  private BroadcastReceiver rotationReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      Log.d("ScreenRecorderService", "Screen Rotation");
      int now = getResources().getConfiguration().orientation;
      if (now == orientation) {
        return;
      }
      orientation = now;
      if (virtualDisplay != null && imageReader != null) {
        // screenRotated tells whether the capture currently runs swapped: with the defaults, the
        // first turn moves it to 1280x720 and the next turn back to 720x1280.
        if (!screenRotated) {
          rotateScreen(height, width);
          screenRotated = true;
        } else {
          rotateScreen(width, height);
          screenRotated = false;
        }
      } else {
        Log.e("ScreenRecorderService", " onReceive() display == null or imageReader == null");
      }
    }
  };

  @TargetApi(21)
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      Notification notification = intent.getParcelableExtra("notification");
      if (notification != null) {
        // The service goes to the foreground only when the caller passes a notification.
        startForeground(1, notification);
      }
      frameRate = intent.getIntExtra("frameRate", 20);
      rtspPort = intent.getIntExtra("rtspPort", 8554);
      width = intent.getIntExtra("width", 720);
      height = intent.getIntExtra("height", 1280);
    }
    DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
        .getRealMetrics(metrics);
    screenDensity = metrics.densityDpi;
    if (intent != null) {
      if (intent.getAction() != null && intent.getAction().equals("nativeStop")) {
        // With a MediaEncoder set, only the stream and that encoder are stopped; otherwise
        // projection, display, stream, reader and soft encoder are shut, and the capture parts
        // only once a start has set recording.
        if (mediaEncoder != null) {
          streamServer.stopCast();
          streamServer = null;
          releaseEncoder();
        } else {
          if (recording) {
            mediaProjection.stop();
            virtualDisplay.release();
          }
          if (streamServer != null) {
            streamServer.stopCast();
            streamServer = null;
          }
          if (recording) {
            imageReader.close();
            softEncodeThread.stopEncoding();
          }
        }
        // Runs for any stop intent, so state 1 is sent and the service ends even when nothing was
        // casting.
        stopService(new Intent(this, ScreenRecordService.class));
        sendState(1);
      } else {
        // A start while casting first ends the running cast, as a stop does.
        if (recording && streamServer != null) {
          mediaProjection.stop();
          virtualDisplay.release();
          streamServer.stopCast();
          imageReader.close();
          softEncodeThread.stopEncoding();
        }
        try {
          streamServer = new StreamServerThread();
          // If initCast fails, capture is not started and no state is sent.
          if (streamServer.initCast(frameRate, rtspPort, false)) {
            streamServer.start();
            startProjection(intent.getIntExtra("resultCode", 0),
                intent.getParcelableExtra("data"));
            sendState(0);
          } else {
            Log.e("ScreenRecordService", "create transport error!");
          }
        } catch (Exception e) {
          e.printStackTrace();
          Log.e("ScreenRecordService", "create transport Exception!");
        }
      }
    }
    // START_STICKY lets the system restart the service with a null intent, which only refreshes
    // screenDensity.
    return START_STICKY;
  }

  private void sendState(int status) {
    Intent intent = new Intent("com.intent.action.screencast");
    intent.putExtra("state", status);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /**
   * Rebuilds capture at a new size on the same virtual display: it pauses the encode thread,
   * detaches and closes the old reader, discards queued frames of the old size, makes a new
   * reader, resizes the display onto its surface and resumes encoding; without an encode thread it
   * only logs.
   */
  protected void rotateScreen(int width, int height) {
    if (softEncodeThread != null) {
      softEncodeThread.pause();

      if (imageReader != null) {
        // Detaching first stops further callbacks for the old reader before it is closed.
        imageReader.setOnImageAvailableListener(null, null);
        imageReader.close();
      } else {
        Log.e("ScreenRecorderService", "imageReader == null can not do rotate screen");
      }
      if (imageReaderBufferQueue != null) {
        // Polling until empty drops frames captured at the old size, so they are not encoded after
        // the resume.
        while (imageReaderBufferQueue.size() > 0) {
          imageReaderBufferQueue.poll();
        }
      }

      imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
      if (imageReaderBufferQueue == null) {
        Log.e("ScreenRecorderService", "imageReaderBufferQueue == null we try new again");
        imageReaderBufferQueue = new LinkedTransferQueue<>();
      }
      // Ties the landscape flag to the new size: rotateScreen(1280, 720) gives true and
      // rotateScreen(720, 1280) gives false, and equal sides count as landscape.
      boolean isLandscape = width >= height;
      Log.d("ScreenRecorderService", "screenDirection: " + isLandscape);
      StreamerLibrary.setScreenFlag(isLandscape);
      if (imageReader != null && virtualDisplay != null) {
        virtualDisplay.resize(width, height, densityDpi);
        virtualDisplay.setSurface(imageReader.getSurface());
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
          @Override public void onImageAvailable(ImageReader reader) {
            Image image = null;
            try {
              image = reader.acquireLatestImage();
              if (image != null && softEncodeThread != null) {
                frameCount++;
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                long timestamp = System.currentTimeMillis();
                ImageReaderBuffer imageReaderBuffer = null;
                if (isLandscape) {
                  // In landscape the smaller length is tried first, in portrait the larger; a
                  // capacity that matches neither drops the frame, and the finally block still
                  // closes the image.
                  if (buffer.capacity() == 3686400) {
                    buffer.get(smallFrameBuffer);
                    imageReaderBuffer = new ImageReaderBuffer(timestamp, frameCount, smallFrameBuffer, image.getWidth(), image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
                  } else if (buffer.capacity() == 3932160) {
                    buffer.get(largeFrameBuffer);
                    imageReaderBuffer = new ImageReaderBuffer(timestamp, frameCount, largeFrameBuffer, image.getWidth(), image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
                  } else {
                    Log.e("ScreenRecorderService", " screen change error, bytebuffer capacity error, screenDirection: " + isLandscape);
                    return;
                  }
                } else {
                  if (buffer.capacity() == 3932160) {
                    buffer.get(largeFrameBuffer);
                    imageReaderBuffer = new ImageReaderBuffer(timestamp, frameCount, largeFrameBuffer, image.getWidth(), image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
                  } else if (buffer.capacity() == 3686400) {
                    buffer.get(smallFrameBuffer);
                    imageReaderBuffer = new ImageReaderBuffer(timestamp, frameCount, smallFrameBuffer, image.getWidth(), image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
                  } else {
                    Log.e("ScreenRecorderService", " screen change error, bytebuffer capacity error, screenDirection: " + isLandscape);
                    return;
                  }
                }
                if (imageReaderBufferQueue != null) {
                  // transfer waits until the encode thread takes the frame; the listener is
                  // registered with a null handler, so this blocks the looper thread that
                  // registered it, here the main thread.
                  imageReaderBufferQueue.transfer(imageReaderBuffer);
                } else {
                  Log.e("ScreenRecorderService", " imageReaderBufferQueue == null");
                }
              }
            } catch (InterruptedException e) {
              e.printStackTrace();
            } finally {
              if (image != null) {
                // Every acquired image must be closed to free its slot, because with maxImages 2,
                // images left open make further acquires fail.
                image.close();
              }
            }
          }
        }, null);
        softEncodeThread.resumeEncoding();
      } else {
        Log.e("ScreenRecorderService", "imageReader != null && display != null ");
      }
    } else {
      Log.e("ScreenRecorderService", "h264SoftEncodeThread == null can not do rotate screen");
    }
  }

  private void startProjection(int resultCode, Intent data) throws IOException {
    // Frame numbering restarts from zero on each capture start, and the count travels with each
    // frame in its ImageReaderBuffer.
    frameCount = 0;
    imageReader =
        ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
    imageReaderBufferQueue = new LinkedTransferQueue<>();
    mediaProjection =
        ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(
            resultCode, data);
    virtualDisplay = mediaProjection.createVirtualDisplay("ScreenShot", width, height,
        screenDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION, imageReader.getSurface(),
        null, null);
    // The native encoder is set up at the start size before any frame arrives; h264EncoderInitBack
    // runs only after the encode thread has started.
    StreamerLibrary.h264EncoderInit(width, height, 0);

    imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
      @Override public void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
          image = reader.acquireLatestImage();
          // The listener is installed before softEncodeThread is created, so early frames are
          // dropped, though still closed, until that field is set below.
          if (image != null && softEncodeThread != null) {
            long timestamp = System.currentTimeMillis();
            frameCount++;
            Image.Plane[] planes = image.getPlanes();
            ImageReaderBuffer imageReaderBuffer = null;
            ByteBuffer buffer = planes[0].getBuffer();
            if (buffer.capacity() == 3932160) {
              buffer.get(largeFrameBuffer);
              imageReaderBuffer = new ImageReaderBuffer(timestamp, frameCount, largeFrameBuffer, image.getWidth(), image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
            } else if (buffer.capacity() == 3686400) {
              buffer.get(smallFrameBuffer);
              imageReaderBuffer = new ImageReaderBuffer(timestamp, frameCount, smallFrameBuffer, image.getWidth(), image.getHeight(), planes[0].getRowStride(), planes[0].getPixelStride());
            } else {
              // dropped: the queue takes no null
              Log.e("ScreenRecorderService", " byteBuffer capacity() error ");
              return;
            }
            if (imageReaderBufferQueue != null) {
              imageReaderBufferQueue.transfer(imageReaderBuffer);
            } else {
              Log.e("ScreenRecorderService", " imageReaderBufferQueue == null");
            }
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        } finally {
          if (image != null) {
            image.close();
          }
        }
      }
    }, null);

    // The encode thread consumes the same queue this callback fills and reports back through
    // onEncodedFrame; it is given the app-specific external files directory.
    softEncodeThread = new H264SoftEncodeThread(imageReaderBufferQueue, getExternalFilesDir(null));
    softEncodeThread.setListener(this);
    softEncodeThread.start();
    // Resets the rotation flag and the orientation baseline, so rotation is measured from the
    // orientation at capture start.
    screenRotated = false;
    orientation = getResources().getConfiguration().orientation;
    recording = true;
    StreamerLibrary.h264EncoderInitBack();
  }

  @Override public void onEncodedFrame(byte[] data) {
    // Read once: a stop on the main thread may clear the field while this encoder thread pushes.
    StreamServerThread server = streamServer;
    if (server != null && data != null && data.length > 0) {
      // Wall-clock time is split into whole seconds and the microsecond remainder: 2250 ms becomes
      // 2250000 us, pushed as 2 s and 250000 us.
      server.pushVideoFrame(data, System.currentTimeMillis() * 1000 / 1000000,
          System.currentTimeMillis() * 1000 % 1000000);
    }
  }

  /**
   * Checks and clears mediaEncoder under the lock, so a second call finds null and calls encode no
   * further.
   */
  private void releaseEncoder() {
    synchronized (encoderLock) {
      if (mediaEncoder != null) {
        mediaEncoder.encode();
        mediaEncoder = null;
      }
    }
  }
}
