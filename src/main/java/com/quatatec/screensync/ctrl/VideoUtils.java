/*
 * Shows received H.264 packets on a TextureView. pushFrame adds packets to a bounded queue, and a
 * single CamThread drains it. The worker either decodes through H264Decoder onto the surface or,
 * when nativeDecode is set, decodes in StreamerLibrary and draws the returned RGB_565 pixels on a
 * canvas. attachTextureView starts the worker and creates the decoder and zoom attacher once the
 * surface is available; release tears them down in order. All state is static, so the process has
 * one such display.
 */
package com.quatatec.screensync.ctrl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.quatatec.screensync.StreamerLibrary;
import com.quatatec.screensync.ctrl.photoview.PhotoViewAttacher;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class VideoUtils {
    private static byte[] emptyBytes = new byte[0];
    /**
     * Fixed at false here, so CamThread takes the H264Decoder path and the native drawing path is
     * not reached.
     */
    private static boolean nativeDecode = false;

    public static void pushFrame(byte[] packet) {
        LocalShow.enqueuePacket(packet);
    }

    /**
     * Expects width*height RGB_565 pixels at 2 bytes each; for example, 640x360 needs 460800
     * bytes. Note that the parameter order is height, then width.
     */
    public static Bitmap toBitmap(byte[] bytes, int height, int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }


    public static class LocalShow {
        /**
         * running keeps the worker loop alive, while accepting gates both enqueueing and decoding;
         * both are volatile because other threads write them and the worker reads them.
         */
        private static volatile boolean running = false;
        private static volatile boolean accepting = true;
        private static Thread camThread;
        /**
         * Capacity 1000; offer drops a packet when the queue is full instead of blocking the
         * caller.
         */
        private static BlockingQueue<byte[]> packetQueue =
                new ArrayBlockingQueue<byte[]>(1000);
        private static byte[] currentPacket;

        private static H264Decoder decoder;

        private static PhotoViewAttacher attacher;
        private static Surface surface;
        private static Rect surfaceRect;
        private static int width;
        private static int height;

        /**
         * Displayed rectangle of the video after zoom and pan, or null before attaching or after
         * release.
         */
        public static RectF getVideoRect(){
            if(attacher!=null){
                return attacher.getDisplayRect();
            }
            else{
                return null;
            }
        }

        /**
         * The worker is stopped first: the interrupt wakes CamThread from its sleep, it exits once
         * it sees running false, and release waits for that before the decoder is released.
         */
        public static void release() {
            // Cleared first so that no new packets enter the queue while shutdown proceeds.
            accepting = false;
            running = false;
            if(camThread!=null){
                camThread.interrupt();
                try {
                    camThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                camThread = null;
            }

            if(decoder!=null){
                decoder.release();
                decoder = null;
            }

            if(attacher!=null){
                attacher.cleanup();
            }
            // Set to null even when cleanup was skipped, so the next surface builds a new
            // attacher.
            attacher = null;
        }

        private static void enqueuePacket(byte[] packet) {
            // Packets that arrive while not accepting are dropped.
            if (!accepting) return;
            try {
                // offer returns false and loses the packet when 1000 are queued; a null packet
                // makes offer throw, which is swallowed.
                packetQueue.offer(packet);
            } catch (Exception e) {

            }
        }

        private static class CamThread extends Thread {
            @Override
            public void run() {
                super.run();
                // The loop ends only when running is false; the queue is then cleared so that
                // stale packets are not decoded after the next attach.
                while (running) {
                    try {
                        currentPacket = packetQueue.poll();
                        if (currentPacket == null) {
                            // poll does not block, so an empty queue is re-checked every 10 ms.
                            Thread.sleep(10);
                            continue;
                        }

                        if(!nativeDecode){
                            // The decoder stays null until onSurfaceTextureAvailable, so packets
                            // taken before that are discarded.
                            if(decoder != null && accepting){
                                boolean b = decoder.decodeFrame(currentPacket, 0, currentPacket.length);
                                // False means no input buffer came within 100 ms; that packet is
                                // lost and a short sleep follows.
                                if(!b){
                                    Thread.sleep(1);
                                }
                            }
                        }
                        else{
                            if (accepting) {
                                byte[] rawData = StreamerLibrary.h264DecodePacket(currentPacket, currentPacket.length);

                                if (rawData == null) {
                                    Thread.sleep(1);
                                    Log.e("VideoUtils", "rawData == null");
                                } else {
                                    // An empty array means that packet produced no picture, so
                                    // nothing is drawn.
                                    if (rawData.length > 0) {
                                        Canvas canvas = surface.lockCanvas(surfaceRect);
                                        if (canvas != null) {
                                            // The bitmap uses the stored surface size, passed
                                            // height first as toBitmap expects.
                                            Bitmap bitmap = toBitmap(rawData, height, width);
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                canvas.drawBitmap(bitmap, 0, 0, null );
                                            }
                                        } else {
                                            Log.e("VideoUtils", "Canvas null");
                                        }
                                        surface.unlockCanvasAndPost(canvas);
                                    }
                                }
                            } else {
                                Thread.sleep(1);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                packetQueue.clear();
                currentPacket = null;
            }
        }

        public static void attachTextureView(TextureView textureView,
                                             final int videoWidth, final int videoHeight,
                                             int surfaceWidth, int surfaceHeight) {
            // The surface size is stored even when textureView is null and the method returns
            // early.
            width = surfaceWidth;
            height = surfaceHeight;
            if(textureView == null){
                return;
            }

            // Set before the thread starts so the new worker does not exit at once.
            running = true;
            // A single worker exists at a time; repeated attaches reuse the one already running.
            if (camThread == null) {
                camThread = new CamThread();
                camThread.start();
            }

            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int textureWidth, int textureHeight) {
                    // Each new SurfaceTexture gets a fresh decoder, because a codec is bound to
                    // the surface it was configured with.
                    if(!nativeDecode){
                        try{
                            if(decoder!=null){
                                decoder.release();
                                decoder = null;
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        decoder = new H264Decoder(new Surface(surfaceTexture),
                                MediaFormat.MIMETYPE_VIDEO_AVC,
                                videoWidth,
                                videoHeight,
                                25);
                        // Set Zoom Listener
                        if (attacher == null || attacher.getView() == null) {
                            // The attacher is kept while it is still bound to a view and rebuilt
                            // only otherwise.
                            attacher = new PhotoViewAttacher(textureView, videoWidth, videoHeight);
                        }
                    }
                    else{
                        surface = new Surface(surfaceTexture);
                        surfaceRect = new Rect(0, 0, width, height);
                        // The native decoder is given both the video size and the output size, so
                        // it can scale frames to the surface.
                        StreamerLibrary.h264DecoderInit(
                                videoWidth, videoHeight,
                                width, height);
                        // Set Zoom Listener
                        if (attacher == null || attacher.getView() == null) {
                            attacher = new PhotoViewAttacher(textureView, videoWidth, videoHeight);
                        }
                    }
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    // Returning true lets the view release the SurfaceTexture; a new one comes
                    // with the next onSurfaceTextureAvailable.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                }
            });

            // Set last, which re-enables enqueueing after an earlier release.
            accepting = true;
        }
    }

}
