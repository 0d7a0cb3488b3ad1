package com.quatatec.screensync.demo.socket;

import java.util.Arrays;

//A simple byte array wrapper to be used as a key in a Map
public final class ByteArrayWrapper {
    private final byte[] data;

    /**
     * The array is kept without copying, so changing its bytes after use as a map key changes the
     * hash and loses the entry.
     */
    public ByteArrayWrapper(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }

    /**
     * Equality and hash both go by array contents.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ByteArrayWrapper)) {
            return false;
        }

        return Arrays.equals(data, ((ByteArrayWrapper) o).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
