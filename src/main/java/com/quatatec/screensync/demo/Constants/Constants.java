/*
 * Builds the photos directory path under external storage, ending in a slash so file names can be
 * appended directly.
 */
package com.quatatec.screensync.demo.Constants;

import android.os.Environment;

public class Constants {
    public static final String photosDir = Environment.getExternalStorageDirectory().getPath() + "/" + "com.quatatec.screensync.demo/photos/";
}
