/*
 * Pushes a local media file out through the native StreamerLibrary, and first transcodes .ape or
 * .flac sources into a .wav placed next to them. onStartCommand handles two kinds of request. A
 * stop request deletes that .wav if one was being pushed, stops the pusher, stops the service and
 * broadcasts state 1. A start request builds a new pusher thread and, for .ape or .flac, a
 * transcode thread, then runs initPusher and start and broadcasts the push URL and state 0 on
 * success. The pushingWav, targetWavPath and filePushThread fields carry what a start request
 * chose over to the next stop request.
 */
package com.quatatec.screensync.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;

public class QuatatecLoacalFilePushService extends Service {

    /**
     * True only while the current push came from an .ape or .flac source; a stop request uses it
     * to decide whether targetWavPath must be deleted.
     */
    private boolean pushingWav;

    /**
     * Path of the .wav derived from the source, set in the transcode branch of a start request and
     * read by the following stop request.
     */
    private String targetWavPath;

    /**
     * Pusher made by each start request and kept so that a later stop request can call stopPusher
     * on it.
     */
    private QuatatecLocalFilePushThread filePushThread;

    /**
     * Non-null after a start request only for .ape or .flac sources; its presence picks the
     * waiting start path below.
     */
    private QuatatecLocalFilePushAudioTranscodeThread transcodeThread;

    /**
     * Returns null, so the service can only be started, not bound; every request arrives through
     * onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Returns true only when the path names an existing file; any exception raised while checking,
     * such as File's constructor rejecting a null path, is printed and treated as false.
     */
    private boolean fileExists(String filePath) {
        File targetFile;
        try{
            targetFile = new File(filePath);
            boolean fileExist = targetFile.exists();
            if (!fileExist) {
                return false;
            }
        } catch ( Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The boolean result of delete is ignored, so a deletion that fails goes unreported.
     */
    private void deleteLocalFile(String filePath){
        File targetFile = new File(filePath);
        targetFile.delete();
    }

    /**
     * Sends the state under extra "file_push_state" on a process-local broadcast; this service
     * sends 0 after a push starts and 1 after a stop request.
     */
    private void broadcastPushState(int state) {
        Intent intent = new Intent("com.intent.action.localfilepush");
        intent.putExtra("file_push_state", state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Announces the URL returned by the native pusher init to receivers in the same process.
     */
    private void broadcastPushStarted(String pushRtspUrl) {
        Intent intent = new Intent("com.intent.action.local.file.push.started");
        intent.putExtra("localPushRtspUrl", pushRtspUrl);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service that the system recreates can receive a null intent; here that case is
        // only logged.
        if (intent == null) {
            Log.e("LocalFilePushServer" , "Start QuatatecLocalFilePushService Failed");

        } else {
            // The action "localFileStop" marks a stop request; any other action, or none, is
            // treated as a start request.
            if (intent.getAction() != null && intent.getAction().equals("localFileStop")) {
                // The .wav is deleted even when it already existed and was reused without
                // transcoding.
                if (pushingWav) {
                    if (fileExists(targetWavPath)){
                        deleteLocalFile(targetWavPath);
                    }
                }

                transcodeThread = null;
                if (filePushThread != null) {
                    filePushThread.stopPusher();
                }

                Intent i = new Intent(this, QuatatecLoacalFilePushService.class);
                stopService(i);
                broadcastPushState(1);
            } else {
                // Each start request resets the state and makes a new pusher, replacing the
                // reference to any earlier one.
                pushingWav = false;
                transcodeThread = null;
                filePushThread = new QuatatecLocalFilePushThread();
                // Precondition: the intent carries extras with localFilePath, because path is used
                // below with no null check.
                String path = intent.getExtras().getString("localFilePath");
                String title = intent.getExtras().getString("localFileIndexPath");

                String targetFileName = "";
                // Only .ape and .flac are transcoded; e.g. "/music/a.flac" maps to "/music/a.wav".
                // Only the suffix changes, not the same text elsewhere in the path.
                if (path.endsWith(".ape") || path.endsWith(".flac")) {
                    targetFileName = path;
                    if (path.endsWith(".ape")) {
                        targetFileName = targetFileName.substring(0, path.length() - 4) + ".wav";
                    } else {
                        targetFileName = targetFileName.substring(0, path.length() - 5) + ".wav";
                    }
                    Log.d("LocalFilePushServer" , " filePath: " + path + " targetFilePath: " + targetFileName);
                    transcodeThread = new QuatatecLocalFilePushAudioTranscodeThread(path);
                    // An existing .wav of the same name is reused: the shared native status is set
                    // to done so that initPusher will not wait, and the transcode thread is never
                    // started.
                    if (true == fileExists(targetFileName)) {
                        Log.d("LocalFilePushServer" , "Releated wav file alreadly exist, no need transcode");
                        transcodeThread.setTranscodeStatus(true);
                    } else {
                        transcodeThread.start();
                    }
                    pushingWav = true;
                    targetWavPath = targetFileName;
                }

                // With a transcode thread, initPusher waits until the status reports done, on a
                // thread of its own so that the main thread goes on, then pushes the .wav path
                // instead of the source.
                if(transcodeThread != null) {
                    Log.d("LocalFilePushServer" , " filePushTranscodeThread != null ");
                    final QuatatecLocalFilePushThread pusher = filePushThread;
                    final QuatatecLocalFilePushAudioTranscodeThread transcode = transcodeThread;
                    final String wavPath = targetFileName;
                    // The final locals are captured so that a later request reassigning the fields
                    // cannot change what this thread uses; both broadcasts are sent from this
                    // thread once the wait ends.
                    new Thread(() -> {
                        if (pusher.initPusher(wavPath, title, transcode)) {
                            pusher.start();
                            broadcastPushStarted(pusher.getPushUrl());
                            broadcastPushState(0);
                        } else {
                            Log.e("LocalFilePushServer" , "Audio Transcode Create Local File Transport Error");
                        }
                    }).start();
                } else {
                    Log.d("LocalFilePushServer" , " filePushTranscodeThread == null ");
                    // Without transcoding, initPusher runs on the calling thread with the original
                    // path and skips the wait.
                    if (filePushThread.initPusher(path, title, null)) {
                        filePushThread.start();
                        broadcastPushStarted(filePushThread.getPushUrl());
                        broadcastPushState(0);
                    } else {
                        Log.e("LocalFilePushServer" , "Create Local File Transport Error");
                    }
                }
            }

        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }
}
