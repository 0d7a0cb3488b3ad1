/*
 * Helpers that send in-app broadcasts about files, order file lists newest first, and test paths
 * against built-in substring lists. sendFilePushBroadcast first asks the user, through
 * UploadDialog, whether a media file is to be uploaded or pushed, and only then broadcasts it;
 * other files are broadcast at once.
 */
package com.quatatec.filemanager.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.quatatec.filemanager.R;
import com.quatatec.filemanager.bean.FileInfo;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommonUtil {

    /**
     * Matched as substrings by isIgnoredKeyword, so any path containing one of these is ignored.
     */
    private static String[] ignoredKeywords = new String[]{
            "mipmap",
            "drawable",
            "com.example.screensync.demo"
    };

    private static String[] ignoredPackages = new String[]{
            "com.example.screensync.demo",
    };

    /**
     * The broadcast is delivered only inside this app through LocalBroadcastManager, and receivers
     * read the file from the "info" extra.
     */
    public static void sendFileInfoBroadcast(Context context, String action, FileInfo fileInfo) {
        Intent intent = new Intent(action);
        intent.putExtra("info", fileInfo);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Does nothing when context is null or action is empty. The path goes under "FilePath", and
     * media files also get a "FilePushType" extra.
     */
    public static void sendFilePushBroadcast(final Context context, String action, String filePath) {
        if (context == null || TextUtils.isEmpty(action)) {
            return;
        }
        final Intent intent = new Intent(action);
        intent.putExtra("FilePath", filePath);

        String[] mediaExtensions = new String[]{".mp4", ".mkv", ".avi", ".webm", ".flv", ".mov", ".mp3", ".aac", ".ape", ".flac", ".wav", ".amr", ".ogg"};
        // The match is made on the lowercased path's suffix, so "Clip.MP4" counts as media and
        // opens the dialog.
        if (FileUtil.hasExtension(filePath, mediaExtensions)) {
            final UploadDialog dialog = new UploadDialog(context);
            dialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any clicked view other than tv_upload means "Push". If the dialog is closed
                    // without a click, no broadcast is sent.
                    dialog.dismiss();
                    if (v.getId() == R.id.tv_upload) {
                        intent.putExtra("FilePushType", "Upload");
                    } else {
                        intent.putExtra("FilePushType", "Push");
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
            dialog.show();
        } else {
            // Non-media files carry no "FilePushType" extra.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

    }

    /**
     * Sorts in place, newest first, and leaves null or empty lists alone. A missing file reports 0
     * from lastModified, so it sorts after existing ones. Items with a null path compare as equal.
     */
    public static void sortByModifiedTime(List<FileInfo> list) {
        if (list != null && list.size() > 0) {
            Collections.sort(list, new Comparator<FileInfo>() {
                @Override
                public int compare(FileInfo f1, FileInfo f2) {
                    if (f1.getPath() != null && f2.getPath() != null) {
                        File file1 = new File(f1.getPath());
                        File file2 = new File(f2.getPath());
                        // 降序
                        if (file1.lastModified() < file2.lastModified()) {
                            return 1;
                        } else if (file1.lastModified() == file2.lastModified()) {
                            return 0;
                        }
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * A null path counts as ignored.
     */
    public static boolean isIgnoredKeyword(String path) {
        // Returns at the first keyword found anywhere in the path; for example,
        // ".../res/drawable-hdpi/a.png" matches "drawable".
        int keywordsLength = ignoredKeywords.length;
        if (path != null) {
            for (int i = 0; i < keywordsLength; i++) {
                if (path.contains(ignoredKeywords[i])) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Substring match, so a path that only contains an entry is still ignored. A null path
     * counts as ignored.
     */
    public static boolean isIgnoredPackage(String path) {
        int keywordsLength = ignoredPackages.length;
        if (path != null) {
            for (int i = 0; i < keywordsLength; i++) {
                if (path.contains(ignoredPackages[i])) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
}
