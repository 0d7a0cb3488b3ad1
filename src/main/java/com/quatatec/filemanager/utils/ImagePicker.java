/*
 * Launches the system camera for a photo or a video and returns the planned path. The target is a
 * timestamped file under the photos folder on external storage. Each call also stores that path in
 * the shared capturedFilePath, so a later result handler can find where the capture was meant to
 * go. A second call overwrites it.
 */
package com.quatatec.filemanager.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public class ImagePicker {

    public static String capturedFilePath = "";

    public static String captureImage(Activity activity, int requestCode) {
        // The name comes from System.currentTimeMillis(), so calls in different milliseconds get
        // different files.
        capturedFilePath = Environment.getExternalStorageDirectory().getPath() +
                "/com.example.screensync.demo/photos/" + System.currentTimeMillis() + ".jpg";

        // ensure the directory exists
        String folderPath = Environment.getExternalStorageDirectory().getPath() +
                "/com.example.screensync.demo/photos/";
        File folder = new File(folderPath);
        if (!folder.exists()) {
            // Created up front so the camera app has a folder to write into.
            folder.mkdirs();
        }

        File file = new File(capturedFilePath);
        Uri imageFileUri = null;
        Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imageFileUri = Uri.fromFile(file);
        } else {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            imageFileUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }

        imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
        activity.startActivityForResult(imageCaptureIntent, requestCode);

        // Returned before the capture happens; the camera app writes the file later and reports
        // back under requestCode.
        return capturedFilePath;

    }

    /**
     * Same flow as captureImage, with an .mp4 name and the video MediaStore table.
     */
    public static String captureVideo(Activity activity, int requestCode) {
        capturedFilePath = Environment.getExternalStorageDirectory().getPath() +
                "/com.example.screensync.demo/photos/" + System.currentTimeMillis() + ".mp4";

        // ensure the directory exists
        String folderPath = Environment.getExternalStorageDirectory().getPath() +
                "/com.example.screensync.demo/photos/";
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File file = new File(capturedFilePath);

        Uri videoFileUri = null;
        Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            videoFileUri = Uri.fromFile(file);
        } else {
            ContentValues contentValues = new ContentValues(1);
            contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            videoFileUri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        }

        videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoFileUri);
        activity.startActivityForResult(videoCaptureIntent, requestCode);

        return capturedFilePath;

    }
}
