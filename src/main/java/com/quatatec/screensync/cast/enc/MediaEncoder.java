/*
 * Declares an abstract Runnable encoder with an encode method and two empty listener interfaces.
 */
package com.quatatec.screensync.cast.enc;

public abstract class MediaEncoder implements Runnable {
    public interface MediaEncoderListener {

    }

    public interface EncoderListener {
        
    }

    public abstract void encode();
}
