package com.quatatec.screensync.cast;

/**
 * One RGBA screen frame copied out of an ImageReader, handed from the image callback to
 * H264SoftEncodeThread. Rows are rowStride bytes apart and may carry padding.
 */
public class ImageReaderBuffer {
    private long timestamp;
    private long frameNumber;
    private byte[] data;
    private int width;
    private int height;
    private int rowStride;
    private int pixelStride;

    public ImageReaderBuffer(long timestamp, long frameNumber, byte[] data, int width, int height,
                             int rowStride, int pixelStride) {
        this.timestamp = timestamp;
        this.frameNumber = frameNumber;
        this.data = data;
        this.width = width;
        this.height = height;
        this.rowStride = rowStride;
        this.pixelStride = pixelStride;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRowStride() {
        return rowStride;
    }
}
