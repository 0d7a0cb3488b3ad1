/*
 * Static file helpers: turning File objects into FileInfo beans, formatting sizes, dates and
 * durations, choosing icons by extension, and finding removable storage. listVisibleFiles and
 * toSortedFileInfos can be chained. Together they list a directory's non-hidden entries and return
 * them as FileInfo, with directories first and names in case-insensitive order.
 */
package com.quatatec.filemanager.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.quatatec.filemanager.R;
import com.quatatec.filemanager.bean.FileInfo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileUtil {
    /**
     * Each path is computed once, when the class loads, from the primary external storage root.
     */
    public static final String appDir = Environment.getExternalStorageDirectory() + "/com.example.screensync.demo/";
    public static final String qqRecvDir = Environment.getExternalStorageDirectory() + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv";
    public static final String qqRecvDirLegacy = Environment.getExternalStorageDirectory() + "/tencent/QQfile_recv";
    public static final String timRecvDir = Environment.getExternalStorageDirectory() + "/tencent/TIMfile_recv";
    public static final String weixinDir = Environment.getExternalStorageDirectory() + "/tencent/MicroMsg/weixin";
    public static final String weixinDownloadDir = Environment.getExternalStorageDirectory() + "/tencent/MicroMsg/Download";
    public static final String downloadDir = Environment.getExternalStorageDirectory() + "/Download";

    /**
     * Uses binary units and two decimals. 512 gives "512.00B". 1536 gives 1536/1024 = 1.5, so
     * "1.50KB". 3221225472 gives "3.00GB". Only 0 gets the bare "0B".
     */
    public static String formatFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        if (size == 0) {
            return "0B";
        } else if (size < 1024) {
            return df.format((double) size) + "B";
        } else if (size < 1048576) {
            return df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            return df.format((double) size / 1048576) + "MB";
        } else {
            return df.format((double) size / 1073741824) + "GB";
        }
    }

    /**
     * The file need not exist; length() and lastModified() then give 0. The extension is the text
     * after the last dot, set only when that dot is not the first character. So "a.tar.gz" gives
     * "gz", while ".nomedia" and "README" leave it unset.
     */
    public static FileInfo toFileInfo(File file) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(file.getName());
        fileInfo.setPath(file.getPath());
        fileInfo.setSize(file.length());
        fileInfo.setDirectory(file.isDirectory());
        fileInfo.setModifiedTime(formatLastModified(file));
        int index = file.getName().lastIndexOf(".");
        if (index > 0) {
            fileInfo.setExtension(file.getName().substring(index + 1));
        }
        return fileInfo;
    }

    /**
     * Renders in the device's default time zone; a missing file reports 0 and so shows the epoch
     * in that zone.
     */
    public static String formatLastModified(File file) {
        Calendar cal = Calendar.getInstance();
        long time = file.lastModified();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cal.setTimeInMillis(time);
        return formatter.format(cal.getTime());
    }

    /**
     * Returns the path of the first removable storage volume, or null if there is none.
     */
    public static String getExternalSdCardPath(Context context) {
        // StorageVolume methods are found by name through reflection. If any lookup or call fails,
        // the stack trace is printed and the method falls through to null.
        StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Class<?> StorageVolumeClazz;
        try {
            StorageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod(
                    "getVolumeList");
            Method getPath = StorageVolumeClazz.getMethod("getPath");
            Method isRemovable = StorageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(mStorageManager);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                if (removable) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getMediaDuration(String path) {
        // Prepares synchronously on the calling thread. The finally block releases the player's
        // native resources even when stop() or formatting throws.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            long duration = mediaPlayer.getDuration();
            mediaPlayer.stop();
            return formatDuration(duration);
        } finally {
            mediaPlayer.release();
        }
    }

    /**
     * Takes milliseconds and returns "MM:SS". Example: 125400 ms rounds to 125 s, minute 2 and
     * second 5, so "02:05"; 59600 ms rounds to "01:00". Minutes are not capped, so 3725000 ms gives
     * "62:05".
     */
    public static String formatDuration(long duration) {
        // Adding 500 before dividing rounds to the nearest second instead of truncating.
        long time = (duration + 500) / 1000;
        long minute = time / 60;
        long second = time % 60;
        String durationtext = "";
        if (minute < 10) {
            durationtext += "0";
        }
        durationtext += minute + ":";
        if (second < 10) {
            durationtext += "0";
        }
        durationtext += second;
        return durationtext;
    }

    /**
     * Checks the groups in order and returns the first match. The lists hold bare suffixes without
     * a dot, compared against the lowercased name. Anything unmatched, including null, gets the
     * generic icon.
     */
    public static int getFileIconRes(String filename) {
        String[] musicExts = new String[]{"mp3"};
        String[] videoExts = new String[]{"wmv", "rmvb", "avi", "mp4"};
        String[] audioExts = new String[]{"wav", "aac", "amr"};
        String[] wordExts = new String[]{"doc", "docx", "dot"};
        String[] excelExts = new String[]{"xls"};
        String[] pdfExts = new String[]{"pdf"};
        String[] pptExts = new String[]{"ppt", "pptx"};
        String[] txtExts = new String[]{"txt"};
        String[] zipExts = new String[]{"zip"};
        String[] apkExts = new String[]{"apk"};

        if (FileUtil.hasExtension(filename, musicExts)) {
            return R.drawable.ic_muc_flie_type_y;
        } else if (FileUtil.hasExtension(filename, videoExts)) {
            return R.drawable.ic_muc_flie_type_v;
        } else if (FileUtil.hasExtension(filename, audioExts)) {
            return R.drawable.rc_ad_list_video_icon;
        } else if (FileUtil.hasExtension(filename, wordExts)) {
            return R.drawable.ic_muc_flie_type_w;
        } else if (FileUtil.hasExtension(filename, excelExts)) {
            return R.drawable.ic_muc_flie_type_x;
        } else if (FileUtil.hasExtension(filename, pdfExts)) {
            return R.drawable.ic_muc_flie_type_f;
        } else if (FileUtil.hasExtension(filename, pptExts)) {
            return R.drawable.ic_muc_flie_type_p;
        } else if (FileUtil.hasExtension(filename, txtExts)) {
            return R.drawable.ic_muc_flie_type_t;
        } else if (FileUtil.hasExtension(filename, zipExts)) {
            return R.drawable.ic_muc_flie_type_z;
        } else if (FileUtil.hasExtension(filename, apkExts)) {
            return R.drawable.ic_muc_flie_type_a;
        } else {
            return R.drawable.ic_muc_flie_type_what;
        }
    }

    /**
     * Only the filename is lowercased, so entries must be lowercase to match. A null filename
     * never matches, and an empty array gives false.
     */
    public static boolean hasExtension(String filename, String[] extensions) {
        for (String extension : extensions) {
            if (filename != null && filename.toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * File.listFiles returns null when parent is not a readable directory, so callers must check
     * the result before passing it on.
     */
    public static File[] listVisibleFiles(File parent) {
        return parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return !pathname.isHidden();
            }
        });
    }

    /**
     * files must be non-null. Each entry becomes a FileInfo, and the list is then ordered by
     * FileNameComparator.
     */
    public static List<FileInfo> toSortedFileInfos(File[] files) {
        List<FileInfo> fileInfos = new ArrayList<>();
        for (File file : files) {
            fileInfos.add(toFileInfo(file));
        }
        Collections.sort(fileInfos, new FileUtil.FileNameComparator());
        return fileInfos;
    }

    public static class FileNameComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo f1, FileInfo f2) {
            // Directories come first, then names ignoring case: [b.txt, Docs, a.txt] sorts to
            // [Docs, a.txt, b.txt].
            if (f1.isDirectory() && !f2.isDirectory()) {
                return -1;
            } else if (!f1.isDirectory() && f2.isDirectory()) {
                return 1;
            } else {
                return f1.getName().compareToIgnoreCase(f2.getName());
            }
        }
    }
}
