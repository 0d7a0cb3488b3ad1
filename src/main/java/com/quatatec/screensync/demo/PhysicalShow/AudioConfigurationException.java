/*
 * Checked exception that AudioCapture.prepareRecorder throws when neither sample rate yields an
 * initialized recorder.
 */
package com.quatatec.screensync.demo.PhysicalShow;

public class AudioConfigurationException extends Exception {
    private static final long serialVersionUID = 707245441879169232L;

    public AudioConfigurationException() {
        super("Configure Audio Recorder Failed");
    }
}
