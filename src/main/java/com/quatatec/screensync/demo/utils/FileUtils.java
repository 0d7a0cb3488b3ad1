package com.quatatec.screensync.demo.utils;

import android.media.MediaMetadataRetriever;

import com.quatatec.screensync.demo.socket.bean.FileBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * File ids (MD5s), media durations and file beans.
 */
public class FileUtils {

    /** The MD5 of the first length bytes of the file: the id a pushed file is known by. */
    public static String getAVPushFileMD5(String path, int length) {
        return md5(path, length);
    }

    /** The MD5 of the whole file, or "" if it cannot be read. */
    public static String getFileMD5(String path) {
        return md5(path, Long.MAX_VALUE);
    }

    private static String md5(String path, long limit) {
        MessageDigest digest = MD5.digest();
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            long left = limit;
            int len;
            while (left > 0 && (len = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                digest.update(buffer, 0, len);
                left -= len;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return MD5.hex(digest.digest());
    }

    /** The duration in ms, or 0 when it is unknown. */
    public static int getAudioVideoFileDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static FileBean getFileBeanFromFile(File file) {
        FileBean bean = new FileBean();
        bean.setName(file.getName());
        bean.setPath(file.getAbsolutePath());
        bean.setSize(file.length());
        return bean;
    }
}
