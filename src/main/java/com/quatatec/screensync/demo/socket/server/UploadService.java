/*
 * Background IntentService that writes image bytes from an incoming Intent to a JPEG under the
 * external storage ppt folder. onHandleIntent runs on the service's worker thread and checks that
 * an active network exists. It then hands the remoteResponse bytes and the fileId and index extras
 * to saveImage, which builds the path basePath/fileId/index.jpg.
 */
package com.quatatec.screensync.demo.socket.server;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UploadService extends IntentService {
    public UploadService() {
        super("UploadService");
    }

    private void saveImage(byte[] bytes, String Id,String index) {
        //截图保存
        String basePath = Environment.getExternalStorageDirectory().getPath() + "/com.quatatec.screensync.demo/ppt/";
        String path = basePath + Id + "/" + index + ".jpg";
        File file = new File(path);
        try {
            // Canonicalizing both paths resolves any ".." in Id or index; a target that resolves
            // outside the base folder, such as Id "../x", is skipped without writing.
            String baseDir = new File(basePath).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(baseDir)) {
                return;
            }
            // Creates the base folder and the Id folder as needed before the stream opens.
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bytes, 0, bytes.length);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // When no network is active, the intent is dropped and nothing is saved.
        if (networkInfo != null) {
            byte[] remoteResponse = intent.getByteArrayExtra("remoteResponse");
            //保存
            saveImage(remoteResponse, intent.getStringExtra("fileId"), intent.getStringExtra("index"));
        }
    }
}
