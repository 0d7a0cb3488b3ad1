/*
 * An empty marker type whose class alone carries the meaning.
 */
package com.quatatec.filemanager.rx.event;

public class MediaShotFinishEvent {
}
