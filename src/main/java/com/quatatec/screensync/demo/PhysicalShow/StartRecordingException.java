/*
 * Checked exception that AudioCapture.startRecording throws when the recorder is missing,
 * uninitialized or fails to start.
 */
package com.quatatec.screensync.demo.PhysicalShow;

public class StartRecordingException extends Exception {
    private static final long serialVersionUID = -6097897894257568186L;

    public StartRecordingException() {
        super("Open Audio Record Failed");
    }
}
