/*
 * Queries MediaStore through a LoaderManager cursor loader and groups the results into folders.
 * The loader id given to the constructor picks the query: 1 images, 2 videos, 3 audio, 4
 * spreadsheets and PDFs, 5 zip and APK files. Rows are read newest-added first and turned into
 * FileInfo, and empty files are dropped. The rest are gathered by parent folder, the sorted list
 * goes to onFoldersLoaded, and then onLoadComplete runs. listMediaFiles separately walks a
 * directory tree with RxJava.
 */
package com.quatatec.filemanager.utils;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.quatatec.filemanager.bean.FileInfo;
import com.quatatec.filemanager.bean.FolderInfo;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalMediaLoader {
    /**
     * Column order matters. Index 0 (DATA) holds the file path that onLoadFinished reads, and
     * index 2 (DATE_ADDED) is the sort column of every query.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Files.FileColumns._ID};

    private FragmentActivity activity;
    private int loaderId;


    /**
     * activity supplies the LoaderManager and the context for the queries.
     */
    public LocalMediaLoader(FragmentActivity activity, int loaderId) {
        this.activity = activity;
        this.loaderId = loaderId;
    }

    public void destroy() {
        // Also needed before load() can re-query with the same id, because initLoader reuses an
        // existing loader instead of starting over.
        LoaderManager.getInstance(activity).destroyLoader(this.loaderId);
    }

    public void load(final LocalMediaLoadListener listener) {
        // Results arrive through these callbacks; a CursorLoader may deliver again when the
        // queried content changes.
        LoaderManager.getInstance(activity).initLoader(this.loaderId, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
                CursorLoader cursorLoader = null;
                // Ids other than 1 to 5 get no query and a null loader.
                if (id == 1) {
                    cursorLoader = new CursorLoader(
                            activity,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            PROJECTION,
                            "mime_type=? or mime_type=? or mime_type=? or mime_type=?",
                            new String[]{
                                    "image/jpeg", "image/jpg", "image/png", "image/gif"
                            },
                            PROJECTION[2] + " DESC");
                } else if (id == 2) {
                    cursorLoader = new CursorLoader(
                            activity,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            PROJECTION,
                            "mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=?",
                            new String[]{
                                    "video/mp4", "video/x-matroska", "video/x-msvideo", "video/webm", "video/x-flv", "video/quicktime"
                            },
                            PROJECTION[2] + " DESC"
                    );
                }else if (id==3) {
                    cursorLoader = new CursorLoader(
                            activity,
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            PROJECTION,
                            "mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=? or mime_type=?",
                            new String[]{
                                    "audio/mpeg", "audio/x-aac", "audio/x-flac", "audio/x-wav", "audio/amr", "audio/ogg"
                            },
                            PROJECTION[2] + " DESC"
                    );
                } else if (id==4) {
                    // "external" names the primary external volume in the Files table, which
                    // covers all file types, not only media.
                    cursorLoader = new CursorLoader(
                            activity,
                            MediaStore.Files.getContentUri("external"),
                            PROJECTION,
                            "mime_type=? or mime_type=? or mime_type=?",
                            new String[]{
                                    "application/vnd.ms-excel","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet","application/pdf"
                            },
                            PROJECTION[2] + " DESC"
                    );
                }else if (id==5) {
                    cursorLoader = new CursorLoader(
                            activity,
                            MediaStore.Files.getContentUri("external"),
                            PROJECTION,
                            "mime_type=? or mime_type=?",
                            new String[]{
                                    "application/zip","application/vnd.android.package-archive"
                            },
                            PROJECTION[2] + " DESC"
                    );
                }
                return cursorLoader;

            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                // Any exception while reading rows is printed, and the partial folders are not
                // delivered, but onLoadComplete still runs. A null cursor also skips
                // onFoldersLoaded.
                try {
                    List<FolderInfo> folders = new ArrayList<>();
                    if (data != null) {
                        if (data.getCount() > 0) {
                            data.moveToFirst();
                            do {
                                String path = data.getString(data.getColumnIndexOrThrow(PROJECTION[0]));
                                if (!TextUtils.isEmpty(path)) {
                                    FileInfo fileInfo = FileUtil.toFileInfo(new File(path));
                                    // A zero size also drops a row whose file is gone, since
                                    // File.length() gives 0 for a missing file.
                                    if (fileInfo.getSize() != 0) {
                                        FolderInfo folderInfo = findOrCreateFolder(path, folders);
                                        folderInfo.getFiles().add(fileInfo);
                                    }
                                }
                            } while (data.moveToNext());
                            // Folders are sorted by name. Files inside a folder keep the cursor
                            // order, newest added first. The cursor stays open: the loader owns it
                            // and may deliver it again.
                            Collections.sort(folders, new FileNameComparator());
                            listener.onFoldersLoaded(folders);
                        } else {
                            // An empty cursor still yields onFoldersLoaded with an empty list.
                            listener.onFoldersLoaded(folders);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.onLoadComplete();
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });
    }

    /**
     * Recursively emits every non-hidden file under dir whose path ends with one of the
     * extensions. Hidden directories are still descended, because only leaves are tested, and a
     * path that is not a directory is tested as a file. The top directory is listed at call time;
     * its subdirectories are listed as the stream is subscribed.
     */
    public static Observable<File> listMediaFiles(File dir, final String[] extensions) {
        if (dir.isDirectory()) {
            // listFiles() gives null for unreadable directories
            File[] children = dir.listFiles();
            return Observable.fromIterable(Arrays.asList(children != null ? children : new File[0])).flatMap(new Function<File, Observable<File>>() {
                @Override
                public Observable<File> apply(final File file) throws Exception {
                    return listMediaFiles(file, extensions);
                }
            });
        }

        return Observable.just(dir).filter(new Predicate<File>() {
            @Override
            public boolean test(File file) throws Exception {
                return !file.isHidden() && FileUtil.hasExtension(file.getAbsolutePath(), extensions);
            }
        });
    }

    public interface LocalMediaLoadListener {
        void onFoldersLoaded(List<FolderInfo> folders);
        void onLoadComplete();
    }

    private FolderInfo findOrCreateFolder(String path, List<FolderInfo> folders) {
        // Matches on the parent directory's name alone and returns the first folder with that
        // name. Otherwise it appends a new FolderInfo with the parent's name and absolute path.
        // For /sdcard/DCIM/Camera/a.jpg the folder is "Camera".
        File parent = new File(path).getParentFile();
        for (FolderInfo folder : folders) {
            if (folder.getName().equals(parent.getName())) {
                return folder;
            }
        }

        FolderInfo folder = new FolderInfo();
        folder.setName(parent.getName());
        folder.setPath(parent.getAbsolutePath());
        folders.add(folder);
        return folder;
    }

    public static class FileNameComparator implements Comparator<FolderInfo> {
        @Override
        public int compare(FolderInfo f1, FolderInfo f2) {
            // Orders folders by name ignoring case, so "Screenshots" and "camera" sort as camera,
            // Screenshots.
            return f1.getName().compareToIgnoreCase(f2.getName());
        }
    }
}
